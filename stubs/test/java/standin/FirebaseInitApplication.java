/*
 * Stand-in for Android's start-up step that Robolectric 4.18.1 leaves out: on a phone,
 * com.google.firebase.provider.FirebaseInitProvider (a content provider in the manifest) runs
 * FirebaseApp.initializeApp before Application.onCreate; Robolectric installs no content provider
 * before onCreate. This Application does that step first and is otherwise the app's own
 * MainApplication. Named by `application=` in src/test/resources/robolectric.properties.
 */
package standin;

import com.garmetra.edismart.MainApplication;
import com.google.firebase.FirebaseApp;

public class FirebaseInitApplication extends MainApplication {

    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
