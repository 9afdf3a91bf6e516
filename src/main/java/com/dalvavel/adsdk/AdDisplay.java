/*
 * Shows one fetched ad inside a RelativeLayout and runs its timed display cycle. Construction
 * resolves size, hash and flags, then calls createAd only when CheckNetwork reports a connection.
 * createAd builds the Ad on a worker thread and posts back to the UI thread, where adType picks
 * the flow: DRAWER fires the hit at once and schedules refreshDrawerAd, and every other type goes
 * through placeAd's cycle of delay, show, hide and interval. Every delayed step is posted on the
 * single handler field, which createAd clears before each new ad and onDetachedFromWindow clears
 * on teardown. Hit and click requests run on their own threads and carry the stored cookie.
 */
package com.dalvavel.adsdk;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.net.URI;
import java.net.URL;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AdDisplay extends RelativeLayout {

	private Context mContext;
	private SetAdSize adSize;
	private String hash;
	
	/**
	 * Holds the latest ad built by createAd; click handling and placeAd's timers read this field
	 * when they run, so they always see the newest ad.
	 */
	private Ad ad;

	/**
	 * Only "translate" differs; "alpha", this default and any unknown value all give the fade.
	 */
	private String animationType = "defaultAnimation";
	/**
	 * Only "DRAWER" changes the flow in createAd; init limits the XML value to BANNER, DRAWER or
	 * SLIDER, but setAdType accepts any string.
	 */
	private String adType = "BANNER";
	private boolean sendNumber = false;
	private boolean sendCellId = false;
	private boolean debugMode = false;
	/**
	 * All show, hide and refresh steps are posted on this one handler, so
	 * removeCallbacksAndMessages(null) cancels the whole cycle at once.
	 */
	private Handler handler = new Handler();

	/**
	 * init runs before the network check, so hash and adSize are set before createAd reads them.
	 */
	public AdDisplay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mContext = context;
		init(attrs);
		CheckNetwork network = new CheckNetwork();
		if (network.isAvaiable(mContext)) {
			createAd();
		}
	}
	/**
	 * init is not called here, so adType stays BANNER and the animation stays the fade unless the
	 * setters change them.
	 */
	public AdDisplay(Context context, String mhash, SetAdSize madSize) {
		super(context);
		mContext = context;
		adSize = madSize;
		hash = mhash;
		CheckNetwork network = new CheckNetwork();
		if (network.isAvaiable(mContext)) {
			createAd();
		}
	}
	
	public AdDisplay(Context context, String mhash, SetAdSize madSize ,boolean debug) {
		super(context);
		mContext = context;
		adSize = madSize;
		hash = mhash;
		debugMode = debug;
		CheckNetwork network = new CheckNetwork();
		if (network.isAvaiable(mContext)) {
			createAd();
		}
	}

	/**
	 * The two flags are only handed on to the Ad constructor; debugMode stays false here.
	 */
	public AdDisplay(Context context, String mhash, SetAdSize madSize, boolean msendNumber, boolean msendCellId ) {
		super(context);
		sendCellId = msendCellId;
		sendNumber = msendNumber;
		mContext = context;
		adSize = madSize;
		hash = mhash;
		CheckNetwork network = new CheckNetwork();
		if (network.isAvaiable(mContext)) {
			createAd();
		}
	}
	public AdDisplay(Context context, String mhash, SetAdSize madSize, boolean msendNumber, boolean msendCellId ,boolean debug) {
		super(context);
		debugMode = debug;
		sendCellId = msendCellId;
		sendNumber = msendNumber;
		mContext = context;
		adSize = madSize;
		hash = mhash;
		CheckNetwork network = new CheckNetwork();
		if (network.isAvaiable(mContext)) {
			createAd();
		}
	}
	
	/**
	 * When offline, nothing is fetched and the current ad and its timers keep running.
	 */
	public void refreshAd(){
		CheckNetwork network = new CheckNetwork();
		if (network.isAvaiable(mContext)) {
			if(debugMode)
				Log.i("AdSdk", "manual refresh started");
			createAd();
		}
	}
	
	private void createAd() {

		// Created on the calling thread and captured by the posted runnable; keeps the ad view
		// centred.
		final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_IN_PARENT, TRUE);
		new Thread(new Runnable() {
			
			public void run() {
				// The Ad is built off the UI thread and receives every setting this view holds.
				final Ad adFromThread = new Ad(mContext, hash, adSize , sendNumber, sendCellId ,debugMode);
				ad = adFromThread;
				
				// The rest runs on the UI thread, because views may only be changed there.
				post(new Runnable() {
					public void run() {
						if (ad != null) {
							// Cancels every pending step of the previous cycle before its view is
							// removed, so old timers cannot hide or refresh the new layout.
							handler.removeCallbacksAndMessages(null);
							removeAllViews();
							// adType is read only when the fetched ad is posted back, so the flow
							// follows whatever value the field holds at that moment.
							if (adType.equals("DRAWER")) {
								
								// In the drawer flow the hit is sent once per fetch, straight away
								// and with no foreground check, unlike placeAd.
								new Thread() {
									public void run() {
										try {
											HttpClient client = new DefaultHttpClient();
								            HttpGet get = new HttpGet();
								            get.addHeader("Cookie", getCookie());
								            if(debugMode)
											Log.i("AdSdk","Sending cookie : "+getCookie());
								            get.setURI(new URI(ad.getHit()));
								            client.execute(get);
								            client.getConnectionManager().shutdown();
								            if(debugMode)
											Log.i("AdSdk","Hit fired up");
										} catch (Exception e1) {
											e1.printStackTrace();
										}
									}
								}.start();
								// A landing_html of 2 shows the landing page itself in an inline
								// WebView in place of the ad view, so no click listener is set.
								if (ad.getLanding_html() == 2) {
									try {
										
			                            WebView mWebView = new WebView(mContext);
			                            AdWebViewClient mAdWebViewClient = new AdWebViewClient();
			                            URL url = new URL(ad.getLandingUrl());
			                            String baseUrl = url.getHost();
			                            mAdWebViewClient.setDomain(baseUrl);
			                            mWebView.setWebViewClient(mAdWebViewClient);
			                            WebSettings webSettings = mWebView.getSettings();
			                            webSettings.setJavaScriptEnabled(true);
			                            mWebView.loadUrl(ad.getLandingUrl());
			                            addView(mWebView);
				                    } catch (Exception ex) {
				                         ex.printStackTrace();
				                    }
									// The first wait is one period, and refreshDrawerAd then waits
									// another. With interval 10, show 5 and delay 2, a period is
									// 17 s, so with repeat 0 createAd runs at 34 s; with repeat -1
									// it never runs.
									handler.postDelayed(new Runnable() {
										
										public void run() {		
								
											refreshDrawerAd(ad,ad.getRepeat());
											
										}
									}, (ad.getInterval()+ad.getShow()+ad.getDelay()) * 1000);
									
								} else {

									addView(adFromThread, params);
									setListener();
									// Same schedule as the inline branch, but here the ad view
									// itself is shown and clickable.
									handler.postDelayed(new Runnable() {
	
										public void run() {
											refreshDrawerAd(ad,ad.getRepeat());
										}
									}, (ad.getInterval()+ad.getShow()+ad.getDelay()) * 1000);
								}
							} else {
								// For non-drawer types, placeAd hides the view at once and drives
								// the timed show cycle.
								addView(adFromThread, params);
								placeAd(ad,ad.getRepeat());
								setListener();
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Passes defStyle 0, so init and the fetch run through the three-argument constructor.
	 */
	public AdDisplay(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * A tap anywhere on the layout sends the click URL on a separate thread and opens the landing
	 * page at the same time, so the request never holds up the UI.
	 */
	private void setListener() {
		
		this.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				new Thread() {
					public void run() {
						try {
							HttpClient client = new DefaultHttpClient();
			                HttpGet get = new HttpGet();
			                get.addHeader("Cookie", getCookie());
			                get.setURI(new URI(ad.getClick()));
			                
			                client.execute(get);
			                client.getConnectionManager().shutdown();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
				
				// A value of 1 opens the page in a dialog with a close button; any other value
				// hands the URL to an ACTION_VIEW activity.
				if(ad.getLanding_html() == 1){
					try {
						
						// Any exception while building the dialog, such as an unparsable landing
						// URL, is caught below, and the tap then opens nothing.
						final Dialog alertDialog = new Dialog(mContext);
						FrameLayout mFrameLayout = new FrameLayout(mContext);
						RelativeLayout mRelativeLayout = new RelativeLayout(mContext);
						
						LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				                LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
						params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
						
						// params2 fills the dialog frame. params pins the 50 by 50 close button to
						// the top right, and because the button is added after the WebView it is
						// drawn on top.
						LayoutParams params2 = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
						Button mButton = new Button(mContext);
						mButton.setBackgroundColor(Color.parseColor("#70000000"));
						mButton.setTextColor(Color.parseColor("#ffffff"));
						mButton.setHeight(50);
						mButton.setWidth(50);
						mButton.setText("X");
						mButton.setOnClickListener(new OnClickListener() {
							
							public void onClick(View v) {
								alertDialog.cancel();
								
							}
						});
						
						WebView mWebView = new WebView(mContext);
						AdWebViewClient mAdWebViewClient = new AdWebViewClient();
						URL url = new URL(ad.getLandingUrl());
						String baseUrl = url.getHost();
						mAdWebViewClient.setDomain(baseUrl);
						mWebView.setWebViewClient(mAdWebViewClient);
						WebSettings webSettings = mWebView.getSettings();
						webSettings.setJavaScriptEnabled(true);
						mWebView.loadUrl(ad.getLandingUrl());
						
						mRelativeLayout.addView(mWebView);
						mRelativeLayout.addView(mButton, params);
						mFrameLayout.addView(mRelativeLayout, params2);
						
						alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						alertDialog.setContentView(mFrameLayout);
						alertDialog.show();
                    } catch (Exception ex) {
                         ex.printStackTrace();
                    }
				}
				else{
				
					String url = ad.getLandingUrl();
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					mContext.startActivity(i);
				}
			}
		});		
	}

	/**
	 * Sizing precedence: fillScreenWidth first, then both custom values nonzero, then a named
	 * adSize. An unknown name gives MEDIUM and a missing one gives LARGE.
	 */
	private void init(AttributeSet attrs) {
		if (attrs != null) {
			String namespace = "http://schemas.android.com/apk/res/"
					+ mContext.getPackageName();
			final String hash = attrs.getAttributeValue(namespace, "hash");
			final String adType = attrs.getAttributeValue(namespace, "adType");
			final String animationType = attrs.getAttributeValue(namespace,
					"animationType");
			final String adSize_param = attrs.getAttributeValue(namespace,
					"adSize");
			int customAdWidth = attrs.getAttributeIntValue(namespace, "customAdPortraitWidth", 0);	
			int customAdHeight = attrs.getAttributeIntValue(namespace, "customAdLandscapeWidth", 0);
			boolean fillScreenWidth = attrs.getAttributeBooleanValue(namespace, "fillScreenWidth", false);
			
			if(fillScreenWidth){
					
				// Uses the full display size; in landscape the two numbers are swapped, so a 1280
				// by 720 report becomes SetAdSize(720,1280).
				Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				int width = display.getWidth();
				int height = display.getHeight();
				adSize = new SetAdSize(width,height);
				if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) 				
					adSize = new SetAdSize(height,width);			
			
			}else if(customAdWidth != 0&& customAdHeight != 0){
					
					
					// Reached only when both custom values are nonzero; if either is 0, the named
					// size decides.
					adSize = new SetAdSize(customAdWidth,customAdHeight);
			}
			else if (adSize_param != null) {
				if (adSize_param.equals("XX_LARGE"))
					adSize = SetAdSize.XX_LARGE;
				else if (adSize_param.equals("X_LARGE"))
					adSize = SetAdSize.X_LARGE;
				else if (adSize_param.equals("LARGE"))
					adSize = SetAdSize.LARGE;
				else if (adSize_param.equals("LARGE_HIGH"))
					adSize = SetAdSize.LARGE_HIGH;
				else if (adSize_param.equals("MEDIUM"))
					adSize = SetAdSize.MEDIUM;
				else if (adSize_param.equals("MEDIUM_HIGH"))
					adSize = SetAdSize.MEDIUM_HIGH;
				else if (adSize_param.equals("SMALL"))
					adSize = SetAdSize.SMALL;
				else if (adSize_param.equals("SMALL_HIGH"))
					adSize = SetAdSize.SMALL_HIGH;
				else if (adSize_param.equals("HANDLE"))
					adSize = SetAdSize.HANDLE;
				else if (adSize_param.equals("TOWER"))
					adSize = SetAdSize.TOWER;
				else if (adSize_param.equals("TOWER_LARGE"))
					adSize = SetAdSize.TOWER_LARGE;
				else if (adSize_param.equals("XX_LARGE_HIGH"))
					adSize = SetAdSize.XX_LARGE_HIGH;
				else
					adSize = SetAdSize.MEDIUM;
			} else {
				adSize = SetAdSize.LARGE;
			}
			debugMode = attrs.getAttributeBooleanValue(namespace, "debugMode", false);
			sendNumber = attrs.getAttributeBooleanValue(namespace, "sendNumber", false);
			sendCellId = attrs.getAttributeBooleanValue(namespace, "sendCellId", false);
			// Missing attributes keep the field defaults for animationType and hash, while adType
			// falls back to BANNER.
			if (animationType != null)
				this.animationType = animationType;
			if (hash != null)
				this.hash = hash;
			if (adType != null)
				if (adType.equals("BANNER") || adType.equals("DRAWER")
						|| adType.equals("SLIDER"))
					this.adType = adType;
				else
					this.adType = "BANNER";
			else
				this.adType = "BANNER";

		}
	}

	/**
	 * Fades from 0 to 1, or for "translate" slides up from two view heights below. Both last 3000
	 * ms, which the hide timing in placeAd relies on.
	 */
	private void setStartAnimation(View v) {
		Animation anim;
		if (animationType.equals("defaultAnimation")|| animationType.equals("alpha")) {
			anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(3000);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			v.startAnimation(anim);
		} else if (animationType.equals("translate")) {
			anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 2.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			anim.setDuration(3000);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			v.startAnimation(anim);
		}else {
			anim = new AlphaAnimation(0.0f, 1.0f);
			anim.setDuration(3000);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			v.startAnimation(anim);
		}
	}

	private void setHideAnimation(View v) {
		Animation anim;
		if (animationType.equals("defaultAnimation") || animationType.equals("alpha")) {
			anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(3000);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			v.startAnimation(anim);
		} else if (animationType.equals("translate")) {
			// The offset is in absolute pixels, twice the current height, matching the relative
			// start offset of the show animation.
			anim = new TranslateAnimation(0.0f, 0.0f, 0.0f, v.getHeight() * 2);
			anim.setDuration(3000);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			v.startAnimation(anim);
		}else {
			anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(3000);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			v.startAnimation(anim);
		}
	}
	
/**
 * Takes effect the next time an animation starts; unknown values fall back to the fade.
 */
public void setAnimationType(String animationType) {
	this.animationType = animationType;
}
/**
 * No validation here, unlike init; any value other than "DRAWER" takes the placeAd path.
 */
public void setAdType(String adType) {
	this.adType = adType;
}
	/**
	 * Read from the private preferences on every call, so a changed cookie applies to the next hit
	 * or click.
	 */
	private String getCookie(){
		SharedPreferences mSharedPreferences = mContext.getSharedPreferences("dalvavelCookie",
                 Context.MODE_PRIVATE);
		return mSharedPreferences.getString("cookie", "");
	}
	/**
	 * Counts down one period per call and refetches when the count reaches 0. For example, repeat
	 * 2 reaches createAd three periods after this call; with -1 nothing is posted, so the ad is
	 * never refreshed.
	 */
	private void refreshDrawerAd(final Ad ad,final int nrOfRepeats){
		
		handler.postDelayed(new Runnable() {
			public void run() {
				
				if(nrOfRepeats!=-1){
					if(nrOfRepeats>0)
						refreshDrawerAd(ad,nrOfRepeats-1);
					else
						createAd();
				}
				
			}
		}, (ad.getInterval()+ad.getShow()+ad.getDelay()) * 1000);
	}
	@Override
	protected void onDetachedFromWindow() {
		// Stops pending show, hide and refresh steps; hit and click threads that are already
		// running are not affected.
		handler.removeCallbacksAndMessages(null);
		super.onDetachedFromWindow();
	}
	/**
	 * Returns true only if a process named exactly as the package has IMPORTANCE_FOREGROUND; a
	 * null process list counts as background.
	 */
	private boolean isAppOnForeground(Context context) {
	    boolean isInForeground = false;
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	    if (appProcesses == null)
	        return isInForeground;
	    final String packageName = context.getPackageName();
	    for(RunningAppProcessInfo appProcess : appProcesses) {
	        if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName))
	        	isInForeground = true;
	    }
	    return isInForeground;
	}
	/**
	 * One cycle per call: hidden for delay seconds, then the hit and, if show is nonzero, the view
	 * appears; it hides after show seconds, and the next step follows interval seconds later.
	 * Delay 2, show 5 and interval 10 show the view at 2 s, hide it at 7 s, make it gone near 10 s
	 * and restart at 17 s.
	 */
	private void placeAd(final View view ,final int repeat){
		
		view.setVisibility(View.GONE);
		handler.postDelayed(new Runnable() {
			public void run() {
				
				// With show 0 the view stays gone and the hide animation is skipped, but the hit
				// is still sent.
				if(ad.getShow()!=0){
					new Thread() {
						public void run() {
							try {
								// No hit is sent while the app is in the background, so cycles
								// that run while it is hidden count nothing.
								boolean isInForeground = isAppOnForeground(mContext);
								if(isInForeground){
									HttpClient client = new DefaultHttpClient();
									HttpGet get = new HttpGet();
									get.addHeader("Cookie", getCookie());
									if(debugMode)
									Log.i("AdSdk","Sending cookie : "+getCookie());
									get.setURI(new URI(ad.getHit()));
									client.execute(get);
									client.getConnectionManager().shutdown();
									if(debugMode)
									Log.i("AdSdk","Hit fired up");
								}
								else{
									if(debugMode)
									Log.i("AdSdk","View in background");
								}
							
							
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
					view.setVisibility(View.VISIBLE);
					setStartAnimation(view);
				}
				else{
					new Thread() {
						public void run() {
							try {
								boolean isInForeground = isAppOnForeground(mContext);
								if(isInForeground){
									HttpClient client = new DefaultHttpClient();
									HttpGet get = new HttpGet();
									get.addHeader("Cookie", getCookie());
									if(debugMode)
									Log.i("AdSdk","Sending cookie : "+getCookie());
									get.setURI(new URI(ad.getHit()));
									client.execute(get);
									client.getConnectionManager().shutdown();
									if(debugMode)
									Log.i("AdSdk","Hit fired up");
								}
								else{
									if(debugMode)
									Log.i("AdSdk","View in background");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.start();
				}
				
				handler.postDelayed(new Runnable() {
					public void run() {	
						if(ad.getShow()!=0){
							setHideAnimation(view);
						}
						// Sets GONE just before the 3000 ms hide animation ends; this also runs
						// when show is 0, on a view that is already gone.
						handler.postDelayed(new Runnable() {
							public void run() {	
								view.setVisibility(View.GONE);
							}
						}, 2990);
						// Otherwise repeat counts the remaining cycles; at 0, createAd fetches a
						// fresh ad and clears this handler.
						handler.postDelayed(new Runnable() {
							public void run() {	
								
								// a repeat count of -1 keeps showing the same ad forever
								if(repeat==-1){
									placeAd(view,repeat);
								}else 
								if(repeat>0){
									placeAd(view,repeat-1);
								}else{
									createAd();
								}
								
							}
						}, ad.getInterval()*1000);
					}
				}, (ad.getShow() *1000));
			}
		}, ad.getDelay()*1000);
	}
}
