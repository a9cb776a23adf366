package com.solrirel;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup under an anchor view listing the added items, each with its icon and label. A tap on an
 * item closes the popup and reports the item's position, in the order of the addItem calls.
 */
public class ShareMenu {
	public interface ShareMenuListener {
		void onItemSelected(int position);
	}

	private final Activity activity;
	private final ArrayList<CountryFlagInfo> items = new ArrayList<CountryFlagInfo>();
	private final PopupWindow popup;
	private ShareMenuListener listener;

	public ShareMenu(Activity activity) {
		this.activity = activity;
		popup = new PopupWindow(activity);
		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// Focusable together with a background lets a touch outside the popup, or the back key,
		// close it.
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
	}

	public void addItem(CountryFlagInfo item) {
		items.add(item);
	}

	public void setListener(ShareMenuListener listener) {
		this.listener = listener;
	}

	/** 0 shows the popup without animation, any other value with the dialog animation; it applies from the next show. */
	public void setStyle(int style) {
		popup.setAnimationStyle(style == 0 ? 0 : android.R.style.Animation_Dialog);
	}

	public void show(View anchor) {
		float density = activity.getResources().getDisplayMetrics().density;
		// A margin of 12 dp and an icon of 32 dp. For example, a density of 2.0 gives 24 px of
		// padding and 64 px icons.
		int padding = (int) (12 * density);
		int iconSize = (int) (32 * density);
		LinearLayout list = new LinearLayout(activity);
		list.setOrientation(LinearLayout.VERTICAL);
		// Rows are rebuilt on every show, so items added later appear from the next show.
		for (int i = 0; i < items.size(); i++) {
			// A final copy of i that the click listener can capture.
			final int position = i;
			TextView row = new TextView(activity);
			row.setText(items.get(i).getCountryCode());
			row.setTextColor(Color.BLACK);
			row.setTextSize(18);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(padding, padding, padding * 2, padding);
			row.setCompoundDrawablePadding(padding);
			Drawable icon = items.get(i).getFlag();
			if (icon != null) {
				// setCompoundDrawables uses the drawable's bounds as they are. Without this call
				// the icon could have no size.
				icon.setBounds(0, 0, iconSize, iconSize);
				row.setCompoundDrawables(icon, null, null, null);
			}
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup closes before the listener runs, so the listener may open another
					// one.
					popup.dismiss();
					if (listener != null) {
						listener.onItemSelected(position);
					}
				}
			});
			list.addView(row);
		}
		popup.setContentView(list);
		popup.showAsDropDown(anchor);
	}
}
