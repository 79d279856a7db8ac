/*
 * Checks the rate-limited queues. SimpleTpsQueue spaces its gets by the rate. Closing a
 * StoppableTpsQueue wakes a blocked get with QueueAboutToStopException and refuses new adds, while
 * entries added before close are still handed out.
 */
package com.torvator.ruru.common.tps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TpsQueueTest {

    @Test
    void pacesTheGetsByTheRate() throws Exception {
        // Rate 5 per second gives the 200 ms spacing; the 550 ms lower bound leaves slack below
        // the 600 ms sum, and 1500 ms caps scheduler delay.
        SimpleTpsQueue<String> queue = new SimpleTpsQueue<>(5);
        for (int i = 0; i < 4; i++) {
            queue.add("r" + i);
        }
        long start = System.nanoTime();
        for (int i = 0; i < 4; i++) {
            assertEquals("r" + i, queue.get());
        }
        long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        // the first get is free, the next three wait 200 ms each
        assertTrue(elapsed >= 550 && elapsed < 1500, "took " + elapsed + " ms");
    }

    @Test
    void closeWakesAWaitingGetAndRefusesNewEntries() throws Exception {
        StoppableTpsQueue<String> queue = new StoppableTpsQueue<>(1000);
        // get runs on the common pool so it can block while the test thread closes the queue; the
        // checked InterruptedException is wrapped to fit a Supplier.
        CompletableFuture<String> waiting = CompletableFuture.supplyAsync(() -> {
            try {
                return queue.get();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // Gives the get time to start waiting before close.
        Thread.sleep(200);
        queue.close();
        // The stop arrives wrapped in ExecutionException; the 5-second limit makes a get that
        // never wakes fail the test instead of hanging it.
        ExecutionException stopped = assertThrows(ExecutionException.class, () -> waiting.get(5, TimeUnit.SECONDS));
        assertTrue(stopped.getCause() instanceof QueueAboutToStopException);
        assertThrows(QueueAboutToStopException.class, () -> queue.add("late"));
        assertThrows(QueueAboutToStopException.class, queue::get);
    }

    @Test
    void returnsTheEntriesAddedBeforeClose() throws Exception {
        StoppableTpsQueue<String> queue = new StoppableTpsQueue<>(1000);
        queue.add("first");
        queue.close();
        // Only after the entries queued before close are taken does get throw.
        assertEquals("first", queue.get());
        assertThrows(QueueAboutToStopException.class, queue::get);
    }
}
