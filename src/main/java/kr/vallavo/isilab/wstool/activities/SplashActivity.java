/*
 * Start screen locked to portrait that sets Controller.URL_IP from the saved preferences and
 * restores any saved login id into the Controller. After 1.5 seconds it opens LoginWebActivity
 * when no id is stored and the Controller is in service mode, and MainTabActivity otherwise, then
 * finishes; the back key is ignored meanwhile.
 */
package kr.vallavo.isilab.wstool.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;

import kr.vallavo.isilab.wstool.controller.Controller;
import kr.vallavo.isilab.wstool.views.constants.Constants;
import kr.vallavo.isilab.wstool_v2.R;

public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		SharedPreferences pref = getSharedPreferences(ConfigActivity.KEY_SHRD_PREF, MODE_PRIVATE);
		boolean isDefaultIp = pref.getBoolean(ConfigActivity.KEY_IS_DEFAULT_IP, true);

		// With nothing saved, the default flag reads as true and the constant address is used.
		if (isDefaultIp) Controller.URL_IP = Constants.URL_IP;
		else Controller.URL_IP = pref.getString(ConfigActivity.KEY_IP, Constants.URL_IP);

		final String id = pref.getString(LoginWebActivity.KEY_ID, LoginWebActivity.KEY_ID_DFLT_VALUE);

		// "-1" is the stored marker for no login, so only a real id is handed to the Controller.
		if (!id.equals(LoginWebActivity.KEY_ID_DFLT_VALUE)) {
			Controller.getInstace().setId(id);
			Log.i(SplashActivity.class.getName(), "id : " + id);
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (id.equals(LoginWebActivity.KEY_ID_DFLT_VALUE) && Controller.getInstace().isForService()) {
					Intent intent = new Intent(SplashActivity.this, LoginWebActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(SplashActivity.this, MainTabActivity.class);
					startActivity(intent);
				}

				SplashActivity.this.finish();
			}
		}, 1500);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onBackPressed() {

	}
}
