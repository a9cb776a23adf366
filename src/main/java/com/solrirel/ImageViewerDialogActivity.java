/*
 * Shows one image full-screen in a dialog-style activity. With a non-empty "i_p" extra it shows a
 * loading animation, rewrites the URL's "thumbs" to "original" and downloads the bitmap in an
 * AsyncTask. That task then swaps the animation for the image on the UI thread. Otherwise, with a
 * non-empty "i_p_u" extra, it decodes the current user's Base64 picture from AppState.
 */
package com.solrirel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageViewerDialogActivity extends Activity {
	ImageView imageView;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.image_viewer_dialog);
		// getExtras() must be non-null. The two-argument getString returns "" for a missing key,
		// so a missing or empty "i_p" falls through to the Base64 branch.
		if (!getIntent().getExtras().getString("i_p", "").equalsIgnoreCase("")) {
			imageView = (ImageView) findViewById(R.id.img_full);
			imageView.setBackgroundResource(R.drawable.second_bg_gradient);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setImageResource(R.drawable.loading_start);
			// The cast requires loading_start to be an animation drawable; showBitmap later reads
			// this field to stop it.
			loadingAnimation = (AnimationDrawable) imageView.getDrawable();
			loadingAnimation.start();
			String imageUrl = getIntent().getExtras().getString("i_p", "");
			// replace changes every occurrence, so "/thumbs/a.jpg" becomes "/original/a.jpg".
			imageUrl = imageUrl.replace("thumbs", "original");
			new ImageDownloadTask(imageUrl, imageView).execute();
		} else {
			if (!getIntent().getExtras().getString("i_p_u", "")
					.equalsIgnoreCase("")) {
				loadBase64Image();
			}

		}

		ImageView closeImg = (ImageView) findViewById(R.id.close);
		closeImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private Bitmap bitmap;

	public void loadBase64Image() {
		String pictureBase64 = AppState.currentUser.pictureBase64;

		// pictureBase64 must be non-null. An empty string leaves the view unchanged, and
		// undecodable data gives a null bitmap, which clears the image.
		if (!pictureBase64.equalsIgnoreCase("")) {
			byte[] decodedBytes = Base64.decode(pictureBase64, Base64.DEFAULT);
			bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0,
					decodedBytes.length);
			ImageView imageview = (ImageView) findViewById(R.id.img_full);
			imageview.setImageBitmap(bitmap);
		}
	}

	private AnimationDrawable loadingAnimation;

	public class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap> {
		private String url;
		private ImageView target;

		public ImageDownloadTask(String url, ImageView imageView) {
			this.url = url;
			this.target = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			return downloadBitmap();
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showBitmap(result);
		}

		/**
		 * Returns null when the URL, connection or decoding fails; the connection is disconnected
		 * in every case.
		 */
		protected Bitmap downloadBitmap() {
			Bitmap bitmap = null;
			HttpURLConnection conn = null;
			try {
				URL aURL = new URL(url);
				conn = (HttpURLConnection) aURL.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (conn != null) conn.disconnect();
			}

			return bitmap;
		}

		/**
		 * A null result from a failed download leaves the view empty after the animation stops.
		 * The background and scale type are reset on the activity's imageView field, which is the
		 * same view passed in as target.
		 */
		protected void showBitmap(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			loadingAnimation.stop();
			target.setImageBitmap(bitmap);
			imageView.setBackgroundResource(0);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
	}

}
