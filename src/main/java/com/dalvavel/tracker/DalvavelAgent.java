/*
 * Public entry point of the tracker. Page views and events are passed to a ReportContainer, which
 * stores them locally. A Handler then repeatedly builds and sends the stored reports. Nothing is
 * scheduled until resumeAgent is called; after that, each run reposts itself after the interval
 * until stopAgent removes it. The Handler binds to the looper of the thread that constructs the
 * agent, so scheduled runs execute on that thread.
 */
package com.dalvavel.tracker;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class DalvavelAgent {
	private boolean debugMode;
	private int interval;
	private String tag = "DalvavelAgent";
	ReportContainer reportContainer;

    private Handler handler;
    private Runnable runnable;

    /*
     * Creates instance of DalvavelAgent
     * @param mContext - android application context
     * @param appId - application id
     * @param interval - interval between sending reports to dalvavel server, in seconds
     */
	public DalvavelAgent(Context mContext, String appId, int interval) {
		reportContainer = new ReportContainer(mContext, appId);
        setInterval(interval);
        handler = new Handler();
        // Builds and dispatches one report, then reposts itself through sendReportsToServer, which
        // keeps the periodic loop going.
        runnable = new Runnable(){
            public void run() {
                if(debugMode) {
                    Log.i(tag, "Sending reports");
                }
                reportContainer.reportBuilder();
                sendReportsToServer();
            }
        };

	}

    /**
     * Clamps the interval in seconds. A negative value becomes 60 and anything above 600 is
     * capped, so -5 gives 60 and 900 gives 600. Zero is kept, which makes every repost run with no
     * delay.
     */
    private void setInterval(int interval){
        if(interval < 0)
            this.interval = 60;
        else if( interval > 600)
            this.interval = 600;
        else
            this.interval = interval;
    }

    /*
     * Sets debug mode on/off
     * If debugMode is set to TRUE tracker writes debug information to logcat
     */
	public void setDebugMode(boolean debug) {
		// Forwarded to the container, which passes it on to its database helper, so all layers log
		// the same way.
		debugMode = debug;
		reportContainer.setDebugMode(debugMode);
	}

    /*
     * Report pageView
     * @param viewName - pageView name
     */
	public void reportPageView(String viewName) {
		reportContainer.addPageEvent(viewName);
	}

	 /*
     * Report event
     * @param category - event category
     * @param action - event action
     * @param label - event label
     */
	public void reportEvent(String category, String action, String label) {
		reportContainer.addEvent(category, action, label);
	}
	/*
     * Stops Agent
     */
    public void stopAgent(){
        handler.removeCallbacks(runnable);
    }

    /*
     * Resume Agent from it's previous state, will send data after the interval time elapse
     */
    public void resumeAgent(){
        // postDelayed never replaces an earlier post, so calling this while a run is already
        // pending starts a second, parallel chain of runs.
        handler.postDelayed(runnable, interval * 1000);
    }

    private void sendReportsToServer() {
        handler.postDelayed(runnable, interval * 1000);
    }

    /**
     * Builds and dispatches one report immediately and leaves the timer schedule unchanged.
     */
    public void sendReports(){
        if(debugMode){
            Log.i(tag, "Sending initial reports");
        }

        Log.i(tag, "Sending initial reports");
        reportContainer.reportBuilder();
    }

}
