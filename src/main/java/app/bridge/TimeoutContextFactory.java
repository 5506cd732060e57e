/*
 * A Rhino context factory that limits a scraper script's run time by an absolute deadline.
 * makeContext arms the instruction observer on each new context, and Rhino then calls
 * observeInstructionCount, which compares the wall clock with deadlineMillis.
 */
package app.bridge;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * Makes Rhino contexts that stop a script once the wall clock passes deadlineMillis. The check runs
 * every 10000 interpreted instructions, so it needs interpreted mode (optimization level -1). It
 * throws an Error, which script code cannot catch.
 */
public final class TimeoutContextFactory extends ContextFactory {
    /**
     * An absolute time in System.currentTimeMillis terms, not a duration; for example, now plus
     * 5000 allows five seconds.
     */
    public final long deadlineMillis;

    public TimeoutContextFactory(long deadlineMillis) {
        this.deadlineMillis = deadlineMillis;
    }

    @Override
    protected Context makeContext() {
        Context context = super.makeContext();
        // The observer is called about every 10000 instructions, so a script can run at most that
        // many instructions past the deadline.
        context.setInstructionObserverThreshold(10000);
        return context;
    }

    @Override
    protected void observeInstructionCount(Context context, int instructionCount) {
        if (System.currentTimeMillis() > deadlineMillis) {
            throw new Error("scraper script deadline passed");
        }
    }
}
