/*
 * Continuation used by NotificationWorker.doWork: resuming it stores the result, sets the label's
 * top bit and calls doWork again with itself, so the suspended work carries on.
 */
package app.main;

import com.dalriren.app.NotificationWorker;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class WorkerContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final NotificationWorker worker;

    public WorkerContinuation(NotificationWorker notificationWorker, ContinuationImpl continuation) {
        super(continuation);
        this.worker = notificationWorker;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Integer.MIN_VALUE sets only bit 31 and leaves the lower bits of label as they were.
        this.label |= Integer.MIN_VALUE;
        return this.worker.doWork(this);
    }
}
