package task;

/**
 * What a thread.BackgroundTask hands back: the type its manager, observers and callback receive.
 */
public interface TaskRun {
}
