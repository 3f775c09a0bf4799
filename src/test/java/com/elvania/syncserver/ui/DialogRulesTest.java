/*
 * Checks the rules of POSAlertDialog and DateTimePickerDialog on a plain AppCompatActivity. Alert
 * tests cover which parts hide for empty or missing labels, which action code each button reports,
 * and dismissal when a bound lifecycle ends. Picker tests cover cutting to the whole minute, a
 * minimum date of now, Skip reporting nothing, and a past time moving to now. Both record
 * callbacks in the shared got list and find dialog views with dlg.
 */
package com.elvania.syncserver.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.elvania.imenu4u.iserve4u.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.elvania.syncserver.ActivatedApp.dlg;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DialogRulesTest {

	/**
	 * Each callback stores its button letter with the action code, so the order and codes of all
	 * clicks are compared as one list.
	 */
	private final List<Object> got = new ArrayList<>();
	private final DialogButtonClickListener l = new DialogButtonClickListener() {
		public void onDialogPositiveButtonClicked(int a) { got.add("P" + a); }
		public void onDialogNegativeButtonClicked(int a) { got.add("N" + a); }
		public void onDialogSecondPositiveButtonClicked(int a) { got.add("S" + a); }
	};

	@Test
	public void alertLayoutFollowsTheLabelsAndButtonsReportTheAction() {
		ActivityController<AppCompatActivity> c = Robolectric.buildActivity(AppCompatActivity.class).setup();
		Activity act = c.get();
		// An empty message hides the content view and a null second label hides layoutBtn1,
		// leaving btnPositive2 as the button that reports P7.
		new POSAlertDialog(l).showDialog(act, "", "OK", null, 7);
		assertEquals(View.GONE, dlg(R.id.txtViewDialogContent).getVisibility());
		assertEquals(View.GONE, dlg(R.id.layoutBtn1).getVisibility());
		dlg(R.id.btnPositive2).performClick();
		// Two labels give positive and negative but hide the second positive; the three-label form
		// shows it, and its click reports S with that dialog's code 9.
		new POSAlertDialog(l).showDialog(act, "q", "A", "B", 8);
		assertEquals(View.GONE, dlg(R.id.btnSecondPositive).getVisibility());
		dlg(R.id.btnNegative).performClick();
		new POSAlertDialog(l).showDialog(act, "q", "A", "B", "C", 9);
		dlg(R.id.btnSecondPositive).performClick();
		assertEquals(Arrays.asList("P7", "N8", "S9"), got);

		// Passing the activity's lifecycle ties the dialog to it, so destroying the activity must
		// close the dialog.
		new POSAlertDialog(l, c.get().getLifecycle()).showOkDialog(act, "q");
		Dialog d = ShadowDialog.getLatestDialog();
		c.pause().stop().destroy();
		assertFalse(d.isShowing());
	}

	@Test
	public void pickerGivesTheWholeMinuteMovesPastTimesToNowAndSkipGivesNothing() {
		Activity act = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DAY_OF_YEAR, 2);
		at.set(Calendar.SECOND, 42);
		// The callback gets the picked time cut to the whole minute plus the 5 passed in: a pick
		// of 10:15:42.300 two days ahead gives 10:15:00.000 plus 5.
		new DateTimePickerDialog(act, (d, a) -> got.add(d.getTime() + a), at.getTimeInMillis(), true, true, 5).showDialog();
		// The date picker's minimum date must be no earlier than now, with 5 s of slack for the
		// time the setup takes.
		assertTrue(((DatePicker) dlg(R.id.datePicker)).getMinDate() > System.currentTimeMillis() - 5000);
		dlg(R.id.btnSetDateTime).performClick();
		assertEquals(at.getTimeInMillis() / 60000 * 60000 + 5, got.get(0));

		// With false the time picker is hidden, and Skip calls no listener, so got still holds
		// only the first value.
		new DateTimePickerDialog(act, (d, a) -> got.add(d), 0, false).showDialog();
		assertEquals(View.GONE, dlg(R.id.timePicker).getVisibility());
		dlg(R.id.btnSkip).performClick();
		assertEquals(1, got.size());

		// at was two days ahead; going four days back places it two days in the past.
		at.add(Calendar.DAY_OF_YEAR, -4);
		new DateTimePickerDialog(act, (d, a) -> got.add(d), at.getTimeInMillis(), true, false, 0).showDialog();
		TimePicker tp = (TimePicker) dlg(R.id.timePicker);
		Calendar now = Calendar.getInstance();
		tp.setHour((now.get(Calendar.HOUR_OF_DAY) + 12) % 24); // a past moment: the picker jumps to now
		// The picker's minute of day must equal now's within 1, allowing the clock to pass a
		// minute boundary during the check.
		assertEquals(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE), tp.getHour() * 60 + tp.getMinute(), 1);
	}
}
