/*
 * Builds and shows an alert dialog with a date picker and an optional time picker, then reports
 * the chosen moment, truncated to the minute, to an OnDateTimeSelectedListener together with the
 * caller's action code. The constructors only store settings; showDialog inflates the layout,
 * wires the buttons and listeners, and seeds the pickers from the initial time. While the user
 * edits, any date or time change that lands before the current moment sets the time picker back to
 * the current hour and minute.
 */
package com.elvania.syncserver.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.elvania.imenu4u.iserve4u.R;
import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

public class DateTimePickerDialog {
    Activity activity;
    /**
     * When null the date picker has no upper limit; only the second constructor sets it.
     */
    Date maxDateTime;
    Date selectedDateTime;
    boolean showTimePicker = false;
    /**
     * True by default; only the third constructor can turn off the minimum date.
     */
    boolean setMinDate = true;
    /**
     * Returned unchanged to the callback. It is 0 unless the third constructor was used, which
     * lets one listener tell several dialogs apart.
     */
    int dialogAction ;

    AlertDialog alertDialog;
    View rootView;
    DatePicker datePicker;
    TimePicker timePicker;
    OnDateTimeSelectedListener callback;

    /**
     * A start time of zero or less means now; for example, passing 0 seeds both pickers with the
     * current date and time.
     */
    public DateTimePickerDialog(Activity activity, OnDateTimeSelectedListener callback,
            long selectedDateTimeMillis, boolean showTimePicker){
        this.activity = activity;
        this.callback = callback;
        if(selectedDateTimeMillis>0){
            this.selectedDateTime = new Date(selectedDateTimeMillis);
        }else{
            this.selectedDateTime = new Date();
        }
        this.showTimePicker = showTimePicker;
    }

    public DateTimePickerDialog(Activity activity, OnDateTimeSelectedListener callback,
            long selectedDateTimeMillis, boolean showTimePicker, Date maxDateTime){
        this.activity = activity;
        this.callback = callback;
        if(selectedDateTimeMillis>0){
            this.selectedDateTime = new Date(selectedDateTimeMillis);
        }else{
            this.selectedDateTime = new Date();
        }
        this.showTimePicker = showTimePicker;
        this.maxDateTime = maxDateTime;
    }

    public DateTimePickerDialog(Activity activity, OnDateTimeSelectedListener callback,
                                long selectedDateTimeMillis, boolean showTimePicker, boolean setMinDate, int action){
        this.activity = activity;
        this.callback = callback;
        if(selectedDateTimeMillis>0){
            this.selectedDateTime = new Date(selectedDateTimeMillis);
        }else{
            this.selectedDateTime = new Date();
        }
        this.showTimePicker = showTimePicker;
        this.dialogAction = action;
        this.setMinDate = setMinDate;
    }

    /**
     * The Set button's handler uses datePicker and timePicker, which are assigned further down;
     * clicks can only arrive after show(), by which time both fields are set.
     */
    public void showDialog(){

        rootView = activity.getLayoutInflater().inflate(R.layout.dialog_datetime_picker, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(rootView);
        builder.setCancelable(true);
        alertDialog = builder.create();

        Button btnSetDateTime = rootView.findViewById(R.id.btnSetDateTime);
        btnSetDateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus first commits a value still being typed into a picker field
                // before it is read.
                datePicker.clearFocus();
                timePicker.clearFocus();
                int selectedHour = timePicker.getCurrentHour();
                int selectedMinute = timePicker.getCurrentMinute();

                // Builds the result from the picker fields, with seconds and milliseconds zeroed;
                // for example, 09:45 on the picked day becomes exactly 09:45:00.000.
                Calendar calendar = DateUtil.getCalendar(activity);
                calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
                calendar.set(Calendar.MONTH, datePicker.getMonth());
                calendar.set(Calendar.YEAR, datePicker.getYear());

                calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                calendar.set(Calendar.MINUTE, selectedMinute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                selectedDateTime = calendar.getTime();
                alertDialog.dismiss();
                callback.onDateTimeSelected(selectedDateTime, dialogAction);
            }
        });

        // The header text changes to the select-date label only when the host is
        // MessageListActivity.
        if(activity instanceof MessageListActivity){
            ((TextView)rootView.findViewById(R.id.txtViewHeaderTitle)).setText(activity.getResources().getString(R.string.lblSelectDate));
        }

        // Skip dismisses without calling back; because the dialog is cancelable, back and outside
        // touches also close it silently.
        rootView.findViewById(R.id.btnSkip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        datePicker = rootView.findViewById(R.id.datePicker);

        timePicker = rootView.findViewById(R.id.timePicker);
        timePicker.setVisibility(showTimePicker?View.VISIBLE:View.GONE);

        // A minimum date of two seconds before now is set only when the time picker is shown and
        // setMinDate is still true.
        if(showTimePicker && setMinDate) {
            datePicker.setMinDate(System.currentTimeMillis() - DateUtils.SECOND_IN_MILLIS * 2);
        }

        Calendar calendar = DateUtil.getCalendar(activity);
        calendar.setTime(selectedDateTime);

        // Changing the date re-runs the past-time check using the time picker's current hour and
        // minute.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                resetTimePickerTimeIfPastTimeSelected(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            }
        });

        // The time picker is seeded even when it is hidden, and the Set button still reads its
        // hour and minute.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                resetTimePickerTimeIfPastTimeSelected(hourOfDay, minute);
            }
        });

        // The maximum date is applied only when one was supplied.
        if(maxDateTime!=null){
            datePicker.setMaxDate(maxDateTime.getTime());
        }
        alertDialog.show();
    }

    /**
     * Combines the picked date with the given hour and minute, keeping the current seconds. If the
     * result is earlier than now, the time picker is set to the current hour and minute. For
     * example, at 14:30, picking 13:00 today makes the picker jump to 14:30, while 13:00 tomorrow
     * is left unchanged.
     */
    private void resetTimePickerTimeIfPastTimeSelected(int hourOfDay, int minute) {
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int year =  datePicker.getYear();
        Calendar selectedCal = DateUtil.getCalendar(activity);
        selectedCal.setTime(new Date());

        selectedCal.set(year, month, day, hourOfDay,minute);
        if(selectedCal.getTime().getTime()< (new Date()).getTime()){
            Calendar c = DateUtil.getCalendar(activity);
            c.setTime(new Date());
            timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
        }
    }

    /**
     * Receives the selected moment and the action code given to the constructor, after the dialog
     * has been dismissed.
     */
    public interface OnDateTimeSelectedListener{
        void onDateTimeSelected(Date selectedDateTime, int dialogAction);
    }
}
