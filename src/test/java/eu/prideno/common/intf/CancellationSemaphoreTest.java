/*
 * Checks that a CancellationSemaphore runs each action once when cancelled, skips removed actions
 * and ignores repeated cancels, and that a timed one cancels itself with a daemon timer thread.
 */
package eu.prideno.common.intf;

import org.junit.jupiter.api.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class CancellationSemaphoreTest {
    @Test
    void cancelAndTimeoutRunActionsOnce() throws Exception {
        CancellationSemaphore sem = new CancellationSemaphore();
        AtomicInteger runs = new AtomicInteger();
        Runnable removed = runs::incrementAndGet;
        sem.addAction(runs::incrementAndGet);
        sem.addAction(removed);
        // Removed before cancel, so only one increment is expected.
        sem.removeAction(removed);
        assertFalse(sem.isCanceled());
        sem.cancel();
        // The second cancel must not run the actions again.
        sem.cancel();
        assertTrue(sem.isCanceled());
        assertEquals(1, runs.get());

        CountDownLatch fired = new CountDownLatch(1);
        CancellationSemaphore timed = new CancellationSemaphore(100);
        timed.addAction(fired::countDown);
        assertFalse(timed.isCanceled());
        // The 100 timeout cancels the semaphore on its own, which counts the latch down.
        assertTrue(fired.await(5, TimeUnit.SECONDS));
        assertTrue(timed.isCanceled());
        // a pending timeout must not keep the JVM alive
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("cancel-sem")).allMatch(Thread::isDaemon));
    }
}
