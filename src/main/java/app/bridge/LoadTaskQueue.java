/*
 * Runs a group of load tasks in list order, where a task's index is its priority and lower wins,
 * keeping at most maxConcurrent active and holding only the best result seen so far. pollNextTask
 * hands out the next startable task, and each task reports back through onResultLoaded or
 * completeTask. After a report the queue finishes once neither a pending nor an active task could
 * beat the held result; finishWithResult then records timing in the tracker and completes or fails
 * the resultSink. Every method but the constructor reads and writes the shared lists and fields
 * under the instance monitor.
 */
package app.bridge;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class LoadTaskQueue {
    public LoadResult bestResult;
    public AdConfig bestTask;
    /**
     * Ids of handed-out tasks; a pending task sharing a running id is not handed out. Null or
     * empty ids are never stored, so such tasks are never blocked this way.
     */
    public final HashSet activeTaskIds;
    public final ArrayList activeTasks;
    /**
     * Index of the held result, or Integer.MAX_VALUE when none is held, so any task can beat it.
     */
    public int bestPriority;
    public final int maxConcurrent;
    public final HashMap priorityByTask;
    public final ArrayList pendingTasks;
    public final ResultSink resultSink;
    public final String loadKey;
    public final LoadEventTracker statsTracker;
    /**
     * Set when an exclusive task is handed out; while set, canStartTask refuses new work. Any
     * completion or result clears it.
     */
    public boolean priorityPending;

    public LoadTaskQueue(LoadData loadData, LoadEventTracker statsTracker, ResultSink resultSink) {
        priorityByTask = new HashMap();
        pendingTasks = new ArrayList();
        activeTasks = new ArrayList();
        activeTaskIds = new HashSet();

        bestResult = null;
        bestTask = null;
        bestPriority = Integer.MAX_VALUE;
        priorityPending = false;

        maxConcurrent = ((GroupConfig) loadData.taskGroup.config).maxConcurrentTasks;
        this.statsTracker = statsTracker;
        this.resultSink = resultSink;
        this.loadKey = LoadKeyFactory.createKey(loadData);

        TaskGroup taskGroup = loadData.taskGroup;
        List tasks = (List) taskGroup.tasks;
        // Priority equals list position: the first task gets 0, the third gets 2. A config listed
        // twice keeps its later index, since put overwrites.
        for (int i = 0; i < tasks.size(); i++) {
            priorityByTask.put((AdConfig) tasks.get(i), i);
        }
        // pendingTasks keeps the group's order, so it runs from best to worst priority;
        // hasHigherPriorityTask relies on that order.
        pendingTasks.addAll(tasks);
    }

    public final synchronized AdConfig pollNextTask() {
        if (!canStartTask()) {
            return null;
        }

        // Walks from best priority down, skipping tasks whose id is already running; the chosen
        // task moves from pending to active.
        for (int i = 0; i < pendingTasks.size(); i++) {
            AdConfig candidateTask = (AdConfig) pendingTasks.get(i);
            String taskId = candidateTask.taskId;

            if (activeTaskIds.contains(taskId)) {
                continue;
            }

            if (candidateTask.exclusive) {
                priorityPending = true;
            }
            if (!TextUtils.isEmpty(taskId)) {
                activeTaskIds.add(taskId);
            }
            activeTasks.add(candidateTask);
            return (AdConfig) pendingTasks.remove(i);
        }

        return null;
    }

    public final void completeTask(AdConfig adConfig) {
        synchronized (this) {
            priorityPending = false;
            activeTasks.remove(adConfig);
            activeTaskIds.remove(adConfig.taskId);
            boolean shouldFinish = false;
            if (!resultSink.isDone()) {
                // Finish once no pending or running task can beat the best result.
                synchronized (this) {
                    if (!hasHigherPriorityTask(true)) {
                        synchronized (this) {
                            for (Object activeTask : activeTasks) {
                                Integer priority = (Integer) priorityByTask.get((AdConfig) activeTask);
                                if ((priority != null ? priority : Integer.MAX_VALUE) < bestPriority) {
                                    // This return leaves the whole method, so an active task that
                                    // beats the held result keeps the queue open. With nothing
                                    // held (bestPriority MAX_VALUE) and both lists empty,
                                    // finishWithResult runs and fails the sink.
                                    return;
                                }
                            }
                        }
                        shouldFinish = true;
                    }
                }
            }

            if (shouldFinish) {
                finishWithResult();
            }
        }
    }

    public final void onResultLoaded(LoadResult result, AdConfig resultConfig) {
        synchronized (this) {
            priorityPending = false;
            activeTasks.remove(resultConfig);
            // A result arriving after the sink is done is discarded without touching the tracker.
            if (resultSink.isDone()) {
                result.discard();
                return;
            }

            Integer resultPriority = (Integer) priorityByTask.get(resultConfig);
            int currentPriority = (resultPriority != null) ? resultPriority : Integer.MAX_VALUE;

            // Worse results are dropped; equal priority is not worse, so it replaces the held one.
            // Example: best 2, a result at 3 is discarded, a result at 2 or 1 takes over.
            if (currentPriority > bestPriority) {
                statsTracker.onTaskDiscarded(resultConfig);
                result.discard();
                return;
            }

            if (bestResult != null) {
                // The displaced result is reported to the tracker and discarded before the new one
                // is stored.
                statsTracker.onTaskDiscarded(bestTask);
                bestResult.discard();
            }

            bestPriority = currentPriority;
            bestResult = result;
            bestTask = resultConfig;

            boolean shouldFinish = false;
            synchronized (this) {
                if (!hasHigherPriorityTask(true)) {
                    synchronized (this) {
                        for (Object activeTask : activeTasks) {
                            Integer taskPriority = (Integer) priorityByTask.get((AdConfig) activeTask);
                            if ((taskPriority != null ? taskPriority : Integer.MAX_VALUE) < bestPriority) {
                                // Same check as in completeTask: a better-priority active task
                                // defers finishing, and the return skips finishWithResult.
                                return;
                            }
                        }
                    }
                    shouldFinish = true;
                }
            }

            if (shouldFinish) {
                finishWithResult();
            }
        }
    }

    public final synchronized void finishWithResult() {
        LoadEventTracker tracker = statsTracker;
        AdConfig task = bestTask;
        // Tracker fields are written under the tracker's own lock, separate from this queue's
        // monitor.
        synchronized (tracker) {
            tracker.loadDurationMs = SystemClock.elapsedRealtime() - tracker.startTimeMs;
            if (task != null) {
                tracker.winnerLog.record(task);
            }
            tracker.finished = true;
        }

        if (bestResult != null) {
            resultSink.complete(bestResult);
        } else {
            // Nothing was accepted, so the sink is failed with LoadError code 3 and this load's
            // key.
            resultSink.fail(new LoadError(3, loadKey));
        }
    }

    /**
     * With false, pending entries whose id is running are skipped. Because pending is in priority
     * order, the first remaining entry not equal to bestPriority decides: lower returns true,
     * higher false. Example: best 2, pending [1,5] gives true, [4] gives false, an empty list
     * gives false.
     */
    public final synchronized boolean hasHigherPriorityTask(boolean includeActiveTasks) {
        for (Object pendingTask : pendingTasks) {
            AdConfig task = (AdConfig) pendingTask;
            Integer priority = (Integer) priorityByTask.get(task);
            int taskPriority = priority != null ? priority : Integer.MAX_VALUE;

            if (!includeActiveTasks && activeTaskIds.contains(task.taskId)) {
                continue;
            }
            if (taskPriority < bestPriority) {
                return true;
            }

            if (taskPriority > bestPriority) {
                return false;
            }
        }

        return false;
    }

    public final boolean canStartTask() {
        synchronized (this) {
            // All must hold: no exclusive task in flight; an exclusive head task waits until
            // nothing is active; the sink is open; a slot is free; and some pending task not
            // blocked by a running id beats the held result.
            return !priorityPending
                    && (pendingTasks.isEmpty() || !((AdConfig) pendingTasks.get(0)).exclusive || activeTasks.isEmpty())
                    && !resultSink.isDone()
                    && activeTasks.size() < maxConcurrent
                    && hasHigherPriorityTask(false);
        }
    }
}
