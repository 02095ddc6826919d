/*
 * Checks SingleTask's queueing. Runs of the same task class start one at a time, in order. A
 * queued run given a timeout fails with client code 3 if it has not started in time. HeldTask logs
 * each start and parks its callback helper in a static list, so the test decides when each run
 * finishes.
 */
package com.branelin.foundation;

import static org.junit.Assert.assertEquals;

import com.branelin.TestSupport;
import com.branelin.sdk.task.BaseTaskStartInfo;
import com.branelin.sdk.task.SingleTask;
import com.branelin.sdk.task.TaskResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    /**
     * Static because the task is built from the class passed to runTask, out of the test's reach.
     */
    static final List<String> log = new CopyOnWriteArrayList<>();
    static final List<SingleTask.CallbackHelper> running = new CopyOnWriteArrayList<>();

    /** Finishes only when the test says so. */
    public static class HeldTask extends SingleTask<BaseTaskStartInfo, String> {
        @Override
        public String getTaskName() {
            return "HeldTask";
        }

        @Override
        protected void onStart(BaseTaskStartInfo info, CallbackHelper helper) {
            log.add("start");
            running.add(helper);
        }
    }

    @Test
    public void tasksOfOneTagRunOneAfterTheOtherAndAQueuedOneTimesOut() {
        List<TaskResult<String>> results = new CopyOnWriteArrayList<>();
        SingleTask.runTask(HeldTask.class, new BaseTaskStartInfo(), 0, results::add);
        SingleTask.runTask(HeldTask.class, new BaseTaskStartInfo(), 0, results::add);
        TestSupport.waitFor(() -> running.size() == 1);
        // Only one start is logged, so the second run is waiting while the first is held.
        assertEquals(1, log.size());

        // A third run, with 50 as its timeout argument and queued behind two, becomes the first
        // result: it fails with client code 3 while the first run is still held.
        SingleTask.runTask(HeldTask.class, new BaseTaskStartInfo(), 50, results::add);
        TestSupport.waitFor(() -> results.size() == 1);
        assertEquals(3, results.get(0).getError().getClientCode());

        // Finishing the first run lets the second start, so its helper appears as the second
        // entry.
        running.get(0).succeed("first");
        TestSupport.waitFor(() -> running.size() == 2);
        running.get(1).succeed("second");
        TestSupport.waitFor(() -> results.size() == 3);
        // After the timed-out result, the two held runs report in start order: first, then second.
        assertEquals("first", results.get(1).getData());
        assertEquals("second", results.get(2).getData());
    }
}
