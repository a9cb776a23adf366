/*
 * Downloads images over HTTP or HTTPS, reusing ImageCache entries, and shows them in an ImageView.
 * loadImage runs downloadBitmap on a new thread, then posts the bitmap to the activity's UI
 * thread, while the worker keeps a looper running until that posted runnable has set the image.
 */
package com.briletix.adfalcon.android.sdk.images;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.ImageView;

import com.briletix.adfalcon.android.sdk.cache.ImageCache;
import com.briletix.adfalcon.android.sdk.util.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class BitmapLoader {
	static BitmapLoader instance;

	/**
	 * Creates the shared instance on the first call and returns that same instance on each later
	 * call.
	 */
	public static BitmapLoader getInstance() {
		if(instance == null) {
			instance = new BitmapLoader();
		}
		return instance;
	}

	private BitmapLoader() {
	}

	public void loadImage(final String url, final ImageView imageView) {
		Thread thread = new Thread(new Runnable() {

			@Override
			@SuppressLint("NewApi")
			public void run() {
				try {
					Bitmap bitmap = null;
					// Locks on the passed String object, so loads given the same String instance
					// download one at a time and a later one can find the bitmap already cached.
					synchronized (url) {
						bitmap = downloadBitmap(url);
					}

					// A null bitmap means the download or decode failed, so nothing is posted and
					// the thread ends.
					if(bitmap != null) {

						Looper.prepare();
						// The UI runnable quits this looper once it has run, so the thread ends.
						final Looper looper = Looper.myLooper();

						final Bitmap downloaded = bitmap;
						// The view's context must be an Activity; any other context makes this
						// cast throw, which the outer catch logs.
						Activity activity = (Activity) imageView.getContext();

						if(activity != null) {

							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if(activity != null) {
											imageView.setImageBitmap(downloaded);
										}
									} catch (Exception e) {
										Logger.logException(e);
									}
									looper.quit();
								}

							});
						}

						Looper.loop();

					}
				} catch (Exception e) {
					Logger.logException(e);
				}
			}
		});
		thread.start();
	}

	public Bitmap downloadBitmap(String url) {
		InputStream in = null;
		HttpURLConnection urlConnection = null;
		Bitmap bitmap = null;
		try {
			try {
				// A cached Bitmap for this URL is returned at once with no connection opened; a
				// lookup error is only logged and the download goes ahead.
				Object cached = ImageCache.getInstance().get(url);
				if(cached != null && cached instanceof Bitmap) {
					return (Bitmap) cached;
				}
			} catch (Exception e) {
				Logger.logException(e);
			}
			final URL parsedUrl = new URL(url);
			// Any protocol whose name contains https gets an HttpsURLConnection; both branches use
			// 30-second timeouts and follow redirects.
			if(parsedUrl.getProtocol().contains("https")) {
				// the HTTPS connection is not kept, so it is not disconnected afterwards
				final HttpsURLConnection httpsURLConnection = (HttpsURLConnection) parsedUrl.openConnection();
				httpsURLConnection.setConnectTimeout(30000);
				httpsURLConnection.setReadTimeout(30000);
				httpsURLConnection.setInstanceFollowRedirects(true);
				in = httpsURLConnection.getInputStream();
			} else {
				urlConnection = (HttpURLConnection) parsedUrl.openConnection();
				urlConnection.setConnectTimeout(30000);
				urlConnection.setReadTimeout(30000);
				urlConnection.setInstanceFollowRedirects(true);
				in = urlConnection.getInputStream();
			}
			// decodeStream gives null for bytes that are not an image, and that null is still
			// handed to the cache.
			bitmap = BitmapFactory.decodeStream(in);
			try {
				ImageCache.getInstance().put(url, bitmap);
			} catch (Exception e) {
				Logger.logException(e);
			}
		} catch (Exception e) {
			Logger.logException(e);
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (Exception e) {

				}
			}
			if(urlConnection != null) {
				try {
					urlConnection.disconnect();
				} catch (Exception e) {

				}
			}
		}

		return bitmap;
	}
}
