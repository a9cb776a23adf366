// Stand-in for the AdFalcon SDK's icon styles: the one style whose icons are bundled beside IconLoader.
package com.briletix.adfalcon.android.sdk.images;

import java.util.Locale;

public enum IconStyle {
	DEFAULT;

	/**
	 * The lower-case name, as it appears in the icon file names.
	 */
	@Override
	public String toString() {
		return name().toLowerCase(Locale.ROOT);
	}
}
