/*
 * Runs callbacks one after another, where each step decides when the next one runs by calling
 * resolve, possibly later and from another thread. All state (the step list, the index of the next
 * step and the failure handler) is guarded by the object's lock. Every callback is invoked only
 * after that lock is released.
 */
package com.dalbevex.tenyear.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A chain of asynchronous steps. began() starts a new chain, then() adds steps, error() sets the
 * failure handler and commit() runs the first step. Each step ends by calling resolve(data), which
 * runs the next step with that data, or reject(message), which skips the remaining steps and runs
 * the failure handler.
 */
public class SimplePromise {

    public interface ResolveCallback {
        void resolve(Object data);
    }

    public interface RejectCallback {
        void reject(String msg);
    }

    private final List<ResolveCallback> steps = new ArrayList<>();
    private RejectCallback rejectCallback;
    /**
     * Index of the step that resolve runs next. It equals steps.size() once the chain has finished
     * or been rejected.
     */
    private int next;

    /**
     * Drops any earlier chain.
     */
    public synchronized SimplePromise began() {
        steps.clear();
        rejectCallback = null;
        next = 0;
        return this;
    }

    public synchronized SimplePromise then(ResolveCallback callback) {
        steps.add(callback);
        return this;
    }

    public synchronized SimplePromise error(RejectCallback callback) {
        rejectCallback = callback;
        return this;
    }

    /**
     * Runs the first step with null data.
     */
    public void commit() {
        synchronized (this) {
            next = 0;
        }
        // With steps a and b, commit runs a(null). When a calls resolve(x), b(x) runs. When b
        // calls resolve(y), no step is left and resolve returns. The steps are kept, so commit can
        // run the same chain again.
        resolve(null);
    }

    /**
     * Runs the next step with the data; does nothing once the chain has ended.
     */
    public void resolve(Object data) {
        ResolveCallback step;
        synchronized (this) {
            if (next >= steps.size()) {
                return;
            }
            step = steps.get(next++);
        }
        // Called outside the lock, so a step that waits or calls back into the chain does not
        // block other threads.
        step.resolve(data);
    }

    /**
     * Ends the chain and runs the failure handler with the message.
     */
    public void reject(String msg) {
        RejectCallback callback;
        synchronized (this) {
            next = steps.size();
            callback = rejectCallback;
        }
        if (callback != null) {
            callback.reject(msg);
        }
    }
}
