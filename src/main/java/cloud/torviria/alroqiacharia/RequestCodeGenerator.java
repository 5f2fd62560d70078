package cloud.torviria.alroqiacharia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ, so that PendingIntents do not replace one another.
 */
public class RequestCodeGenerator {
    /**
     * Shared by all callers and threads; each call gets a distinct code, counting up from 1000.
     */
    private static final AtomicInteger next = new AtomicInteger(1000);

    public static int nextRequestCode() {
        return next.getAndIncrement();
    }
}
