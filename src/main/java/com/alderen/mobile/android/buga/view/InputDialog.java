/*
 * Dialog with a text field and cancel and save buttons that returns the entered text through
 * value. Call setValue before the first show to prefill the field, because onCreate copies it in
 * only once. On save, value is set from the trimmed text, the save callback reads it through
 * getValue, and then the dialog closes.
 */
package com.alderen.mobile.android.buga.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alderen.mobile.android.buga.R;

/**
 * 自定义输入框对话框
 */
public class InputDialog extends Dialog {

	private EditText etContent;
	private OnCancelClickListener onCancelClickListener;	
	private OnSaveClickListener onSaveClickListener;
	
	/**
	 * Empty by default, so the field opens blank if setValue is never called.
	 */
	private String value = "";
	public InputDialog(Context context) {
		super(context);
	}
	
	public void setOnCancelClickListener(OnCancelClickListener onCancelClickListener) {
		this.onCancelClickListener = onCancelClickListener;
	}
	
	public void setOnSaveClickListener(OnSaveClickListener onSaveClickListener) {
		this.onSaveClickListener = onSaveClickListener;
	}
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}



	private View.OnClickListener onCancelButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(onCancelClickListener!=null) onCancelClickListener.onClick(InputDialog.this, v);
			InputDialog.this.dismiss();
		}
	};
	
	private View.OnClickListener onSaveButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// value is refreshed only when a save listener is set; without one, the typed text is
			// dropped and value keeps its old content.
			if(onSaveClickListener!=null) {
				value = etContent.getText().toString().trim();
				onSaveClickListener.onClick(InputDialog.this, v);
			}
			InputDialog.this.dismiss();
		}
	};
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.starlight_common_input_dialog);
		
		// Touches outside do not close the dialog, so it ends only through the two buttons or the
		// back key.
		setCanceledOnTouchOutside(false);
		etContent = (EditText)findViewById(R.id.starlight_common_input_dialog_et_value);
		etContent.setText(value);
		Button btnCancel = (Button)findViewById(R.id.starlight_common_input_dialog_btn_cancel);
		btnCancel.setOnClickListener(onCancelButtonClickListener);	
		Button btnSave = (Button)findViewById(R.id.starlight_common_input_dialog_btn_agree);
		btnSave.setOnClickListener(onSaveButtonClickListener);
	}



	public interface OnCancelClickListener {
    	public void onClick(InputDialog dialog, View view);
    }
    
    public interface OnSaveClickListener {
    	public void onClick(InputDialog dialog, View view);
    }
}
