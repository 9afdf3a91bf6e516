package com.dalvavel.adsdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class Ad extends View {

    private String hash;
    private String click;
    private String hit;
    private String landingRedirect;
    
    private String PORTRAIT_URL;
    private String LANDSCAPE_URL;

    private int DELAY = 0;
    private int SHOW = 0;
    private int REPEAT = 0;
    private int INTERVAL = 600;
    private int LANDING_HTML;
    
    public int currentOrientation;
    
    private boolean isGif = false;
    private boolean sendNumber = false;
    private boolean sendCellId = false;
  
    private boolean debugMode = false;
    
    private Context context;
    private SetAdSize adSize;
    private int height;
    private int width;
    private long mMovieStart;
    private Movie movie;
    private Bitmap bitmap; 
    private static Semaphore available = new Semaphore(1, true);
    
    /**
     * Constructor for Ad widget  <br>
     * @param context
     * @param hash - Ad unit hash id (unique for each Ad Unit) 
     * @param adSize - size of ad to fit in <br>
     * @param sendPhoneNumber - flag, set to true if you want to send phone number
     * @param sendCellId - flag, set to true if you want to send Cell Id info
     * @param debugMode - flag, set to true if you want to enable debugging 
     * */
    public Ad(Context context, String hash, SetAdSize adSize, boolean sendPhoneNumber, boolean sendCellId, boolean debugMode) {
        super(context);
        this.context = context;
        this.adSize=adSize;
        this.sendNumber = sendPhoneNumber;
        this.sendCellId = sendCellId;
        this.hash = hash;
        this.debugMode = debugMode;
        this.width = adSize.getAdWidth();
        this.height = adSize.getAdHeight();

        getAdJson();
    }
  
    
    private void downloadBitmaps() {
        final int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
          // In landscape
            bitmap = downloadLandscape();
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    invalidate(); //redraw onDraw()
                }
            });
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                //In portrait
                bitmap = downloadPortrait();
            else 
                //Square  mode
                bitmap = downloadPortrait();
        }
    }
  
    @Override
    protected void onDraw(Canvas canvas){
      super.onDraw(canvas);
      if (isGif) {
          drawGif(canvas);
      } else {
          drawBitmap(canvas);
      }
    }
    
    public void getAdJson() {
      try {
          available.acquire();
          HttpContext mHttpContext = new BasicHttpContext();
          CookieStore mCookieStore = new BasicCookieStore();
          mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
          String phone = "null";
          int cid = 0;
          String osversion = android.os.Build.VERSION.RELEASE;
          String vendor = android.os.Build.MODEL;
          if(vendor==null) vendor = "unknown";

          if(sendNumber){
          TelephonyManager tMgr =(TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
          phone = tMgr.getLine1Number();
          }

          if(sendCellId){
          TelephonyManager tMgr =(TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
          CellLocation location = tMgr.getCellLocation();
          if(location instanceof GsmCellLocation) cid = ((GsmCellLocation)location).getCid();
          }
          HttpClient client = new DefaultHttpClient(); 
          String jsonUrl = "http://mob.adserver.example/vm/json/"+this.hash+".json?sizex="+String.valueOf(adSize.getAdWidth())+"&sizey="+String.valueOf(adSize.getAdHeight())+"&platform=android&version="+osversion+"&phone="+URLEncoder.encode(String.valueOf(phone), "UTF-8")+"&bts="+String.valueOf(cid)+"&vendor="+vendor;
          jsonUrl = jsonUrl.replace(" ", "%20");
          if(debugMode){
                  Log.i("Dalvavel", jsonUrl );
          }
          HttpGet get = new HttpGet(jsonUrl);
          get.addHeader("X-MMP-Params", "fs=" + adSize.getAdWidth() + "x" + adSize.getAdHeight());
          
          if(debugMode){
                 Log.i("Dalvavel", "Sending cookie");
          }
          get.addHeader("Cookie", getCookie());
          HttpResponse responseGet = client.execute(get , mHttpContext); 
          if(responseGet.containsHeader("Set-Cookie")){
                  String[] cookieSplit = responseGet.getHeaders("Set-Cookie")[0].getValue().split(";");
                  if(debugMode){
                          Log.i("Dalvavel", "Received cookie");
                  }
                  saveCookie(cookieSplit[0]);
          }      
          HttpEntity resEntityGet = responseGet.getEntity();
          if (resEntityGet != null) {  
              try {
                  InputStream is = resEntityGet.getContent();
                  if (is != null) {
                      String jsonTxt = readString(is);
                      is.close();
                      if(debugMode){
                              Log.i("Dalvavel", jsonTxt);
                      }
                      JSONObject jAd = new JSONObject(jsonTxt);
                      JSONObject jBanners = jAd.getJSONObject("banners");
                      String jPortrait = jBanners.getString("portrait");
                      String jLandscape = jBanners.getString("landscape");
                      String jClick = jAd.getString("click");
                      String jHit = jAd.getString("hit");
                      String jLanding = jAd.getString("landing");
                      String jLanding_html = jAd.getString("landing_html");
                      String jDelay = jAd.getString("delay");
                      String jShow = jAd.getString("show");
                      String jRepeat = jAd.getString("repeat");
                      String jInterval = jAd.getString("interval");
                      setPortraitURL(jPortrait);
                      setLandscapeURL(jLandscape);
                      setClick(jClick);
                      setHit(jHit);
                      setLandingUrl(jLanding);
                      setLanding_html(Integer.valueOf(jLanding_html));
                      setDelay(Integer.valueOf(jDelay));
                      setShow(Integer.valueOf(jShow));
                      setRepeat(Integer.valueOf(jRepeat));
                      setInterval(Integer.valueOf(jInterval));
                  }
              } catch (Exception ex) {
                  ex.printStackTrace();
              }
          }
          client.getConnectionManager().shutdown();
      } catch (Exception ex) {
          ex.printStackTrace();
      } finally {
          available.release();
      }
      downloadBitmaps();
    }

     
    private void saveCookie(String cookie){
        SharedPreferences dalvavelCookie = context.getSharedPreferences("dalvavelCookie", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = dalvavelCookie.edit();
        editor.clear();
        editor.putString("cookie", cookie);
        editor.commit();
    }
    
    private String getCookie(){
        SharedPreferences dalvavelCookie = context.getSharedPreferences("dalvavelCookie", Context.MODE_PRIVATE); 
        return dalvavelCookie.getString("cookie", "");
    }
    
    private Bitmap downloadPortrait(){
    	
        InputStream inputStream = null;
        Bitmap downloadedBitmap = null;
        try{
            if(PORTRAIT_URL!=null){
            HttpClient client = new DefaultHttpClient(); 
            HttpGet get = new HttpGet(PORTRAIT_URL);
            HttpResponse responseGet = client.execute(get); 
            HttpEntity resEntityGet = responseGet.getEntity();
	        if (resEntityGet != null) {  
	            try {
	                inputStream = resEntityGet.getContent();
	                BufferedInputStream bis = new BufferedInputStream(inputStream);
	                bis.mark(160 * 1000); 
	                downloadedBitmap = BitmapFactory.decodeStream(bis);
	                bis.close();
	                } finally {
	                if(inputStream != null) {
	                    inputStream.close();   
	                    }
	                    if(debugMode){
	                            Log.i("Dalvavel ", "Image portrait download finished " );
	                    }
	                    resEntityGet.consumeContent();
	                }
	            }
	            client.getConnectionManager().shutdown();
            }
        }catch (Exception e) {
            e.printStackTrace();
            return null;
            }
        return downloadedBitmap;
    }
    
    private Bitmap downloadLandscape(){
        InputStream inputStream = null;
        Bitmap downloadedBitmap = null;
        try{
            if(LANDSCAPE_URL!=null){
            HttpClient client = new DefaultHttpClient(); 
            HttpGet get = new HttpGet(LANDSCAPE_URL);
            HttpResponse responseGet = client.execute(get);
            
            HttpEntity resEntityGet = responseGet.getEntity();
            if (resEntityGet != null){
            try {
                inputStream = resEntityGet.getContent();
                BufferedInputStream bis = new BufferedInputStream(inputStream);
                bis.mark(160 * 1000); 
                downloadedBitmap = BitmapFactory.decodeStream(bis);
                bis.close();
                } finally {
                if(inputStream != null){
                    inputStream.close();   
                }
                    if(debugMode){
                            Log.i("Dalvavel ", "Image landscape download finished " );
                    }
                    resEntityGet.consumeContent();
                    }
                }
                client.getConnectionManager().shutdown();
            }
        }catch (Exception e) {
            e.printStackTrace();
            return null;
            }
        return downloadedBitmap;
    }
        
    private void drawBitmap(Canvas canvas){
      Paint p = new Paint();
      
      
      if(bitmap !=null){
      canvas.drawBitmap(bitmap, 0, 0, p);
      }
      
    }
  
    private void drawGif(Canvas canvas){
      long now = SystemClock.uptimeMillis();   
      if (mMovieStart == 0){
          mMovieStart = now; 
      }
      
      if(movie!=null){
      int dur;
                           
          dur = Math.max(movie.duration(), 1);
          if (dur == 0){
              dur = 1000; 
          }
          int relTime = (int)((now - mMovieStart) % dur); 
          movie.setTime(relTime);                         
                                                           
          movie.draw(canvas, 0, 0);                       
          invalidate();                                   
      }
    }
  
    private void measureGif(int widthMeasureSpec, int heightMeasureSpec) {
      if(movie!=null){
      setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec),
          resolveSize(movie.height(), heightMeasureSpec)); 
      }
    }
    
    private void measureBitmap(int widthMeasureSpec, int heightMeasureSpec) {
        if(bitmap!=null){
        setMeasuredDimension(resolveSize(bitmap.getWidth(), widthMeasureSpec),
        resolveSize(bitmap.getHeight(), heightMeasureSpec));
        if(debugMode){
                Log.i("Dalvavel", "Measured width: " + bitmap.getWidth() + " height:" + bitmap.getHeight());
        }
        }
      }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){   
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (isGif) {
            measureGif(widthMeasureSpec, heightMeasureSpec);
        } else {
            measureBitmap(widthMeasureSpec, heightMeasureSpec);
        }
    }
  
    public static String readString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream into = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; 0 < (n = inputStream.read(buf));) {
            into.write(buf, 0, n);
        }
        into.close();
        return new String(into.toByteArray(), "UTF-8");
    }

    
    public void setDelay(int delay){
    	 DELAY=delay;
    }
    
    public int getDelay(){
    	return DELAY;
    }
    
    public void setShow(int show){
   	 SHOW=show;
   }
    
    public int getShow(){
   	return SHOW;
   }

    private void setPortraitURL(String ad_url){
		 PORTRAIT_URL = ad_url;
   }
       
    private void setLandscapeURL(String ad_url){
		 LANDSCAPE_URL = ad_url;
   }

	public String getClick() {
		return click;
	}

	private void setClick(String click) {
		this.click = click;
	}

	public String getLandingUrl() {
		return landingRedirect;
	}

	private void setLandingUrl(String landingRedirect) {
		this.landingRedirect = landingRedirect;
	}

	public String getHit() {
		return hit;
	}

	private void setHit(String hit) {
		this.hit = hit;
	}

	public void setRepeat(int repeat) {
		 REPEAT = repeat;
	}  
	  
	public int getRepeat() {
		return REPEAT;
	}

    public void setInterval(int interval){
    	if(interval!=0){
    		 INTERVAL = interval;
    	}
    }

    public int getInterval(){
    	return INTERVAL;
    }
    
    public int getAdHeight(){
    	return height;
    }
    
    public int getAdWidth(){
    	return width;
    }
    
    public int getLanding_html() {
		return LANDING_HTML;
	}

	public void setLanding_html(int landingHtml) {
		 LANDING_HTML = landingHtml;
	}
	    

}
