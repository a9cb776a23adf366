/*
 * Loads the SDK's bundled PNG icons from the class path and decodes them into bitmaps. Most
 * loaders build the resource name from an icon kind, the IconStyle text and a size suffix chosen
 * from the screen density, which is read once per IconLoader and then reused. Each loader closes
 * its stream after decoding, and I/O errors reach the caller.
 */
package com.briletix.adfalcon.android.sdk.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.briletix.adfalcon.android.sdk.AdfalconSdk;

import java.io.IOException;
import java.io.InputStream;

public class IconLoader {

	/**
	 * -1 marks that the density has not been read yet; the first context passed to loadDensity
	 * fixes the value for this instance.
	 */
	private float density = -1;

	private float loadDensity(Context context) {
		if(density == -1) {
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			density = displayMetrics.density;
		}
		return density;
	}

	private String getSizeSuffix(Context context) {
		String suffix = "m";
		float density = loadDensity(context);
		// Thresholds are checked from the top: density 3.0 gives xl, 1.5 gives l, 1.0 and 1.25
		// give m, 0.75 gives s.
		if(density >= 2) {
			suffix = "xl";
		} else if(density >= 1.5) {
			suffix = "l";
		} else if(density < 1) {
			suffix = "s";
		}
		return suffix;
	}

	public Drawable toDrawable(Context context, Bitmap icon) {
		// Passing the context's resources lets the drawable take that screen's density for
		// scaling.
		return new BitmapDrawable(context.getResources(), icon);
	}

	public Bitmap loadBackIcon(IconStyle style ,Context context)
			throws IOException {
		InputStream i = null;
		try {
			// With style text X and density 2.0 this opens back_icon_X_xl.png in the images
			// package; decodeStream gives null if the bytes are not a valid image.
			i = AdfalconSdk.class.getClassLoader().getResource("com/briletix/adfalcon/android/sdk/images/back_icon_" + style.toString() + "_" + getSizeSuffix(context) + ".png")
					.openStream();
			return BitmapFactory.decodeStream(i);
		} finally {
			// Closing here runs whether decoding succeeds or throws; an IOException from close
			// reaches the caller.
			if (i != null) {
				i.close();
			}
		}
	}

	public Bitmap loadForwardIcon(IconStyle style ,Context context)
			throws IOException {
		InputStream i = null;
		try {
			i = AdfalconSdk.class.getClassLoader().getResource("com/briletix/adfalcon/android/sdk/images/forward_icon_" + style.toString() + "_" + getSizeSuffix(context) + ".png")
					.openStream();
			return BitmapFactory.decodeStream(i);
		} finally {
			if (i != null) {
				i.close();
			}
		}
	}

	public Bitmap loadRefreshIcon(IconStyle style ,Context context)
			throws IOException {
		InputStream i = null;
		try {
			i = AdfalconSdk.class.getClassLoader()
					.getResource("com/briletix/adfalcon/android/sdk/images/refresh_icon_" + style.toString() + "_" + getSizeSuffix(context) + ".png").openStream();
			return BitmapFactory.decodeStream(i);
		} finally {
			if (i != null) {
				i.close();
			}
		}
	}

	public Bitmap loadStopIcon(IconStyle style ,Context context)
			throws IOException {
		InputStream i = null;
		try {
			i = AdfalconSdk.class.getClassLoader()
					.getResource("com/briletix/adfalcon/android/sdk/images/stop_icon_" + style.toString() + "_" + getSizeSuffix(context) + ".png").openStream();
			return BitmapFactory.decodeStream(i);
		} finally {
			if (i != null) {
				i.close();
			}
		}
	}

	public Bitmap loadBrowserIcon(IconStyle style ,Context context)
			throws IOException {
		InputStream i = null;
		try {
			i = AdfalconSdk.class.getClassLoader()
					.getResource("com/briletix/adfalcon/android/sdk/images/browser_icon_" + style.toString() + "_" + getSizeSuffix(context) + ".png").openStream();
			return BitmapFactory.decodeStream(i);
		} finally {
			if (i != null) {
				i.close();
			}
		}
	}

	public Bitmap loadCloseIcon(IconStyle style ,Context context)
			throws IOException {
		InputStream i = null;
		try {
			i = AdfalconSdk.class.getClassLoader().getResource("com/briletix/adfalcon/android/sdk/images/close_icon_" + style.toString() + "_" + getSizeSuffix(context) + ".png")
					.openStream();
			return BitmapFactory.decodeStream(i);
		} finally {
			if (i != null) {
				i.close();
			}
		}
	}

	public Bitmap loadInterstitialCloseIcon(Context context) throws IOException {
		InputStream i = null;
		try {

			// Uses one fixed file whatever the density, so the context does not change the result.
			i = AdfalconSdk.class.getClassLoader()
					.getResource("com/briletix/adfalcon/android/sdk/images/close_icon_interstitial_l.png").openStream();
			return BitmapFactory.decodeStream(i);
		} finally {
			if (i != null) {
				i.close();
			}
		}
	}

	public Bitmap loadAudioBackground(Context context) throws IOException {
		InputStream i = null;
		try {

			i = AdfalconSdk.class.getClassLoader()
					.getResource("com/briletix/adfalcon/android/sdk/images/audio_bg_m.png").openStream();
			return BitmapFactory.decodeStream(i);
		} finally {
			if (i != null) {
				i.close();
			}
		}
	}

}
