/*
 * Runs BackgroundTask jobs through the JobExecutor singleton and checks what reaches the builder's
 * callback and the executor's observers. runToCallback records the callback's two arguments and
 * the thread it ran on, pumping the main looper until the callback has run and asserting that
 * thread is the main one. JobExecutor.destroy is called after every test.
 */
package app.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.error.TaskException;
import app.task.TaskResult;
import app.util.callback.ItemCallback;
import task.TaskRun;
import thread.BackgroundTask;

/** A background job's result or failure reaches its callback on the main thread (firmware-upgrade Wi-Fi wait). */
@RunWith(RobolectricTestRunner.class)
public class JobExecutorTest {

    /**
     * doInBackground either returns a TaskResult of true or throws IOException; onFailure supplies
     * the TaskResult of false that the failure test expects the callback to receive.
     */
    private static final class Job extends BackgroundTask<TaskResult<Boolean>> {
        private final boolean fail;

        Job(boolean fail) {
            this.fail = fail;
        }

        @Override
        protected TaskResult<Boolean> doInBackground() throws Exception {
            if (fail) throw new IOException("no Wi-Fi");
            return new TaskResult<>(true);
        }

        @Override
        protected TaskResult<Boolean> onFailure() {
            return new TaskResult<>(false);
        }
    }

    private Object[] runToCallback(Job job) throws InterruptedException {
        // Slot 0 holds the run result, slot 1 the exception and slot 2 the callback's thread; slot
        // 2 also serves as the done flag, since the callback always sets it to a non-null thread.
        Object[] got = new Object[3];
        JobExecutor.getInstance().newBuilder(job)
                .setCallback((run, e) -> { got[0] = run; got[1] = e; got[2] = Thread.currentThread(); }).execute();
        // At most 500 rounds of a 10 ms sleep plus a looper idle, about 5 s, for the callback
        // posted from the worker thread.
        for (int i = 0; i < 500 && got[2] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the callback never ran, got[2] is null and this assertion fails, which also covers a
        // timeout.
        assertSame(Looper.getMainLooper().getThread(), got[2]);
        return got;
    }

    @After
    public void tearDown() {
        JobExecutor.destroy();
    }

    @Test
    public void successDeliversTheResultWithoutException() throws Exception {
        Object[] got = runToCallback(new Job(false));
        assertEquals(true, ((TaskResult<?>) got[0]).getValue());
        assertNull(got[1]);
    }

    @Test
    public void failureDeliversOnFailureResultAndTaskException() throws Exception {
        Object[] got = runToCallback(new Job(true));
        assertEquals(false, ((TaskResult<?>) got[0]).getValue());
        // The IOException reaches the callback as a TaskException with code 2, next to the
        // onFailure result.
        assertEquals(2, ((TaskException) got[1]).getCode());
    }

    @Test
    public void observersHearSuccessAsAcceptAndFailureAsReject() throws Exception {
        List<String> heard = new ArrayList<>();
        JobExecutor.getInstance().addObserver(new ItemCallback<TaskRun>() {
            @Override public void onAccept(TaskRun data) { heard.add("accept"); }
            @Override public void onReject(TaskRun data) { heard.add("reject"); }
        });
        // The runs go one after the other, so the observer hears the success before the failure
        // and the order in the list is fixed.
        runToCallback(new Job(false));
        runToCallback(new Job(true));
        assertEquals(Arrays.asList("accept", "reject"), heard);
    }
}
