/*
 * Checks ChangePasswordPage on a bare Activity: getPassword gives null for a password shorter than
 * 4 characters or an unmatched confirmation, and the text otherwise.
 */
package com.garmetra.edismart.main.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.EditText;

import com.garmetra.edismart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The account password change sends a new password only when it has 4 characters and is confirmed. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordPageTest {

    @Test
    public void newPasswordNeedsFourCharactersAndTheSameConfirmation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChangePasswordPage page = new ChangePasswordPage(activity);
        EditText password = page.findViewById(R.id.m_change_default_edt_new_password);
        EditText confirm = page.findViewById(R.id.m_change_default_edt_confirm_password);

        password.setText("abc");
        confirm.setText("abc");
        // Three matching characters are still too short, so no password is given.
        assertNull(page.getPassword());

        password.setText("abcd");
        confirm.setText("abce");
        assertNull(page.getPassword());
        // A mismatch also empties the new-password field.
        assertEquals("", password.getText().toString());

        password.setText("abcd");
        confirm.setText("abcd");
        assertEquals("abcd", page.getPassword());
    }
}
