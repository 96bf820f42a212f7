/*
 * Shows the device's image folders as a grid of covers and lets the user open one to pick images
 * in ImageGridActivity. onCreate loads the folder list once through AlbumHelper. The anonymous
 * adapter then reads dataList for every cell, and the click listener passes the tapped folder's
 * images, its name and the pick limit on to the picker. A successful pick comes back through
 * onActivityResult and goes to this activity's caller unchanged. Cancelling here, or leaving the
 * picker without RESULT_OK, sends nothing on.
 */
package com.alderen.mobile.android.buga;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alderen.mobile.android.buga.entity.ImageBucket;
import com.alderen.mobile.android.buga.entity.ImageItem;
import com.alderen.mobile.android.buga.util.AlbumHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.List;

/**
 * 相册列表
 */
public class AlbumGridActivity extends Activity {
	private static final int PICK_PHOTO_REQUEST_CODE = 1;
	private List<ImageBucket> dataList;
	private int limit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_grid_layout);

		// init must run first, because the helper reads the media store through the
		// ContentResolver that init stores.
		AlbumHelper helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());
		dataList = helper.getImagesBucketList();
		// With no "Limit" extra the caller can pick at most 9 images; the value is forwarded
		// unchanged to ImageGridActivity.
		limit = getIntent().getIntExtra("Limit", 9);

		findViewById(R.id.activity_album_grid_tv_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		GridView gridView = (GridView) findViewById(R.id.activity_album_grid_gv_albums);
		gridView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return dataList.size();
			}

			@Override
			public Object getItem(int position) {
				return dataList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.album_grid_item_layout, parent, false);
				}
				ImageBucket bucket = dataList.get(position);
				// Index 0 always exists, because AlbumHelper creates a bucket only when adding its
				// first image. The thumbnail is preferred, and the full image path is used when
				// the media store has no thumbnail.
				ImageItem cover = bucket.imageList.get(0);
				ImageLoader.getInstance().displayImage("file://" + (cover.thumbnailPath != null ? cover.thumbnailPath : cover.imagePath),
						(ImageView) convertView.findViewById(R.id.album_grid_item_iv_cover));
				((TextView) convertView.findViewById(R.id.album_grid_item_tv_name)).setText(bucket.bucketName);
				((TextView) convertView.findViewById(R.id.album_grid_item_tv_count)).setText(bucket.count + "张");
				return convertView;
			}
		});
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageBucket bucket = dataList.get(position);
				Intent intent = new Intent(AlbumGridActivity.this, ImageGridActivity.class);
				intent.putExtra("imagelist", (Serializable) bucket.imageList);
				intent.putExtra("albumName", bucket.bucketName);
				intent.putExtra("Limit", limit);
				startActivityForResult(intent, PICK_PHOTO_REQUEST_CODE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 选好图片：原样返回
		if (requestCode == PICK_PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// The picker's intent is returned as is, so the caller reads the picked images in
			// whatever form ImageGridActivity put them.
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
}
