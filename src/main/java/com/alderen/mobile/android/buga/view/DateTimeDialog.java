/*
 * Bottom-anchored, screen-wide dialog with a date picker and a 24-hour time picker that hands the
 * chosen value to the caller as a "date time" string stored on the confirm button's tag. The
 * caller shows the dialog so that onCreate binds the pickers, then calls setDateTime to seed both
 * pickers and hook up the date listener. Each later picker change rebuilds the tag from the stored
 * date and time parts, filling a missing part from the other picker. The confirm button gets no
 * click handler here, so the caller attaches one through getBtnConfirm and reads the tag. dismiss
 * clears both parts so the next opening starts fresh.
 */
package com.alderen.mobile.android.buga.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.alderen.mobile.android.buga.R;
import com.alderen.mobile.android.buga.util.ConvertUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * 时间日历控件(年月日时分)
 */
public class DateTimeDialog extends Dialog {

	private View contentView;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private Button btnConfirm;
	private Button btnCancel;
	
	/**
	 * Date part of the tag in year/month/day form; the date listener pads month and day to two
	 * digits, so monthOfYear 4 and day 7 give "05" and "07".
	 */
	private String date;//选择后的日期
	private String time;//选择后的时间	
	
	public Button getBtnConfirm() {
		return btnConfirm;
	}

	public Button getBtnCancel() {
		return btnCancel;
	}

	public void setBtnConfirm(Button btnConfirm) {
		this.btnConfirm = btnConfirm;
	}

	public DatePicker getDatePicker() {
		return datePicker;
	}

	public TimePicker getTimePicker() {
		return timePicker;
	}

	/**
	 * 初始化日期和时间
	 * @param dateTime 日期时间字符串
	 */
	public void setDateTime(String dateTime) {
		// Both pickers are created in onCreate, so this must run after the dialog has been
		// created; any exception raised here is printed rather than passed to the caller.
		try {
			Calendar cal = Calendar.getInstance();
			Date dtime = ConvertUtil.cnStringToDate(dateTime);
			cal.setTime(dtime);
			if(dtime!=null) {
				// Calendar months start at 0, so 1 is added for display, while datePicker.init
				// below takes the raw 0-based value.
				date = cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH)+1) + "/" + cal.get(Calendar.DAY_OF_MONTH);
				time = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
				datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), onDateChangedListener);
				timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 日期变化监听事件
	 */
	private DatePicker.OnDateChangedListener onDateChangedListener = new DatePicker.OnDateChangedListener() {
		@Override
		public void onDateChanged(DatePicker view, int year,
				int monthOfYear, int dayOfMonth) {
			String month = "";
			String day = "";
			// monthOfYear is 0-based, so values 0 to 8 become "01" to "09"; for example, 4 gives
			// "05".
			if((monthOfYear + 1) <= 9) {
				month = "0" + (monthOfYear + 1);
			} else {
				month = (monthOfYear + 1) + "";
			}
			
			if(dayOfMonth <= 9) {
				day = "0" + dayOfMonth;
			} else {
				day = dayOfMonth + "";
			}
			
			date = year + "/" + month + "/" + day;//记录日期
			
			// The confirm button's tag holds "date time" for the caller to read. setDateTime, which
			// attaches this listener, has already recorded time; after dismiss it is read from the picker.
			if(time == null) {
				time = String.format("%02d:%02d", timePicker.getCurrentHour(), timePicker.getCurrentMinute());
			}
			String dateTime = String.format("%s %s", date, time);
			btnConfirm.setTag(dateTime);
		}
	};
	
 	/**
 	 * 时间变化监听事件
 	 */
	private TimePicker.OnTimeChangedListener onTimeChangedListener = new TimePicker.OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay,
				int minute) {
			
			String hour = "";
			String mins = "";
			if(hourOfDay <= 9) {
				hour = "0" + hourOfDay;
			} else {
				hour = hourOfDay + "";
			}
			if(minute <= 9) {
				mins = "0" + minute;
			} else {
				mins = minute + "";
			}
			
			time = hour + ":" + mins;//记录时间
			// After dismiss the date part is null, so it is rebuilt from the picker, with getMonth
			// shifted up from 0-based and padded; for example, month index 10 gives "11".
			if(date == null) {
				date = String.format("%d/%02d/%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());
			}
			
			String dateTime = String.format("%s %s", date, time);
			btnConfirm.setTag(dateTime);
		}
	};
	 
	
	private View.OnClickListener onCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	public DateTimeDialog(Context context, int theme) {
		super(context, theme);
	}

	public DateTimeDialog(Context context) {
		super(context);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		contentView = LayoutInflater.from(getContext()).inflate(R.layout.datetime_dialog_layout, null);
		setContentView(contentView);
		datePicker = (DatePicker)contentView.findViewById(R.id.datetime_dialog_layout_datepicker);
		timePicker = (TimePicker)contentView.findViewById(R.id.datetime_dialog_layout_timepicker);
		// 24-hour mode keeps getCurrentHour and the listener's hourOfDay in the range 0 to 23,
		// which matches the HH:mm format of the tag.
		timePicker.setIs24HourView(true);//设置为24小时制
		timePicker.setOnTimeChangedListener(onTimeChangedListener);//绑定事件
		btnConfirm = (Button)contentView.findViewById(R.id.datetime_dialog_layout_btn_confirm);
		btnCancel = (Button)contentView.findViewById(R.id.datetime_dialog_layout_btn_cancel);
		btnCancel.setOnClickListener(onCancelClickListener);
		
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值 
		dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); // 设置对话框底部居中显示
		//获得窗体对象
	    WindowManager m = dialogWindow.getWindowManager();
	    Display d = m.getDefaultDisplay(); // 获取屏幕宽、高度
	    // The dialog spans the full display width; the parameters fetched above are written back
	    // with setAttributes so that the change is applied.
	    p.width = d.getWidth(); // 宽度设置为屏幕宽度
	    dialogWindow.setAttributes(p);
	    this.setCanceledOnTouchOutside(true);
	}

	public void show() {
		super.show();
	}
	
	public View getView() {
		return contentView;
	}
	
	@Override
	public void dismiss() {
		// Clearing both parts makes the listeners refill whichever part is missing from the
		// pickers on the next change; the confirm button's tag is left as it was.
		date = null;
		time = null;
		super.dismiss();
	}
}
