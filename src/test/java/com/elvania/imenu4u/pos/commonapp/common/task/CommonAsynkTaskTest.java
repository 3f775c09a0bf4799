/*
 * Robolectric test that CommonAsynkTask, run with either executeSerially or executeParallelly,
 * calls doInBackground on a thread other than the main thread and onPostExecute on the main
 * looper's thread.
 */
package com.elvania.imenu4u.pos.commonapp.common.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CommonAsynkTaskTest {

	@Test
	public void backgroundRunsOffMainThreadAndPostExecuteOnIt() throws Exception {
		for (boolean serial : new boolean[]{true, false}) {
			AtomicReference<Thread> background = new AtomicReference<>();
			AtomicReference<Thread> post = new AtomicReference<>();
			CommonAsynkTask task = new CommonAsynkTask(RuntimeEnvironment.getApplication()) {
				@Override
				protected Void doInBackground(Void... params) {
					background.set(Thread.currentThread());
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					post.set(Thread.currentThread());
				}
			};
			if (serial) task.executeSerially(); else task.executeParallelly();
			// Polls for up to 500 × 10 ms = 5 s, idling the main looper each round so that the
			// posted onPostExecute gets to run.
			for (int i = 0; i < 500 && post.get() == null; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			Thread main = Looper.getMainLooper().getThread();
			assertNotNull(background.get());
			// These checks run once per mode, since the outer loop repeats the whole task.
			assertNotSame(main, background.get());
			assertSame(main, post.get());
		}
	}
}
