/* Stand-in for the maker's framework (gears utilities), which no registry serves. */
package com.e1c.chassis.gears.concurrent;

import java.util.function.Supplier;

/**
 * A thread whose interruption can be deferred: while it runs an action through
 * {@link #deferInterruption(Supplier)}, an interrupt does not reach the action and is delivered
 * when the action ends.
 */
public class DeferredInterruptionThread extends Thread {
    private int deferring;
    private boolean interruptPending;

    public DeferredInterruptionThread(Runnable task) {
        super(task);
    }

    @Override
    public synchronized void interrupt() {
        if (deferring > 0) {
            interruptPending = true;
        } else {
            super.interrupt();
        }
    }

    /**
     * Runs {@code action} with interruption deferred when called in a DeferredInterruptionThread:
     * an interrupt pending at the start, or coming while it runs, is delivered after it. On any
     * other thread the action simply runs.
     */
    public static <T> T deferInterruption(Supplier<T> action) {
        if (!(Thread.currentThread() instanceof DeferredInterruptionThread)) {
            return action.get();
        }
        var thread = (DeferredInterruptionThread) Thread.currentThread();
        synchronized (thread) {
            thread.deferring++;
            thread.interruptPending |= Thread.interrupted();
        }
        try {
            return action.get();
        } finally {
            boolean deliver;
            synchronized (thread) {
                deliver = --thread.deferring == 0 && thread.interruptPending;
                if (deliver) {
                    thread.interruptPending = false;
                }
            }
            if (deliver) {
                thread.interrupt();
            }
        }
    }
}
