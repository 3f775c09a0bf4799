package com.elvania.imenu4u.pos.commonapp.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * ThreadPoolExecutor built by callers with a bounded queue and a rejection handler: with a
 * do-nothing handler, tasks submitted while the threads and the queue are full are dropped.
 */
public class CustomExecutorService extends ThreadPoolExecutor {

	public CustomExecutorService(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
	}
}
