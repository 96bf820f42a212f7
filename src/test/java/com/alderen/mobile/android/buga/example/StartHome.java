package com.alderen.mobile.android.buga.example;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alderen.mobile.android.buga.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start example: HomeActivity started as the host starts it; prints the address it loads and
 * the views on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHome {

	@Test
	public void start() {
		HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		View content = activity.findViewById(android.R.id.content);
		ViewGroup root = (ViewGroup) ((ViewGroup) content).getChildAt(0);
		System.out.println("address loaded: " + shadowOf((android.webkit.WebView) root.getChildAt(0)).getLastLoadedUrl());
		print(root, "");
	}

	private static void print(View view, String indent) {
		String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
