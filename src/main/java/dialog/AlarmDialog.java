package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;

import com.garmetra.edismart.R;

/**
 * Tells that a plug's time zone or daylight saving differ from the phone's and offers to send the
 * phone's. The device list sets what its two buttons do once it is shown.
 */
public class AlarmDialog extends Dialog {
    public Button laterButton;
    public Button confirmButton;

    public AlarmDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_dialog_alarm);
        laterButton = findViewById(R.id.m_dialog_alarm_btn_later);
        confirmButton = findViewById(R.id.m_dialog_alarm_btn_confirm);
    }
}
