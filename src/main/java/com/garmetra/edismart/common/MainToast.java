/*
 * Singleton Handler bound to the main looper, so postToast and show can be called from any thread
 * while the toast is built and shown on the main thread.
 */
package com.garmetra.edismart.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class MainToast extends Handler {

    private volatile static MainToast instance;

    private MainToast() {
        super(Looper.getMainLooper());
    }

    /**
     * Double-checked locking: the volatile field makes the fully built instance visible to other
     * threads.
     */
    public static MainToast getInstance() {
        if (instance == null) {
            synchronized (MainToast.class) {
                if (instance == null) {
                    instance = new MainToast();
                }
            }
        }
        return instance;
    }

    /**
     * Shows the toast at once on the calling thread, unlike postToast.
     */
    public static void showToast(Context context, String msg, int length) {
        Toast.makeText(context, msg, length).show();
    }

    public void postToast(Context context, String msg, int length) {
        post(() -> MainToast.showToast(context, msg, length));
    }

    public void show(Context context, String msg, int length) {
        postToast(context, msg, length);
    }
}
