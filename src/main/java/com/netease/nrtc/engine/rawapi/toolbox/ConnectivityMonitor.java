/*
 * Watches Android connectivity broadcasts and tells a Callback when the active network drops,
 * returns or changes type. startup snapshots the current state and registers the receiver, and
 * shutdown unregisters it. On each broadcast the receiver compares the new state with the stored
 * connected flag and network type, and then overwrites both.
 */
package com.netease.nrtc.engine.rawapi.toolbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityMonitor {

	public interface Callback {
		void onNetworkDisconnect(int oldNetType);
		void onNetworkReconnect(int newType, int oldType);
	}

	private Context context;
	private Callback callback;
	private boolean isConnected;
	/**
	 * Holds -1 when no network was connected at startup. Otherwise it holds the last connected
	 * type.
	 */
	private int netType;
	/**
	 * Guards registration so that repeated startup calls, or repeated shutdown calls, after the
	 * first do nothing.
	 */
	private boolean isRunning = false;

	public ConnectivityMonitor(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void startup() {
		if (!isRunning) {
			//get current net connected info
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			// Taken before registering, so a later broadcast that reports the same connected type
			// raises no callback.
			isConnected = info == null ? false : info.isConnected();
			netType = isConnected ? info.getType() : -1;
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(receiver, filter);
		}
		isRunning = true;
	}

	public void shutdown() {
		if (isRunning) {
			context.unregisterReceiver(receiver);
		}
		isRunning = false;
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean connected;
				NetworkInfo info = connectMgr.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					connected = true;
					int type = info.getType();
					// If the type is the same, reconnect is reported only after a disconnect,
					// which means steady repeats are ignored. If the type differs (for example -1
					// to 1, or 1 to 0), reconnect is always reported, with the old type as the
					// second argument.
					if (netType == type) {
						if (callback != null && !isConnected) { //only if previously disconnected
							callback.onNetworkReconnect(type, netType);
						}
					} else {
						if (callback != null) {
							callback.onNetworkReconnect(type, netType);
						}
					}
					netType = type;
				} else {
					// Disconnect is reported on every such broadcast, even when already
					// disconnected. netType keeps the last connected type, so coming back on that
					// type takes the same-type branch and is reported.
					connected = false;
					if (callback != null) {
						callback.onNetworkDisconnect(netType);
					}
				}
				isConnected = connected;
			}
		}
	};
}
