/*
 * Downloads one image over HTTP on a background thread and decodes it into a Bitmap. The caller
 * passes the URL as the first argument to execute. doInBackground returns null on any failure. On
 * completion, onPostExecute stores the result in this task's own field.
 */
package com.dalvavel.adsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

//To load asynchronous ads images

/**
 * Asynchronous task to load an image
 */
public class HandleTask extends AsyncTask<String, Void, Bitmap>{
	private Bitmap bitmap;
	public HandleTask (Bitmap bitmap){
		this.bitmap = bitmap;
	}
	@Override
	protected Bitmap doInBackground(String... url) {
        try {
        	Bitmap bitmap = null;
        	final DefaultHttpClient client = new DefaultHttpClient();
        	final HttpGet getRequest = new HttpGet(url[0]);

        	final HttpResponse response = client.execute(getRequest);

        	final HttpEntity entity = response.getEntity();
        	if (entity != null) {
        		InputStream inputStream = null;
        		try {
        			inputStream = entity.getContent();

        			final BufferedInputStream bis = new BufferedInputStream(inputStream);
        			bis.mark(80000);
        			bitmap = BitmapFactory.decodeStream(bis);
        			bis.close();
        		}
        		finally {
        			// This runs even when decoding throws. It closes the raw stream and consumes
        			// the entity so the HTTP connection is released.
        			if (inputStream != null) {
        				inputStream.close();
        			}
        			entity.consumeContent();
        		}
        	}
        	return bitmap;
        }
        catch(Exception e){
       	 e.printStackTrace();
        }
        return null;

    }
    protected void onPostExecute(Bitmap result){
   	 super.onPostExecute(result);        
   	 // Only this task's field is reassigned. The Bitmap reference handed to the constructor is
   	 // left as it was.
   	 this.bitmap = result;
    }


}
