package app.handler;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A Handler that holds its owner only weakly, so pending messages do not keep a finished screen
 * or thread alive. Without a looper it runs on the main looper.
 */
public class WeakReferenceHandler<T> extends Handler {

    private final WeakReference<T> reference;

    public WeakReferenceHandler() {
        this(null);
    }

    public WeakReferenceHandler(T reference) {
        this(reference, Looper.getMainLooper());
    }

    public WeakReferenceHandler(T reference, Looper looper) {
        super(looper);
        this.reference = new WeakReference<>(reference);
    }

    /**
     * The owner, or null once it has been collected.
     */
    public T getReference() {
        return reference.get();
    }
}
