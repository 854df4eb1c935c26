/*
 * Base broadcast receiver that holds its given object only weakly; getReferent returns null once
 * that object has been collected.
 */
package glib.broadcastreciver;

import android.content.BroadcastReceiver;

import java.lang.ref.WeakReference;

public abstract class BaseBroadcastReceiver<T> extends BroadcastReceiver {
  private T referent;
  private WeakReference<T> weakReferent;

  private void storeReferent(T reference) {
    this.weakReferent = new WeakReference<>(reference);
  }

  public BaseBroadcastReceiver(T reference) {
    storeReferent(reference);
  }

  public T getReferent() {
    return weakReferent != null ? weakReferent.get() : null;
  }
}
