/*
 * Stand-in for Android's start-up step that Robolectric 4.18.1 leaves out: on a phone,
 * com.google.firebase.provider.FirebaseInitProvider (a content provider in the manifest) runs
 * FirebaseApp.initializeApp before Application.onCreate; Robolectric installs no content provider
 * before onCreate. This Application does that step first and is otherwise the app's own
 * MainApplication. Named by `application=` in src/test/resources/robolectric.properties.
 * It also gives the phone's media player (Robolectric's ShadowMediaPlayer, which knows no media of
 * itself) the app's own raw sounds: MediaPlayer.create(context, R.raw.x) of a WAV plays it for
 * its length as its header gives it.
 */
package standin;

import android.net.Uri;

import com.garmetra.edismart.MainApplication;
import com.garmetra.edismart.R;
import com.google.firebase.FirebaseApp;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FirebaseInitApplication extends MainApplication {

    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        rawSounds();
        super.onCreate();
    }

    /** Each raw WAV resource, as MediaPlayer.create names it, with its length: data bytes over bytes a second. */
    private void rawSounds() {
        for (Field raw : R.raw.class.getFields()) {
            try (InputStream in = getResources().openRawResource(raw.getInt(null))) {
                ByteBuffer wav = ByteBuffer.wrap(in.readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
                if (wav.limit() < 44 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) continue; // "RIFF", "WAVE"
                int millis = (int) (wav.getInt(40) * 1000L / wav.getInt(28));
                Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + raw.getInt(null));
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this, uri), new ShadowMediaPlayer.MediaInfo(millis, 0));
            } catch (IOException | IllegalAccessException e) {
                throw new IllegalStateException("raw sound " + raw.getName(), e);
            }
        }
    }
}
