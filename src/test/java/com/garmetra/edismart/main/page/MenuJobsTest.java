/*
 * Drives MainActivity under Robolectric from a splash start with a stored login, opening the
 * device list's menu dialog and following its rows to the change-password and info screens.
 * start() prepares the cloud server, the home wifi, the permissions and the saved credentials,
 * runs SplashActivity, and builds MainActivity from the intent the splash started. menu() must run
 * while the device list is shown. shown(), text() and page() then read whatever fragment is
 * visible, and await() advances the main looper until a condition holds or fails the test. The
 * password test puts the shared account's password back in a finally block.
 */
package com.garmetra.edismart.main.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.garmetra.edismart.CloudApi;
import com.garmetra.edismart.MainActivity;
import com.garmetra.edismart.R;
import com.garmetra.edismart.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import api.model.ChangePasswordRequest;
import app.wifi.AppPrefs;
import dialogs.MainMenuDialogFragment;
import prefs.AuthPrefs;
import standin.CloudServer;
import standin.ShadowPhoneWifi;
import standin.DeviceRegistry;
import utils.FragmentUtil;

/** The device list's menu (change the account password, the info page), from the start with a saved login. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    /**
     * Set by start(). Every other helper reads the fragment manager through it, so start() must
     * run first in each test.
     */
    private MainActivity activity;

    /** The phone logged in before: the splash passes to MainActivity, which shows the device list. */
    private void start() throws Exception {
        CloudServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowPhoneWifi.atHome();
        // Granted on the application before either activity is created, so permission checks made
        // during setup() already see them.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        AuthPrefs.setUsername(app, DeviceRegistry.ACCOUNT);
        AuthPrefs.setPassword(app, DeviceRegistry.ACCOUNT_PASSWORD);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Four seconds of main-looper time let the splash's posted work run. The intent it then
        // started is used to build MainActivity, so MainActivity receives what the splash passed
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // the list is loaded from the cloud (with the saved login's token)
        await(() -> CloudApi.getSessionToken() != null && shown() instanceof MainFragment2);
    }

    /** The menu from the device list's left top-bar button, and one of its rows. */
    private void menu(int row) throws Exception {
        // Clicks the top bar's left button on the visible fragment, which must be the device list.
        // The dialog row is clicked only once the dialog is showing.
        shown().requireView().findViewById(R.id.m_main_frame_top_btn_left).performClick();
        await(() -> menu() != null && menu().getDialog().isShowing());
        menu().getDialog().findViewById(row).performClick();
        // Both conditions are needed: the dialog fragment must be gone and something other than
        // MainFragment2 must be visible, so the caller sees the row's screen.
        await(() -> menu() == null && !(shown() instanceof MainFragment2));
    }

    private MainMenuDialogFragment menu() {
        return FragmentUtil.findFragment(activity.getSupportFragmentManager(), MainMenuDialogFragment.class);
    }

    private Fragment shown() {
        // Returns the first fragment, in the manager's order, that is visible and whose view has a
        // parent. It returns null if there is none, after which text() and page() throw.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && f.getView() != null && f.getView().getParent() != null) return f;
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) shown().requireView().findViewById(id)).getText().toString();
    }

    private View page() {
        // Only valid while InfoFragment is shown, since the flipper is looked up in the visible
        // fragment's view.
        return ((ViewFlipper) shown().requireView().findViewById(R.id.m_info_fregment_flipper)).getCurrentView();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 100 ms main-looper time plus 10 ms real sleep, letting background
        // work such as cloud calls finish. That makes 30 s of looper time and at least 3 s of wall
        // time in all.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // The condition is checked once more, so one met on the last round passes and one never
        // met fails the test here.
        assertTrue(done.getAsBoolean());
    }

    private static boolean login(String password) throws Exception {
        // Turns CloudApi's callback into a future. get throws TimeoutException if no callback
        // comes within 10 seconds, and the result is the callback's ok flag.
        CompletableFuture<Boolean> in = new CompletableFuture<>();
        new CloudApi().login(DeviceRegistry.ACCOUNT, password, (ok, msg) -> in.complete(ok));
        return in.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void changePasswordFromTheMenuLetsTheNewPasswordLogIn() throws Exception {
        start();
        menu(R.id.m_main_menu_dlg_lay__change_pass);
        assertTrue(shown() instanceof ChangePasswordFragment);
        assertEquals(activity.getString(R.string.m_change_password), text(R.id.m_main_frame_top_txt_title));
        ((EditText) shown().requireView().findViewById(R.id.m_change_default_edt_new_password)).setText("New5678");
        ((EditText) shown().requireView().findViewById(R.id.m_change_default_edt_confirm_password)).setText("New5678");
        // Everything after the save click runs inside try, so the account's password is restored
        // even when an assertion fails.
        try {
            shown().requireView().findViewById(R.id.m_main_frame_top_btn_right).performClick();
            // back on the device list, told so, and the saved login holds the new password
            await(() -> shown() instanceof MainFragment2);
            assertEquals(activity.getString(R.string.reset_password_successfully), ShadowToast.getTextOfLatestToast());
            assertEquals("New5678", AuthPrefs.getPassword(activity));
            // Both logins go straight to the cloud: the new password must be accepted and the old
            // one rejected.
            assertTrue(login("New5678"));
            assertFalse(login(DeviceRegistry.ACCOUNT_PASSWORD));
        } finally {
            // the account is shared by the JVM's tests
            CompletableFuture<String> back = new CompletableFuture<>();
            // Sends the original password through CloudApi.encodePassword with CloudApi's current
            // session token. The result is awaited for 10 seconds but not checked.
            new CloudApi().changePassword(new ChangePasswordRequest(DeviceRegistry.ACCOUNT,
                    CloudApi.encodePassword(DeviceRegistry.ACCOUNT_PASSWORD), CloudApi.getSessionToken()),
                    (result, e) -> back.complete(result));
            back.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void infoPageStoresTheLanguageOpensLinksAndSharesTheAccount() throws Exception {
        start();
        menu(R.id.m_main_menu_dlg_lay_help);
        assertTrue(shown() instanceof InfoFragment);
        assertEquals("Info", text(R.id.m_main_frame_top_txt_title));

        // language: no row checked before the first choice; Deutsch is stored and applied
        page().findViewById(R.id.m_info_page_lay_language).performClick();
        await(() -> page() instanceof LanguagePage && "Language".equals(text(R.id.m_main_frame_top_txt_title)));
        ListView languages = page().findViewById(R.id.m_language_page_lst_view);
        // populateItems makes the adapter's rows exist as ListView children, which getChildAt
        // needs.
        shadowOf(languages).populateItems();
        assertEquals("Deutsch", ((TextView) languages.getChildAt(1).findViewById(R.id.text1)).getText().toString());
        assertEquals(View.INVISIBLE, languages.getChildAt(1).findViewById(R.id.language_selected_iv).getVisibility());
        shadowOf(languages).performItemClick(1);
        await(() -> page() instanceof InfoPage && "Info".equals(text(R.id.m_main_frame_top_txt_title)));
        // The choice is stored as the code "de" and applied to the activity's resource
        // configuration as Locale.GERMAN.
        assertEquals("de", AppPrefs.getLanguage(activity));
        assertEquals(Locale.GERMAN, activity.getResources().getConfiguration().locale);

        // the links open in the phone's browser
        String[] links = {"press_releases/", "faq/", "global/privacy_policy"};
        // Each row pairs by index with the link suffix it must open.
        int[] rows = {R.id.m_info_page_lay_news, R.id.m_info_page_lay_faq, R.id.m_info_page_lay_privacy};
        for (int i = 0; i < rows.length; i++) {
            page().findViewById(rows[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass checks the
            // activity started by its own click.
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString(), view.getDataString().endsWith(links[i]));
        }

        // the account as a QR code, with the one-hour notice; saved to the phone's pictures
        page().findViewById(R.id.m_info_page_lay_share).performClick();
        await(() -> page() instanceof ShareAccountPage && activity.getString(R.string.share_account).equals(text(R.id.m_main_frame_top_txt_title)));
        assertTrue(((ImageView) page().findViewById(R.id.share_account_qrcode_iv)).getDrawable() != null);
        // The latest AlertDialog is the notice shown with the share page, and its message must end
        // with the one-hour text.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("1 hour(s)."));
        // External storage reads as mounted from here on, before the top-right button saves the QR
        // image.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shown().requireView().findViewById(R.id.m_main_frame_top_btn_right).performClick();
        await(() -> page() instanceof InfoPage);
        assertEquals(activity.getString(R.string.ic_function_snapshot_save), ShadowToast.getTextOfLatestToast());
        // The image must exist as EdiSmart_Account.png in a folder named after the app, under the
        // public pictures directory.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.app_name) + "/EdiSmart_Account.png").isFile());
        // the phone's back key leaves for the device list
        activity.onBackPressed();
        await(() -> shown() instanceof MainFragment2);
        // Leaving must also remove InfoFragment from the fragment manager, not only hide it.
        assertNull(FragmentUtil.findFragment(activity.getSupportFragmentManager(), InfoFragment.class));
    }

    @Test
    public void twoQuickBacksOnTheLanguagePageReturnToTheInfoPage() throws Exception {
        start();
        menu(R.id.m_main_menu_dlg_lay_help);
        page().findViewById(R.id.m_info_page_lay_language).performClick();
        View back = shown().requireView().findViewById(R.id.m_main_frame_top_btn_left);
        await(() -> page() instanceof LanguagePage && back.isEnabled());
        // The two clicks come with no looper idling between them, so anything the first click
        // posts has not run when the second arrives.
        back.performClick();
        back.performClick();
        // Waiting for the back button to be enabled again shows that the page change has finished.
        await(() -> page() instanceof InfoPage && back.isEnabled());
        // leaves the info screen, whose receivers would also take the next test's broadcasts
        activity.onBackPressed();
        await(() -> shown() instanceof MainFragment2);
    }
}
