/*
 * Runs BitmapFactory.decodeFile on a background thread, then on the main thread sets the bitmap on
 * the ImageView passed to execute and hides the progress bar.
 */
package com.mivoLix.taryfikator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Decodes a picture file off the main thread and shows it in the given ImageView.
 */
public class TRLoadImageTask extends AsyncTask<ImageView, Void, Bitmap> {

	private String filePath;
	private ProgressBar progressBar;
	private ImageView imageView;

	public TRLoadImageTask(Context context, String filePath, ProgressBar progressBar) {
		this.filePath = filePath;
		this.progressBar = progressBar;
	}

	@Override
	protected Bitmap doInBackground(ImageView... params) {
		// The view comes from the execute arguments and is kept for onPostExecute.
		imageView = params[0];
		return BitmapFactory.decodeFile(filePath);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// A file that cannot be decoded gives null; the image then stays as it was, but the
		// progress bar still goes.
		if (result != null) {
			imageView.setImageBitmap(result);
		}
		progressBar.setVisibility(View.GONE);
	}
}
