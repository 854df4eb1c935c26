package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;

import com.garmetra.edismart.R;

/**
 * Offers a device's new firmware: upgrade now (upgrade), or close (confirm), with the choice to
 * be reminded no more of this version. The device list sets what the buttons do once it is shown.
 */
public class UpdateDialog extends Dialog {
    public Button confirmButton;
    public Button upgradeButton;
    public CheckBox rememberCheck;

    public UpdateDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_dialog_update);
        confirmButton = findViewById(R.id.m_dialog_update_btn_confirm);
        upgradeButton = findViewById(R.id.m_dialog_update_btn_upgrade);
        rememberCheck = findViewById(R.id.m_dialog_update_chk_remember);
    }
}
