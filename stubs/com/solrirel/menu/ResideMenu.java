// Stand-in for the ResideMenu side-menu library: a plain overlay of labelled items that opens and closes.
package com.solrirel.menu;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A column of labelled items laid over the activity's content. It starts closed; tapping an item
 * closes it and runs the item's listener, and tapping beside the items closes it too.
 */
public class ResideMenu {
	private final Activity activity;
	private final LinearLayout menuLayout;

	/** Call after setContentView: the menu is added on top of the activity's content view. */
	public ResideMenu(Activity activity) {
		this.activity = activity;
		menuLayout = new LinearLayout(activity);
		menuLayout.setOrientation(LinearLayout.VERTICAL);
		menuLayout.setGravity(Gravity.CENTER_VERTICAL);
		menuLayout.setBackgroundColor(Color.argb(230, 34, 34, 34));
		menuLayout.setClickable(true);
		menuLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMenu();
			}
		});
		menuLayout.setVisibility(View.GONE);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(menuLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void addMenuItem(String label, final View.OnClickListener listener) {
		int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
		TextView item = new TextView(activity);
		item.setText(label);
		item.setTextColor(Color.WHITE);
		item.setTextSize(20);
		item.setPadding(padding * 2, padding, padding, padding);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMenu();
				listener.onClick(v);
			}
		});
		menuLayout.addView(item, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void openMenu() {
		// The menu shows at once here, whereas the ResideMenu library animates the content aside.
		menuLayout.setVisibility(View.VISIBLE);
	}

	public void closeMenu() {
		menuLayout.setVisibility(View.GONE);
	}

	public boolean isOpened() {
		return menuLayout.getVisibility() == View.VISIBLE;
	}
}
