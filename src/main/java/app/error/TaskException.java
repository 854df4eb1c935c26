package app.error;

/**
 * Handed to a task callback when the background task failed. thread.ThreadManager uses code 2
 * for a task that threw.
 */
public class TaskException extends Exception {

    private final int code;

    public TaskException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
