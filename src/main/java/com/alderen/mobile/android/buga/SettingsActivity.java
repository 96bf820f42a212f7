/*
 * Edits the server address preference that HomeActivity reads at start-up. onCreate shows the
 * stored address, or the default host. Tapping the server row opens an InputDialog prefilled with
 * the shown text, and saving it only updates the label. The back button commits the label's text
 * to the preferences, then finishes.
 */
package com.alderen.mobile.android.buga;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alderen.mobile.android.buga.common.Constants;
import com.alderen.mobile.android.buga.view.InputDialog;

/**
 * 设置页
 */
public class SettingsActivity extends FragmentActivity {
	private SharedPreferences sharedPreference;

	/**
	 * Saves before finishing, so the label's current text is what gets stored.
	 */
	private android.view.View.OnClickListener onBackButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			saveChange();
			SettingsActivity.this.finish();
		}
	};

	private android.view.View.OnClickListener onServerClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// v is the clicked server row, so the label is searched for inside that row.
			TextView tvServerAddr = (TextView) v.findViewById(R.id.starlight_settings_layout_tv_server);
			InputDialog dialog = new InputDialog(SettingsActivity.this);
			dialog.setTitle("请输入服务器地址:");
			dialog.setValue(tvServerAddr.getText().toString());

			dialog.setOnSaveClickListener(onSaveServerAddrListener);
			dialog.show();
		}
	};
	
	private InputDialog.OnSaveClickListener onSaveServerAddrListener=new InputDialog.OnSaveClickListener() {
		
		@Override
		public void onClick(InputDialog dialog, View view) {
			TextView tvServerAddr = (TextView) findViewById(R.id.starlight_settings_layout_tv_server);
			// Only the label changes here; nothing is stored until saveChange runs.
			tvServerAddr.setText(dialog.getValue());
		}
	};

	/*
	 * 重载
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.starlight_settings_layout);

		// 返回
		Button btnReturn = (Button) this.findViewById(R.id.starlight_settings_layout_btn_back);
		btnReturn.setOnClickListener(this.onBackButtonClickListener);

		// 服务器地址
		View serverView = this.findViewById(R.id.starlight_settings_layout_item_server);
		serverView.setOnClickListener(this.onServerClickListener);
		TextView tvServerAddr = (TextView) findViewById(R.id.starlight_settings_layout_tv_server);
		tvServerAddr.setText(sharedPreference.getString(Constants.SERVER_ADDRESS, Constants.DEFAULT_HOST));
	}

	/**
	 * 保存设置
	 */
	private void saveChange() {
		TextView tvServerAddr = (TextView) findViewById(R.id.starlight_settings_layout_tv_server);
		// commit writes synchronously, so the new host applies the next time HomeActivity runs
		// onCreate.
		sharedPreference.edit().putString(Constants.SERVER_ADDRESS, tvServerAddr.getText().toString()).commit();
	}

}
