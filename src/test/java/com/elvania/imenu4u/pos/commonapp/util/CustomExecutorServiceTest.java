/*
 * Shows that a CustomExecutorService with one thread, a queue of two and a no-op rejection handler
 * runs three of five tasks. The first takes the thread, two wait in the queue, and the last two
 * are dropped without an exception. The latch holds each task until all five have been submitted.
 */
package com.elvania.imenu4u.pos.commonapp.util;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CustomExecutorServiceTest {

	@Test
	public void tasksBeyondRunningAndQueuedAreDropped() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		AtomicInteger ran = new AtomicInteger();
		// As ClientSocketDataExt builds it: one thread, two waiting, the rest dropped silently.
		CustomExecutorService executor = new CustomExecutorService(1, 1, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<>(2), (r, e) -> { });
		for (int i = 0; i < 5; i++) {
			executor.submit(() -> {
				release.await();
				return ran.incrementAndGet();
			});
		}
		release.countDown();
		executor.shutdown();
		assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
		assertEquals(3, ran.get());
	}
}
