/*
 * Records connectivity each time it receives a broadcast: it asks ConnectivityManager for the
 * active network and writes "in" or "out" under link in the join_info preferences. It uses the
 * Context given at construction, not the one passed to onReceive.
 */
package com.bratalio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 네트워크 연결 상태를 "join_info" 프리퍼런스의 link 에 저장 (연결: in / 끊김: out)
 */
public class ConnReceiver extends BroadcastReceiver {

	Context mContext;

	public ConnReceiver(Context context) {
		this.mContext = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		SharedPreferences.Editor edit = mContext.getSharedPreferences("join_info", Context.MODE_PRIVATE).edit();
		// No active network (null) counts as "out", the same as a network that exists but is not
		// connected.
		edit.putString("link", info != null && info.isConnected() ? "in" : "out");
		// commit writes synchronously on the thread that delivered the broadcast.
		edit.commit();
	}
}
