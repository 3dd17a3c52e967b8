package kr.vallavo.isilab.wstool.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks shared by the screens and loaders.
 */
public class Network {

	/**
	 * True only when there is an active network and it is connected; MyAQuery checks it before
	 * each request.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null with no active network; a network still connecting
		// counts as unavailable.
		return (activeNetworkInfo != null) && (activeNetworkInfo.isConnected());
	}
}
