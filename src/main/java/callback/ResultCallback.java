package callback;

import app.dialog.StringCallback;

/**
 * A single string result (null when there is none); the same shape as StringCallback.
 */
public interface ResultCallback extends StringCallback {
}
