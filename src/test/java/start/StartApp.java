package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garmetra.edismart.MainActivity;
import com.garmetra.edismart.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.CloudServer;
import standin.ShadowPhoneWifi;

/**
 * The start command (README, "Start the program"): starts the cloud stand-in, then the app as its
 * host would. Robolectric creates MainApplication and the launcher SplashActivity from the
 * manifest; the splash passes to MainActivity after its delay; what the user would see (the
 * activity, its visible fragments and their texts) is printed. Given an account and its password,
 * it starts as a phone that logged in before (the saved login), so the device list is shown.
 */
public class StartApp {

    public static void main(String[] args) {
        // Robolectric loads this class again in its sandbox: the login goes there as a property.
        System.setProperty("start.login", String.join(" ", args).trim());
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // MainActivity.onDestroy ends the process itself: the run ends without destroying it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() throws Exception {
            CloudServer.start();
            Application app = RuntimeEnvironment.getApplication();
            // The phone is online and the user grants what the splash asks for.
            ShadowPhoneWifi.atHome();
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
            String[] login = System.getProperty("start.login", "").split("\\s+");
            if (login.length == 2) {
                prefs.AuthPrefs.setUsername(app, login[0]);
                prefs.AuthPrefs.setPassword(app, login[1]);
            }

            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            show(splash);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next == null) return;
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
            show(main);
        }
    }

    static void show(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment.isVisible()) out.append(" / ").append(fragment.getClass().getSimpleName());
            }
        }
        System.out.println(out);
        StringBuilder texts = new StringBuilder();
        texts(activity.getWindow().getDecorView(), texts);
        System.out.println(texts);
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
