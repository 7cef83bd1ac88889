/*
 * Stand-in for the host platform's per-request context; it keeps the failure a payment class
 * records after sending.
 */
package kd.ebg.egf.common.context;

public class EBContext {

    private static final ThreadLocal<EBContext> context = ThreadLocal.withInitial(EBContext::new);

    private Throwable throwableAfterSend;

    public static EBContext getContext() {
        return context.get();
    }

    public Throwable getThrowableAfterSend() {
        return throwableAfterSend;
    }

    public void setThrowableAfterSend(Throwable throwableAfterSend) {
        this.throwableAfterSend = throwableAfterSend;
    }
}
