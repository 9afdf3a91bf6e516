/*
 * Reports whether the device has an active network that is connected, asking ConnectivityManager
 * afresh on every call.
 */
package com.dalvavel.adsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckNetwork {

	/**
	 * True while a network is connected.
	 */
	public boolean isAvaiable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network the manager gives null, which reads as unavailable.
		return info != null && info.isConnected();
	}
}
