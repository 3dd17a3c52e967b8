/*
 * Shows the server's collector login page in a WebView with JavaScript enabled and exposes a
 * bridge that page script reaches under the name "interface". onPageStarted records the URL being
 * loaded. When the page calls getLoginId, the bridge accepts the id only if that recorded URL has
 * the same scheme, host and port as Controller.URL_IP. It then stores the id in the shared
 * preferences, hands it to the Controller, and after one second opens MainTabActivity and
 * finishes. Load errors replace the page with an inline error document, and the options menu opens
 * ConfigActivity.
 */
package kr.vallavo.isilab.wstool.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import kr.vallavo.isilab.wstool.controller.Controller;
import kr.vallavo.isilab.wstool.network.Network;
import kr.vallavo.isilab.wstool_v2.R;

@SuppressLint("SetJavaScriptEnabled")
public class LoginWebActivity extends Activity {
	/**
	 * Stored in ConfigActivity's preference file; "-1" means no login, which SplashActivity checks
	 * to decide whether to show this screen.
	 */
	public static final String	KEY_ID			= "KEY_ID";
	public static final String	KEY_ID_DFLT_VALUE	= "-1";

	public static final String	NO_MATCHED_TAG	= "-1";

	/**
	 * Created on the UI thread in onCreate, so work posted to it from the bridge, whose methods
	 * run on a WebView background thread, runs on the UI thread.
	 */
	private static Handler		uiHandler;

	private WebView				wvLogin;
	private ProgressBar			pbWebLoading;

	private boolean				showToast		= false;

	/**
	 * Volatile because onPageStarted writes it on the UI thread while the bridge reads it on the
	 * JavaScript bridge thread.
	 */
	private volatile String		currentUrl;

	/**
	 * True only when scheme, host and port all match Controller.URL_IP; a null URL or a URL without
	 * a host counts as foreign.
	 */
	private static boolean isServerUrl(String url) {
		if (url == null) return false;
		Uri target = Uri.parse(url);
		Uri server = Uri.parse(Controller.URL_IP);
		return target.getScheme() != null && target.getScheme().equalsIgnoreCase(server.getScheme()) && target.getHost() != null
				&& target.getHost().equalsIgnoreCase(server.getHost()) && target.getPort() == server.getPort();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_login);

		uiHandler = new Handler();

		wvLogin = (WebView) findViewById(R.id.wvLogin);
		wvLogin.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		pbWebLoading = (ProgressBar) findViewById(R.id.pbWebLoading);

		WebSettings setting = wvLogin.getSettings();
		setting.setBuiltInZoomControls(true);
		setting.setDefaultTextEncodingName("utf-8");
		setting.setJavaScriptEnabled(true);
		setting.setJavaScriptCanOpenWindowsAutomatically(true);
		// Page script calls getLoginId through the name given here.
		wvLogin.addJavascriptInterface(new WebBridge(), "interface");

		wvLogin.setWebViewClient(myWebViewClient);
		wvLogin.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				pbWebLoading.setProgress(newProgress);
			}
		});

		// Without a network nothing is loaded and the WebView stays empty; both branches build the
		// same path on the base URL.
		if (Network.isNetworkAvailable(this)) {
			String url = null;
			if (Controller.getInstace().isForService()) {
				url = Controller.URL_IP + "collector-login";
			} else {
				url = Controller.URL_IP + "collector-login";
			}
			wvLogin.loadUrl(url);
		}
	}

	private class WebBridge {
		@JavascriptInterface
		public void getLoginId(String loginId) {
			Log.d(LoginWebActivity.class.getName(), "getLoginId(). loginId : " + loginId);
			// The check uses the URL of the page whose load last started, not the frame that ran
			// the script.
			if (!isServerUrl(currentUrl)) {
				Log.w(LoginWebActivity.class.getName(), "getLoginId() ignored for page : " + currentUrl);
				return;
			}
			SharedPreferences shredPref = getSharedPreferences(ConfigActivity.KEY_SHRD_PREF, MODE_PRIVATE);
			SharedPreferences.Editor editor = shredPref.edit();
			editor.putString(KEY_ID, loginId);
			editor.commit();

			Controller.getInstace().setId(loginId);
			// The toast and navigation must run on the UI thread, so they are posted rather than
			// run here; the 1000 ms delay comes before both.
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "로그인에 성공하였습니다.\n이후로는 자동으로 로그인이 됩니다.\n로그아웃을 원하시면 메뉴 버튼을 이용하세요.", Toast.LENGTH_LONG).show();

					Intent intent = new Intent(LoginWebActivity.this, MainTabActivity.class);
					startActivity(intent);
					LoginWebActivity.this.finish();
				}
			}, 1000);

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single item has id 0, and onOptionsItemSelected opens ConfigActivity for any item.
		menu.add(0, 0, 0, "설정");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		startActivity(new Intent(this, ConfigActivity.class));
		return false;
	}

	private WebViewClient	myWebViewClient	= new WebViewClient() {

												@Override
												public boolean shouldOverrideUrlLoading(WebView view, String url) {
													Log.d(LoginWebActivity.class.getName(), "shouldOverrideUrlLoading() : url : " + url);
													// Every link is loaded into this same WebView rather
													// than an external browser.
													view.loadUrl(url);
													return false;
												}

												@Override
												public void onPageStarted(WebView view, String url, Bitmap favicon) {
													// Recorded before anything else so the bridge check
													// already applies to the page now loading, including
													// redirects.
													currentUrl = url;
													super.onPageStarted(view, url, favicon);
													pbWebLoading.setVisibility(View.VISIBLE);
												}

												@Override
												public void onPageFinished(WebView view, String url) {
													super.onPageFinished(view, url);
													pbWebLoading.setVisibility(View.GONE);

													Log.d(LoginWebActivity.class.getName(), "onPageFinished() : url : " + url);

													// The finished URL is shown only when the volume
													// keys have switched showToast on and the URL
													// contains the fixed marker text.
													if (url.contains("service.example")) {
														if (showToast) Toast.makeText(LoginWebActivity.this, url, Toast.LENGTH_LONG).show();
													}
												}

												@Override
												public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
													super.onReceivedError(view, errorCode, description, failingUrl);
													// The failing page is replaced with a generated HTML
													// page that embeds the error description, and the
													// same description also goes in a toast.
													wvLogin.loadData(
															"<html><head><meta http-equiv='Content-Type' content='text/html;charset=utf-8'/></head><body><h1> 오류 발생 </h1>헐! 로딩 중 오류가 발생했습니다 </br>에러 메세지 : <center><b>"
																	+ description
																	+ "</b></center></br></br></br>서버가 다운이 났을 가능성이 큽니다만.. </br>계속해서 문제가 지속될 경우 </br><b>개발자(developer@mail.example)</b> </br>에게 연락 바랍니다.</body></html>",
															"text/html; charset=utf-8", "utf-8");

													Toast.makeText(LoginWebActivity.this, "로딩 오류 : " + description, Toast.LENGTH_LONG).show();
												}
											};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean re = true;
		// Back steps through WebView history while there is any; otherwise the key falls through
		// to default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wvLogin.canGoBack()) {
			wvLogin.goBack();
		} else {
			// Volume keys switch the toast of finished page URLs on and off
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				showToast = false;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				showToast = true;
			}
			// Volume keys also reach the default handler, so they still change the volume after
			// toggling showToast.
			re = super.onKeyDown(keyCode, event);
		}
		return re;
	}
}
