/*
 * Pop-up menu dialog that shows four icon-and-label items in a three-column grid. onCreate builds
 * the item maps, binds them to the grid through a SimpleAdapter, and then sizes and positions the
 * dimmed window. Only the fourth item does anything, and it closes the dialog.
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.alderen.mobile.android.buga.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 首页=》导航=》菜单
 */
public class MenuDialog extends Dialog {

	private View contentView;

	private GridView gridView;

	public MenuDialog(Context context, int theme) {
		super(context, theme);
	}

	public MenuDialog(Context context) {
		super(context);
	}

	public void show() {
		super.show();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		contentView = LayoutInflater.from(getContext()).inflate(
				R.layout.startlight_home_page_menu_dialog_layout, null);
		setContentView(contentView);
		gridView = (GridView) contentView
				.findViewById(R.id.startlight_home_page_menu_dialog_gridview);
		// With three columns, the four items fill one full row and put the fourth item alone on
		// the second row.
		gridView.setNumColumns(3);
		gridView.setGravity(Gravity.CENTER);

		gridView.setVerticalSpacing(10);
		gridView.setHorizontalSpacing(10);

		// 获取数据源
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> mapl1 = new HashMap<String, Object>();
		mapl1.put("itemIcon", R.drawable.about);
		mapl1.put("itemName", "关于");
		list.add(mapl1);

		HashMap<String, Object> mapl2 = new HashMap<String, Object>();
		mapl2.put("itemIcon", R.drawable.bizhi);
		mapl2.put("itemName", "壁纸");
		list.add(mapl2);

		HashMap<String, Object> mapl3 = new HashMap<String, Object>();
		mapl3.put("itemIcon", R.drawable.help);
		mapl3.put("itemName", "帮助");
		list.add(mapl3);

		HashMap<String, Object> mapl4 = new HashMap<String, Object>();
		mapl4.put("itemIcon", R.drawable.menu_return);
		mapl4.put("itemName", "返回");
		list.add(mapl4);

		// The key array and the id array are matched by index: "itemIcon" fills ImageView01 with
		// the drawable id, and "itemName" fills TextView01 with the label.
		SimpleAdapter menuAdapter = new SimpleAdapter(
				// 上下文
				getContext(),
				// 数据源
				list,
				// 绘制每个Item的XML文件
				R.layout.startlight_home_page_menu_gridview_item,
				// 动态数组与ImageItem 对应的子项
				new String[] { "itemIcon", "itemName" },
				// ImageItem 的XML文件里面的一ImageView,TextView ID
				new int[] { R.id.ImageView01, R.id.TextView01 });
		// 添加并且显示
		gridView.setAdapter(menuAdapter);
		// 第四项“返回”关闭菜单
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow list order, so 3 is the return item; the other three items have
				// no action here.
				if (position == 3) {
					dismiss();
				}
			}
		});

		Window dialogWindow = this.getWindow();
		// Dims whatever is behind the dialog while it is open.
		dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialogWindow.setWindowAnimations(R.style.homePageMenuAnim);
		dialogWindow
				.setBackgroundDrawableResource(R.drawable.home_page_menu_bg_sharp);

		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值

		dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);

		WindowManager m = dialogWindow.getWindowManager();
		Display d = m.getDefaultDisplay();
		// Width is the display width less 20 px, for example 700 on a 720 px screen, which leaves
		// a 10 px margin on each side under horizontal centring.
		p.width = d.getWidth() - 20;
		// x and y are offsets applied relative to the gravity set above; an x of 0 keeps the
		// dialog centred and y moves it 130 px.
		p.x = 0;// 新位置X坐标
		p.y = 130; // 新位置Y坐标

		dialogWindow.setAttributes(p);
	}
}
