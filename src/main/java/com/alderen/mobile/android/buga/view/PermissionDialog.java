/*
 * Full-screen dialog that shows an app's name and logo, a list of permissions, and cancel and
 * agree buttons whose clicks are passed to listeners supplied by the caller. setEntity must be
 * called before the dialog is first shown, because onCreate reads the name and logo from it.
 * loadPermissions looks up the list view, so it works only after onCreate has set the content.
 * Neither button closes the dialog here, so the listeners decide whether to dismiss it.
 */
package com.alderen.mobile.android.buga.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.alderen.mobile.android.buga.R;
import com.alderen.mobile.android.buga.adapter.PermissionAdapter;
import com.alderen.mobile.android.buga.entity.AppEntity;

import org.json.JSONArray;

/**
 * 权限控制对话框
 */
public class PermissionDialog extends Dialog {

	private OnCancelClickListener onCancelClickListener;
	private OnAgreeClickListener onAgreeClickListener;

	private AppEntity entity;

	public AppEntity getEntity() {
		return entity;
	}

	public void setEntity(AppEntity entity) {
		this.entity = entity;
	}

	public void setOnCancelClickListener(
			OnCancelClickListener onCancelClickListener) {
		this.onCancelClickListener = onCancelClickListener;
	}

	public void setOnAgreeClickListener(
			OnAgreeClickListener onAgreeClickListener) {
		this.onAgreeClickListener = onAgreeClickListener;
	}

	public PermissionDialog(Context context) {
		super(context);
	}

	public PermissionDialog(Context context, int theme) {
		super(context, theme);
	}

	private View.OnClickListener onCancelButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without a listener the cancel button does nothing, since the dialog neither
			// dismisses nor cancels itself here.
			if (onCancelClickListener != null)
				onCancelClickListener.onClick(PermissionDialog.this, v);
		}
	};

	private View.OnClickListener onAgreeButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (onAgreeClickListener != null)
				onAgreeClickListener.onClick(PermissionDialog.this, v);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this call comes before the
		// layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.starlight_common_permission_dialog);

		Window dialogWindow = getWindow();
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		dialogWindow.setGravity(Gravity.CENTER); // 设置对话框居中显示
		// 获得窗体对象
		WindowManager m = dialogWindow.getWindowManager();
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高度
		p.width = d.getWidth(); // 宽度设置为屏幕宽度
		// Width and height both match the display, so the dialog window covers the whole screen.
		p.height = d.getHeight(); // 高度设置为屏幕高度
		dialogWindow.setAttributes(p);

		// Outside touches cannot close the dialog, so the only ways out are the listeners or the
		// back key.
		setCanceledOnTouchOutside(false);
		final TextView tvAppInfo = (TextView) findViewById(R.id.starlight_common_permission_dialog_tv_app_info);
		tvAppInfo.setText(entity.getAppName());

		// The logo loads asynchronously, and only a completed load changes the text view; on
		// failure or cancellation the name shows without an icon.
		ImageLoader.getInstance().loadImage(entity.getAppLogo(),
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						Drawable drawable = new BitmapDrawable(loadedImage);
						// Bounds must be set before setCompoundDrawables, which uses them as
						// given; here the logo is drawn at 96 by 96 px to the left of the name.
						drawable.setBounds(0, 0, 96, 96);
						tvAppInfo.setCompoundDrawables(drawable, null, null,
								null);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});

		Button btnCancel = (Button) findViewById(R.id.starlight_common_permission_dialog_btn_cancel);
		btnCancel.setOnClickListener(onCancelButtonClickListener);
		Button btnAgree = (Button) findViewById(R.id.starlight_common_permission_dialog_btn_agree);
		btnAgree.setOnClickListener(onAgreeButtonClickListener);
	}

	/**
	 * 加载权限
	 */
	public void loadPermissions(JSONArray permissions) {
		ListView lvPermissions = (ListView) findViewById(R.id.starlight_common_permission_dialog_lv_permissions);
		// Each call builds a new adapter, which replaces any list shown before.
		PermissionAdapter permissionAdapter = new PermissionAdapter(
				permissions, getContext());
		lvPermissions.setAdapter(permissionAdapter);
	}

	public interface OnCancelClickListener {
		public void onClick(PermissionDialog dialog, View view);
	}

	public interface OnAgreeClickListener {
		public void onClick(PermissionDialog dialog, View view);
	}
}
