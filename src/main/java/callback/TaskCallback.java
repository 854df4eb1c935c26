package callback;

import app.error.TaskException;

/**
 * Receives a background task's run when it ends: e is null on success. On failure run is what the
 * task's onFailure gave (may be null).
 */
public interface TaskCallback<U> {
    void onResult(U run, TaskException e);
}
