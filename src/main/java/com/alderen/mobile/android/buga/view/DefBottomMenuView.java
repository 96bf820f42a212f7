/*
 * Bottom bar of four tappable containers, each wrapping a radio button, that keeps at most one
 * button checked and reports taps to an optional callback. Both constructors inflate the layout
 * into this view and then look up the child views before wiring clicks, because init uses the
 * containers that initControls finds. A tap on a container calls press with its position constant
 * and then calls the callback. Callers can also call press directly to show a selection, or pass
 * NO_PRESS to clear it.
 */
package com.alderen.mobile.android.buga.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.alderen.mobile.android.buga.R;

/*
 * 自定义viewgroup
 */
public class DefBottomMenuView extends RelativeLayout {

	private RadioButton rBtnStar, rBtnHome, rBtnMenu, rBtnOptions;

	private RelativeLayout rlStar, rlHome, rlMenu, rlOptions;
	/**
	 * Positions used by press and the callback: 0 to 3 select a button and 4 clears all of them;
	 * press ignores any other value.
	 */
	public static final int NO_PRESS = 4;
	public static final int STAR_BTN = 0;
	public static final int HOME_BTN = 1;
	public static final int MENU_BTN = 2;
	public static final int OPTIONS_BTN = 3;
	private View root;

	private BottomMenuOnClick bottomMenuOnClick;

	public void setBottomMenuOnClick(BottomMenuOnClick bottomMenuOnClick) {
		this.bottomMenuOnClick = bottomMenuOnClick;
	}

	public DefBottomMenuView(Context context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the parent attaches the inflated layout as children of this view, and
		// the returned root is this view itself.
		this.root = inflater.inflate(R.layout.include_home_page_bottom, this);

		initControls();
		init();
	}

	public DefBottomMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.root = inflater.inflate(R.layout.include_home_page_bottom, this);

		initControls();
		init();
	}

	private void initControls() {
		rBtnStar = (RadioButton) root
				.findViewById(R.id.include_home_page_bottom_rb_refresh);
		rBtnMenu = (RadioButton) root
				.findViewById(R.id.include_home_page_bottom_rb_menu);
		rBtnOptions = (RadioButton) root
				.findViewById(R.id.include_home_page_bottom_rb_options);
		rBtnHome = (RadioButton) root
				.findViewById(R.id.include_home_page_bottom_rb_home);

		rlStar = (RelativeLayout) root
				.findViewById(R.id.include_home_page_bottom_rl_refresh);
		rlMenu = (RelativeLayout) root
				.findViewById(R.id.include_home_page_bottom_rl_menu);
		rlOptions = (RelativeLayout) root
				.findViewById(R.id.include_home_page_bottom_rl_options);
		rlHome = (RelativeLayout) root
				.findViewById(R.id.include_home_page_bottom_rl_home);

	}

	private void init() {
		// All four containers share one listener, which tells them apart by view id.
		rlStar.setOnClickListener(btnClickListener);
		rlMenu.setOnClickListener(btnClickListener);
		rlOptions.setOnClickListener(btnClickListener);
		rlHome.setOnClickListener(btnClickListener);
	}

	/**
	 * Setting a new click listener on a returned container replaces the shared one, so press and
	 * the callback no longer run for that container.
	 */
	public RelativeLayout getStarBtn() {
		return rlStar;
	}

	public RelativeLayout getOptionsBtn() {
		return rlOptions;
	}

	public RelativeLayout getHomeBtn() {
		return rlHome;
	}

	public void press(int position) {

		// Each case sets all four checked states, so the result does not depend on what was
		// checked before.
		switch (position) {
		case STAR_BTN:
			rBtnStar.setChecked(true);
			rBtnHome.setChecked(false);
			rBtnMenu.setChecked(false);
			rBtnOptions.setChecked(false);
			break;
		case HOME_BTN:
			rBtnStar.setChecked(false);
			rBtnHome.setChecked(true);
			rBtnMenu.setChecked(false);
			rBtnOptions.setChecked(false);
			break;
		case MENU_BTN:
			rBtnStar.setChecked(false);
			rBtnHome.setChecked(false);
			rBtnMenu.setChecked(true);
			rBtnOptions.setChecked(false);
			break;
		case OPTIONS_BTN:
			rBtnStar.setChecked(false);
			rBtnHome.setChecked(false);
			rBtnMenu.setChecked(false);
			rBtnOptions.setChecked(true);
			break;
		case NO_PRESS:
			rBtnStar.setChecked(false);
			rBtnHome.setChecked(false);
			rBtnMenu.setChecked(false);
			rBtnOptions.setChecked(false);
			break;
		default:
			break;
		}

	}

	private View.OnClickListener btnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			// The refresh container maps to STAR_BTN. The radio state is updated before the
			// callback runs, so the callback sees the new selection.
			case R.id.include_home_page_bottom_rl_refresh:
				press(STAR_BTN);
				// The callback is optional; without one, a tap only changes the checked state.
				if (bottomMenuOnClick != null) {
					bottomMenuOnClick.listener(v, STAR_BTN);
				}
				break;
			case R.id.include_home_page_bottom_rl_home:
				press(HOME_BTN);
				if (bottomMenuOnClick != null) {
					bottomMenuOnClick.listener(v, HOME_BTN);
				}
				break;
			case R.id.include_home_page_bottom_rl_menu:
				press(MENU_BTN);
				if (bottomMenuOnClick != null) {
					bottomMenuOnClick.listener(v, MENU_BTN);
				}
				break;
			case R.id.include_home_page_bottom_rl_options:
				press(OPTIONS_BTN);
				if (bottomMenuOnClick != null) {
					bottomMenuOnClick.listener(v, OPTIONS_BTN);
				}
				break;
			}

		}

	};

	public interface BottomMenuOnClick {
		public void listener(View v, int position);
	}
}
