/*
 * Cordova plugin that shows a native date-time, date or time picker, chosen by the action name,
 * and sends the chosen value back as a string. Each show method reads an optional initial value
 * from args index 0, seeds a Calendar from it or from the current time, and opens a dialog. A
 * listener field then formats the selection and answers through the shared callbackContext field.
 * That field is overwritten on every execute, so a picker left open answers whichever call came
 * last.
 */
package com.alderen.mobile.android.buga.plugin;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.alderen.mobile.android.buga.R;
import com.alderen.mobile.android.buga.util.ConvertUtil;
import com.alderen.mobile.android.buga.view.DateTimeDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class ComponentPlugin extends CordovaPlugin {
    public static final String COMPONENT_ACTION_DATETIME_PICKER = "DateTime_Picker";
    public static final String COMPONENT_ACTION_DATE_PICKER = "Date_Picker";
    public static final String COMPONENT_ACTION_TIME_PICKER = "Time_Picker";

    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    private DateTimeDialog dateTimeDialog;
    private CallbackContext callbackContext;

    /**
     * Returns true for every action; an unknown action opens nothing and its callback is never
     * answered.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        if (COMPONENT_ACTION_DATETIME_PICKER.equals(action)) {
            showDateTimePicker(args);
        } else if (COMPONENT_ACTION_DATE_PICKER.equals(action)) {
            showDatePicker(args);
        } else if (COMPONENT_ACTION_TIME_PICKER.equals(action)) {
            showTimePicker(args);
        }

        return true;
    }

    private void showDateTimePicker(JSONArray args) {
        Calendar cal = Calendar.getInstance();
        String initValue = null;
        Date time;
        try {
            // A missing or empty first argument keeps the current date and time as the initial
            // value.
            if (args != null && args.length() > 0) {
                initValue = args.getString(0);
            }
            if (initValue != null && !"".equals(initValue)) {
                time = ConvertUtil.cnStringToDate(initValue);
                cal.setTime(time);
            }

            dateTimeDialog = new DateTimeDialog(cordova.getActivity(), R.style.dateTimeDialog);
            dateTimeDialog.setTitle(R.string.datetime_dialog_title);
            dateTimeDialog.setCanceledOnTouchOutside(true);
            dateTimeDialog.show();
            dateTimeDialog.setDateTime(ConvertUtil.dateToCnString(cal.getTime()));
            Button btnSure = dateTimeDialog.getBtnConfirm();
            Button btnCancel = dateTimeDialog.getBtnCancel();
            // The cancel label is set only when the confirm button exists, and only the confirm
            // button gets a listener here.
            if (btnSure != null) {
                btnSure.setText(R.string.date_and_time_dialog_postive_button_title);
                btnCancel.setText(R.string.date_and_time_dialog_native_button_title);
            }
            dateTimeDialog.getBtnConfirm().setOnClickListener(onDateTimeSetListener);
        } catch (Exception ex) {
            if (callbackContext != null) {
                callbackContext.error(ex.toString());
            }
        }
    }

    private View.OnClickListener onDateTimeSetListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // a tag on the clicked view carries a preset date-time string
            String timeValue;
            if (v.getTag() != null) {
                timeValue = formatDateTime(v.getTag().toString());
            } else {
                // Without a tag, the value is read from the dialog's pickers; getMonth is
                // zero-based, which matches Calendar.set in the five-argument formatDateTime.
                timeValue = formatDateTime(dateTimeDialog.getDatePicker().getYear(),
                        dateTimeDialog.getDatePicker().getMonth(),
                        dateTimeDialog.getDatePicker().getDayOfMonth(),
                        dateTimeDialog.getTimePicker().getCurrentHour().intValue(),
                        dateTimeDialog.getTimePicker().getCurrentMinute().intValue());
            }
            // Dismissing comes before success, and the result is sent even if the dialog was
            // already closed.
            if (dateTimeDialog != null && dateTimeDialog.isShowing()) {
                dateTimeDialog.dismiss();
            }
            if (callbackContext != null) {
                callbackContext.success(timeValue);
            }
        }
    };

    private void showDatePicker(JSONArray args) {
        Calendar cal = Calendar.getInstance();
        String initValue = null;
        Date time;
        try {
            if (args != null && args.length() > 0) {
                initValue = args.getString(0);
            }
            // The date path uses the short-string parser, unlike the date-time path; a parse
            // failure lands in the catch and is sent as an error.
            if (initValue != null && !"".equals(initValue)) {
                time = ConvertUtil.cnShortStringToDate(initValue);
                cal.setTime(time);
            }

            // Calendar.MONTH is zero-based, as DatePickerDialog expects, so the month passes
            // through unchanged.
            datePickerDialog = new DatePickerDialog(cordova.getActivity(), onDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.setTitle(R.string.date_dialog_title);
            datePickerDialog.setCanceledOnTouchOutside(true);
            datePickerDialog.show();
            // getButton is called after show because an AlertDialog creates its buttons only when
            // it is first shown; before that it returns null.
            Button btnSure = datePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (btnSure != null) {
                btnSure.setText(R.string.date_and_time_dialog_postive_button_title);
            }
        } catch (Exception ex) {
            if (callbackContext != null) {
                callbackContext.error(ex.toString());
            }
        }
    }

    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // monthOfYear is zero-based and goes straight into Calendar.set, so 0 becomes month 01
            // in the yyyy-MM-dd result.
            if (callbackContext != null) {
                callbackContext.success(formatDateTime(year, monthOfYear, dayOfMonth));
            }
        }
    };

    private void showTimePicker(JSONArray args) {
        Calendar cal = Calendar.getInstance();
        String initValue = null;
        String[] time;
        try {
            if (args != null && args.length() > 0) {
                initValue = args.getString(0);
            }
            // The initial value must look like H:mm; for example, 8:30 sets hour 8 and minute 30.
            // Text without a colon, or with non-numeric parts, throws and is sent as an error.
            if (initValue != null&&!"".equals(initValue)) {
                time = initValue.split(":");
                cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time[0]));
                cal.set(Calendar.MINUTE, Integer.valueOf(time[1]));
            }

            // The final true selects the 24-hour layout, matching the HOUR_OF_DAY value.
            timePickerDialog = new TimePickerDialog(cordova.getActivity(), onTimeSetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
            timePickerDialog.setTitle(R.string.time_dialog_title);
            timePickerDialog.setCanceledOnTouchOutside(true);
            timePickerDialog.show();
            Button btnSure = timePickerDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (btnSure != null) {
                btnSure.setText(R.string.date_and_time_dialog_postive_button_title);
            }
        } catch (Exception ex) {
            if (callbackContext != null) {
                callbackContext.error(ex.toString());
            }
        }
    }

    private TimePickerDialog.OnTimeSetListener onTimeSetListener =	new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // pad hour and minute to two digits
            if (callbackContext != null) {
                // Example: hour 9 and minute 5 give 09:05; hour 14 and minute 30 give 14:30.
                if (minute > 9) {
                    if (hourOfDay > 9)
                        callbackContext.success(String.format("%s:%s", hourOfDay, minute));
                    else
                        callbackContext.success(String.format("0%s:%s", hourOfDay, minute));
                }
                else {
                    if (hourOfDay > 9)
                        callbackContext.success(String.format("%s:0%s", hourOfDay, minute));
                    else
                        callbackContext.success(String.format("0%s:0%s", hourOfDay, minute));
                }
            }
        }
    };

    /**
     * Parses the tag text with ConvertUtil.stringToDate and rewrites it as yyyy-MM-dd HH:mm,
     * dropping any seconds.
     */
    private String formatDateTime(String dateTime) {
        Calendar cal = Calendar.getInstance();
        Date time = ConvertUtil.stringToDate(dateTime);
        cal.setTime(time);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(cal.getTime());
    }

    /**
     * Seconds and milliseconds keep the current time's values but are not in the output pattern;
     * for example, hour 7 and minute 3 print as 07:03.
     */
    private String formatDateTime(int year, int month, int day, int hourOfDay, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(cal.getTime());
    }

    /**
     * Only the date is set; the time of day left over from now does not appear in the yyyy-MM-dd
     * output.
     */
    private String formatDateTime(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day);
        return DateFormat.format("yyyy-MM-dd", cal).toString();
    }
}
