/*
 * Downloads a handle image chosen by two XML attributes and draws it rotated toward the configured
 * direction. The constructors read the attributes, then call loadAd only when CheckNetwork reports
 * a connection. loadAd fetches the bitmap on a worker thread and posts it to the UI thread, where
 * requestLayout and invalidate make onMeasure size the view to the bitmap and onDraw paint it.
 * While offline the view measures as zero.
 */
package com.dalvavel.adsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Handle extends View {
	
	private Bitmap bitmap;
	/**
	 * Kept in 1..7, default 6; together with color it forms the image file name.
	 */
	private int handle_set;
	/**
	 * Kept in 1..6, default 1.
	 */
	private int color;
	private Context context;
	private Animation anim;
	private String handleDirection;	
	
	public Handle(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs,defStyle);
		this.context = context;
		init(attrs);
		CheckNetwork network = new CheckNetwork();
		if (network.isAvaiable(context)) {
			loadAd();
		}
	}

	public Handle(Context context, AttributeSet attrs) {
		
		super(context,attrs);
		this.context = context;
		init(attrs);
		CheckNetwork network = new CheckNetwork();
		if (network.isAvaiable(context)) {
			loadAd();
		}
	}
	
	/**
	 * Needs a non-null attrs, unlike AdDisplay.init; missing or out-of-range numbers take the
	 * defaults.
	 */
	private void init(AttributeSet attrs){
		String namespace = "http://schemas.android.com/apk/res/"+context.getPackageName();
		final int color = attrs.getAttributeIntValue(namespace, "handle_color", 0);
		final int handle_set = attrs.getAttributeIntValue(namespace, "handle_set", 0);
		final String direction = attrs.getAttributeValue(namespace, "handleDirection");
		if(direction!=null)
			this.handleDirection = direction;
		else
			this.handleDirection = "up";
		if(color>=1 && color<=6)
			this.color = color;
		else
			this.color = 1;
		if(handle_set>=1 && handle_set<=7)
			this.handle_set = handle_set;
		else
			this.handle_set = 6;
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint p = new Paint(); 
		Matrix mt = new Matrix();
		// Degrees are clockwise: up 270, left 180, down 90; "right" or any other value draws the
		// image unrotated.
		if(this.handleDirection.equals("up"))
			mt.postRotate(270);
		else if(this.handleDirection.equals("left"))
			mt.postRotate(180);
		else if(this.handleDirection.equals("down"))
			mt.postRotate(90);
		else
			mt.postRotate(0);
		if(bitmap!=null){
			// A rotated copy is made on every draw and placed at the top-left; at 90 or 270 its
			// sides are swapped relative to the measured size.
			Bitmap rotated_bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mt, true);
			canvas.drawBitmap(rotated_bitmap, 0, 0, p);
		}
	}
	/**
	 * Downloads the handle image off the UI thread and shows it once it arrives.
	 */
	private void loadAd() {
		// Created on the constructing thread, so the bitmap is handed back there.
		final Handler handler = new Handler();
		new Thread() {
			public void run() {
				final Bitmap ad = retreiveAd();
				handler.post(new Runnable() {
					public void run() {
						bitmap = ad;
						requestLayout();
						invalidate();
					}
				});
			}
		}.start();
	}
	public Bitmap retreiveAd() {
		try {
			
			Bitmap bitmapToReturn = null;
			// The two numbers are joined with no separator, so handle_set 6 and color 1 give
			// h61.png.
			String url = "http://mob.adnetwork.example/metki/h"+handle_set+color+".png";
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpGet httpget = new HttpGet(url);
		    HttpResponse responseGet=httpclient.execute(httpget);
		    HttpEntity resEntityGet = responseGet.getEntity();  
		    if (resEntityGet != null) {  
		    	InputStream instream = null;
		        try {
		            instream = resEntityGet.getContent();
		            BufferedInputStream bis = new BufferedInputStream(instream);
		            bis.mark(80000);
		            bitmapToReturn = BitmapFactory.decodeStream(bis);
		            bis.close();
		        }finally{
		        	if (instream != null) {
		        		instream.close();
		            }
		        	// The entity is consumed even when decoding fails; any exception returns null
		        	// and leaves the view blank.
		        	resEntityGet.consumeContent();
		        }
		    }
		    return bitmapToReturn;

		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Online with no bitmap yet, the superclass size stands; offline the view collapses to zero
	 * even if a bitmap is already loaded.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		CheckNetwork network = new CheckNetwork();
		if (network.isAvaiable(context)) {
			if(bitmap!=null)
		    	setMeasuredDimension(resolveSize(bitmap.getWidth(), widthMeasureSpec), resolveSize(bitmap.getHeight(), heightMeasureSpec));
		    
		}else{
			setMeasuredDimension(resolveSize(0,widthMeasureSpec), resolveSize(0,heightMeasureSpec));  
		}
	    
		
	}
}
