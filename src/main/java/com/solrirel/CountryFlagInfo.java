package com.solrirel;

import android.graphics.drawable.Drawable;

/** A label with an icon, as ShareMenu shows it in a row. */
public class CountryFlagInfo {
	/**
	 * ShareMenu shows this value as the row's label text.
	 */
	private String countryCode = "";
	/**
	 * When null, ShareMenu shows the row without an icon.
	 */
	private Drawable flag;

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public Drawable getFlag() {
		return flag;
	}

	public void setFlag(Drawable flag) {
		this.flag = flag;
	}
}
