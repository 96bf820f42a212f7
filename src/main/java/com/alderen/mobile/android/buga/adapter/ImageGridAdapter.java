/*
 * Shows one album's images as a grid where a tap toggles selection, up to limit images. Selection
 * is kept in two places. Each ImageItem's isSelected flag lets getView redraw recycled cells
 * correctly, and the selected map holds the current picks for getSelectedPhoto. After each change
 * the optional TextCallback gets the new count; a tap past the limit instead sends an empty
 * message to the handler.
 */
package com.alderen.mobile.android.buga.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alderen.mobile.android.buga.R;
import com.alderen.mobile.android.buga.entity.ImageItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册图片网格：点击选中/取消，最多选limit张
 */
public class ImageGridAdapter extends BaseAdapter {

	public interface TextCallback {
		void onListen(int count);
	}

	private Activity act;
	private List<ImageItem> dataList;
	private Handler mHandler;
	private int limit;
	private TextCallback textcallback;
	// 已选图片：路径 -> 图片
	private Map<String, ImageItem> selected = new LinkedHashMap<String, ImageItem>();

	public ImageGridAdapter(Activity act, List<ImageItem> list, Handler mHandler, int limit) {
		this.act = act;
		this.dataList = list;
		this.mHandler = mHandler;
		this.limit = limit;
	}

	public void setTextCallback(TextCallback listener) {
		textcallback = listener;
	}

	/**
	 * Returns the live map keyed by imagePath. Its LinkedHashMap order is the order in which the
	 * images were picked.
	 */
	public Map<String, ImageItem> getSelectedPhoto() {
		return selected;
	}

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
			convertView = act.getLayoutInflater().inflate(R.layout.image_grid_item_layout, parent, false);
		}
		final ImageItem item = dataList.get(position);
		ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.image_grid_item_iv_photo);
		final View tvSelected = convertView.findViewById(R.id.image_grid_item_tv_selected);
		ImageLoader.getInstance().displayImage("file://" + (item.thumbnailPath != null ? item.thumbnailPath : item.imagePath), ivPhoto);
		tvSelected.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);

		// The listener is set again on every call, so a recycled view always toggles the item now
		// shown at this position.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example with limit 9: when 9 images are selected, tapping a tenth unselected one
				// sends message what 0 and changes nothing. Tapping an already selected image
				// still deselects it.
				if (!item.isSelected && selected.size() >= limit) {
					mHandler.sendEmptyMessage(0);
					return;
				}
				item.isSelected = !item.isSelected;
				if (item.isSelected) {
					selected.put(item.imagePath, item);
				} else {
					selected.remove(item.imagePath);
				}
				tvSelected.setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
				if (textcallback != null) {
					textcallback.onListen(selected.size());
				}
			}
		});
		return convertView;
	}
}
