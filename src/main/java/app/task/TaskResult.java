package app.task;

import task.TaskRun;

/**
 * A background task's result holding one value.
 */
public class TaskResult<T> implements TaskRun {

    private final T value;

    public TaskResult(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
