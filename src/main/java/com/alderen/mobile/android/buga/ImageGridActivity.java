/*
 * Shows a grid of album photos passed in through the intent and returns the ones the user picks,
 * up to a limit. The adapter does the selecting: it gets the limit, posts message 0 to mHandler to
 * show the limit toast, and reports the selected count through a text callback that relabels the
 * finish button. Finishing turns the adapter's selected paths into a JSON array under "imagelist"
 * with RESULT_OK. Cancelling returns RESULT_CANCELED with no data.
 */
package com.alderen.mobile.android.buga;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alderen.mobile.android.buga.adapter.ImageGridAdapter;
import com.alderen.mobile.android.buga.entity.ImageItem;
import com.alderen.mobile.android.buga.util.AlbumHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 相册图片列表
 */
public class ImageGridActivity extends Activity {
	private AlbumHelper helper;
	private List<ImageItem> dataList;
	private GridView gridView;
	private ImageGridAdapter adapter;
	private TextView tvTitle;
	private TextView tvCancel;
	private Button btnDoFinish;
	private int limit;

	/**
	 * Message 0 shows the limit toast, for example 最多选择9张图片 with the default limit.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(ImageGridActivity.this, String.format("最多选择%s张图片", limit), Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_grid_layout);

		helper = AlbumHelper.getHelper();
		// The helper is initialised with the application context, not this activity.
		helper.init(getApplicationContext());

		// Must come before the adapter is set, since gridView and tvTitle are assigned here.
		this.initView();

		Intent intent = this.getIntent();
		// With no "Limit" extra, at most 9 photos can be selected.
		limit = intent.getIntExtra("Limit", 9);
		// An unchecked cast: the caller must put a serializable List of ImageItem under
		// "imagelist".
		dataList = (List<ImageItem>) intent.getSerializableExtra("imagelist");

		adapter = new ImageGridAdapter(this, dataList, this.mHandler, limit);
		adapter.setTextCallback(new ImageGridAdapter.TextCallback() {
			@Override
			public void onListen(int count) {
				btnDoFinish.setText("完成(" + count + ")");
			}
		});
		this.gridView.setAdapter(adapter);
		this.tvTitle.setText(intent.getStringExtra("albumName"));

		btnDoFinish = (Button) this.findViewById(R.id.activity_image_grid_btn_finish);
		btnDoFinish.setOnClickListener(this.onFinishSelectListener);
	}

	private void initView() {
		this.tvTitle = (TextView) findViewById(R.id.activity_image_grid_tv_title);

		this.tvCancel = (TextView) findViewById(R.id.activity_image_grid_tv_cancel);
		this.tvCancel.setOnClickListener(this.onCancelClickListener);

		this.gridView = (GridView) findViewById(R.id.activity_image_grid_gv_photos);
		this.gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		this.gridView.setOnItemClickListener(this.onPhotoItemClickListener);
	}

	private OnClickListener onFinishSelectListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// 选择完成事件
			JSONArray obj = new JSONArray();
			// The selected map's keys are file paths; the output order follows this key set.
			Set<String> ss = adapter.getSelectedPhoto().keySet();
			for (Iterator<String> it = ss.iterator(); it.hasNext();) {
				String path = it.next();
				JSONObject item = new JSONObject();
				try {
					item.put("path", path);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// For example, two selections give [{"path":"/a.jpg"},{"path":"/b.jpg"}], returned
				// as a string under "imagelist".
				obj.put(item);
			}

			Intent intent = new Intent();
			Bundle data = new Bundle();
			data.putString("imagelist", obj.toString());
			intent.putExtras(data);
			setResult(Activity.RESULT_OK, intent);

			finish();
		}
	};

	/**
	 * 照片项点击监听器
	 */
	private OnItemClickListener onPhotoItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only redraws the grid; the selection itself is kept by the adapter.
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * 取消按钮事件监听器
	 */
	private OnClickListener onCancelClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// 取消选择
			setResult(Activity.RESULT_CANCELED);

			finish();
		}
	};

}
