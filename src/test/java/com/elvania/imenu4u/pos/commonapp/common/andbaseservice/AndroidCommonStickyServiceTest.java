/*
 * Robolectric test that the sticky service stops itself only when started with the ssStopService
 * action. A ssRestartService start and a null-intent restart both leave it running, and the
 * null-intent call returns START_STICKY.
 */
package com.elvania.imenu4u.pos.commonapp.common.andbaseservice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AndroidCommonStickyServiceTest {
	public static class StickyService extends AndroidCommonStickyService {
	}

	@Test
	public void stopsItselfOnlyOnStopAction() {
		ServiceController<StickyService> controller = Robolectric.buildService(StickyService.class, new Intent("ssRestartService"))
				.create().startCommand(0, 1);
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
		// A sticky restart by the system delivers a null intent.
		assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 2));
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());

		// Reusing the same controller delivers the stop action to the instance already created, so
		// isStoppedBySelf reports that instance's own stopSelf.
		controller.withIntent(new Intent("ssStopService")).startCommand(0, 3);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}
}
