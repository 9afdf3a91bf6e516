/*
 * Shows a picture named in the intent's data URI. The part of the decoded URI after "/Pictures/"
 * becomes the file name under external storage Pictures. That name is shown as text, and
 * TRLoadImageTask loads the file into the image view while the progress bar is shown.
 */
package com.mivoLix.taryfikator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class TRRadarPicture extends Activity{
	
	@Override
	public void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.radar_picture);
		
		ImageView imageView = (ImageView)findViewById(R.id.photo);
		
		Intent intent = getIntent();
		Uri uri = intent.getData();
		
		if (uri != null) {
			
			 String slashRegex = "\\/Pictures\\/";
			 // names[1] is the text between the first "/Pictures/" and the next one, or to the end
			 // of the string.
			 String[] names = Uri.decode(uri.toString()).split(slashRegex);
			 String filePath = Environment.getExternalStorageDirectory() + "/Pictures/" + names[1];

			 TextView name = (TextView)findViewById(R.id.tr_name);
			 name.setText(names[1]);
			 
			 ProgressBar progressBar = (ProgressBar)findViewById(R.id.tr_progress);
			 
			 // The image view carries its URI in its tag when it is passed to the load task.
			 imageView.setTag(uri);
			 TRLoadImageTask loadImage = new TRLoadImageTask(this, filePath, progressBar);
			 
			 loadImage.execute(imageView);		
		}
	}
}
