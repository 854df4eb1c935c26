/*
 * Checks UserSignUpPage, placed as the content of a plain Activity, on its own without any server.
 * Invalid input must put error text in the form's layouts and send no "waiting.page" broadcast.
 * The privacy text's agree button must stay disabled until the scroll view has been scrolled to
 * its end, and clicking it must hide the privacy layout.
 */
package com.garmetra.edismart.user.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edismart.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The sign-up form's checks: e-mail, password confirmation, privacy text read to its end. */
@RunWith(RobolectricTestRunner.class)
public class UserSignUpPageTest {

    private UserSignUpPage page;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new UserSignUpPage(activity);
        activity.setContentView(page);
        // Runs pending main-looper work so the page is fully set up before each test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void invalidFieldsShowTheirErrorsAndSendNoRequest() {
        List<String> sent = new ArrayList<>();
        // Records every "waiting.page" broadcast, so an empty list shows that no request was
        // started.
        LocalBroadcastManager.getInstance(page.getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, new IntentFilter("waiting.page"));
        ((EditText) page.findViewById(R.id.user_name_edit)).setText("user.mail.example");
        ((EditText) page.findViewById(R.id.user_password_edit)).setText("secret");
        ((EditText) page.findViewById(R.id.user_check_password_edit)).setText("secreT");

        page.findViewById(R.id.sign_up_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(page.getResources().getString(R.string.invalid_email), text(R.id.user_name_layout));
        // The password itself gets no error; only the confirmation is marked.
        assertEquals("", text(R.id.user_password_layout));
        assertEquals(page.getResources().getString(R.string.m_incorrect_password), text(R.id.user_check_password_layout));
        assertTrue(sent.isEmpty());
    }

    @Test
    public void agreeWaitsForThePrivacyTextScrolledToItsEnd() {
        ScrollView scroll = page.findViewById(R.id.privacy_webview);
        View agree = page.findViewById(R.id.privacy_yes);
        // a view 10 px high, so the text runs past it
        scroll.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 480, 10);
        // Called by reflection to fire the page's scroll listener as a real scroll would.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        // At the top of text taller than the view, agreeing is not yet allowed.
        assertFalse(agree.isEnabled());

        // Scrolling by the child's full height reaches the end of the text.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertTrue(agree.isEnabled());
        agree.performClick();
        assertEquals(View.GONE, page.findViewById(R.id.privacy_layout).getVisibility());
    }
}
