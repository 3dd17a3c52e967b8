/*
 * Shows a floor map and runs a fingerprint collection workflow. The workflow is either a walking
 * survey along a path (WS) or Wi-Fi/BLE survey and test points, driven by a state machine whose
 * current state and type live in the shared Controller. Map touches, buttons, the back key,
 * dialogs and the finish broadcast all go through moveToNextState, which stores the new state
 * first and then calls an into* method that rebuilds the notice and button views. Collecting,
 * canceling and saving are started on CollectFingerprintServiceN by intents carrying
 * KEY_SRVC_STTS, while the bound service answers queries. RefreshHandler polls the service every
 * 150 ms during COLLECTING and SAVING, and mutex serializes transitions with those refreshes.
 */
package kr.vallavo.isilab.wstool.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import kr.vallavo.isilab.wstool.activities.interfaces.CustomViewEventHandler;
import kr.vallavo.isilab.wstool.controller.Controller;
import kr.vallavo.isilab.wstool.database.DatabaseManager;
import kr.vallavo.isilab.wstool.database.models.WSvyedInfo;
import kr.vallavo.isilab.wstool.files.FileManagerN;
import kr.vallavo.isilab.wstool.models.Floor;
import kr.vallavo.isilab.wstool.services.CollectFingerprintServiceN;
import kr.vallavo.isilab.wstool.services.CollectFingerprintServiceN.E_BLE_STTS;
import kr.vallavo.isilab.wstool.services.CollectFingerprintServiceN.E_COL_TYPE;
import kr.vallavo.isilab.wstool.services.CollectFingerprintServiceN.E_SRVC_STTS;
import kr.vallavo.isilab.wstool.services.CollectFingerprintServiceN.E_SRVC_TYPE;
import kr.vallavo.isilab.wstool.services.CollectFingerprintServiceN.E_WIFI_STTS;
import kr.vallavo.isilab.wstool.views.FloorImageViewN;
import kr.vallavo.isilab.wstool.views.adapter.WSvyedArrayAdapter;
import kr.vallavo.isilab.wstool_v2.R;

/**
 * Receives map tap, path and point touch callbacks from FloorImageViewN through
 * CustomViewEventHandler; those callbacks select which path or point the collection works on.
 */
public class CollectFingerprintActivityN extends Activity
	implements CustomViewEventHandler {

	/**
	 * Intent extra names put on service intents by intoCollecting; the service reads them there,
	 * so renaming any of them changes what reaches it.
	 */
	public static final String KEY_FLOOR_ID = "KEY_FLOOR_ID";
	public static final String KEY_PATH_ID = "KEY_PATH_ID";
	public static final String KEY_POINT_ID = "KEY_POINT_ID";
	public static final String KEY_LAT = "KEY_LAT";
	public static final String KEY_LNG = "KEY_LNG";
	public static final String KEY_FLUSHED = "KEY_FLUSHED";
	public static final String KEY_COLLECTED = "KEY_COLLECTED";

	/**
	 * KEY_SRVC_STTS carries the requested state name to the service. The other three are boolean
	 * Bundle keys passed between moveToNextState callers and intoNone or intoReady.
	 */
	public static final String KEY_SRVC_STTS = "KEY_SRVC_STTS";
	public static final String KEY_CNCL_WTHOUT_TOUCH = "KEY_CNCL_WTHOUT_TOUCH";
	public static final String KEY_TYPE_CHNG = "KEY_TYPE_CHNG";
	public static final String KEY_SAVING = "KEY_SAVING";

	public static final String KEY_DB_DATA = "KEY_SAVING";

	/**
	 * Broadcast action registered for FinishBrdCastRcvr in onCreate; a broadcast with this action
	 * moves COLLECTING or SAVING back to READY.
	 */
	public static final String INTT_FLT_FNSH = "INTT_FLT_FNSH";

	/**
	 * Constant
	 */
	private final int UPDATE_INTERVAL = 150;

	/**
	 * General
	 */
	private Controller controller;
	/**
	 * Every into* method reaches the floor view to enable or disable touches and to redraw after
	 * selection changes.
	 */
	private FloorImageViewN ivFloor;
	/**
	 * alrtBldr confirms saving for point types, and alrtMenuBldr confirms a service type change
	 * from the options menu.
	 */
	private AlertDialog.Builder alrtBldr;
	private AlertDialog.Builder alrtMenuBldr;
	/**
	 * Holds the menu item picked in onOptionsItemSelected until the type-change dialog is
	 * confirmed; intoNone reads its id then.
	 */
	private MenuItem menuItem;
	private Floor floor;
	private RefreshHandler refreshHandler;
	/**
	 * Locks moveToNextState and handleMessage against each other. moveToNextState calls itself for
	 * CANCELING, which works because Java monitors are reentrant.
	 */
	private Object mutex = new Object();
	/**
	 * Long screen side in pixels, taken once in onCreate. Notice panels are sized from it, e.g.
	 * 1920 gives a 384 px wide panel in landscape (1920 / 5) and a 320 px tall one in portrait
	 * (1920 / 6).
	 */
	private int longSideLength;

	// service
	private CollectFingerprintServiceN service;
	/**
	 * Fills in service and isBound once binding completes. Code that calls service (save button,
	 * intoCollecting, the point-type counts in intoReady, handleMessage) assumes this has already
	 * happened.
	 */
	private ServiceConnection serviceConn = new ServiceConnection() {

		// Called when the connection with the service is disconnected
		@Override
		public void onServiceDisconnected(ComponentName name) {
			isBound = false;
		}

		// The cast works only because the binder comes from this app's CollectFingerprintServiceN.
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			CollectFingerprintServiceN.CollectionBinder collBinder =
				(CollectFingerprintServiceN.CollectionBinder) serviceBinder;
			service = collBinder.getService();
			isBound = true;
		}
	};
	/**
	 * Lets onDestroy unbind only when a connection was actually made.
	 */
	private boolean isBound;

	// broadcast receiver
	private FinishBrdCastRcvr receiver = null;

	/**
	 * UI
	 */
	private RelativeLayout rLayout;
	/**
	 * The current notice panel and button bar, attached to rLayout. They are null in NONE because
	 * intoNone removes and clears them.
	 */
	private View vNotice;
	private View vButtons;
	private Button btPstv;
	private Button btNgtv;
	private Button btSave;


	/**
	 * Alert Dialog Listener
	 */
	private DialogInterface.OnClickListener alrtMenuLisner =
		new DialogInterface.OnClickListener() {
			// Positive confirms the type switch by entering NONE with KEY_TYPE_CHNG, so intoNone
			// applies the type stored in menuItem. Negative keeps the current type.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Bundle bundle = new Bundle();
						bundle.putBoolean(KEY_TYPE_CHNG, true);
						moveToNextState(E_SRVC_STTS.NONE, bundle);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						Log.i(CollectFingerprintActivityN.class.getName(),
								"DialogInterface.OnClickListener.onClick(). Negative()");
						break;
				}
			}
		};
	/**
	 * YES on the save prompt starts SAVING. NO re-enters READY, which only refreshes the set count
	 * because the previous state is READY too.
	 */
	private DialogInterface.OnClickListener alrtLstner =
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						moveToNextState(E_SRVC_STTS.SAVING, null);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						moveToNextState(E_SRVC_STTS.READY, null);
						break;
				}
			}
		};

	/**
	 * OnClick Listener
	 */
	private View.OnClickListener btClickLsner =
		new View.OnClickListener() {
			// Buttons are matched by id, and null checks cover the time after intoNone has cleared
			// them. Positive starts collecting from READY or DETAILED_INFO, and during COLLECTING
			// it saves only for WS. Negative leaves the selection from READY, closes details, or
			// cancels collecting.
			@Override
			public void onClick(View v) {
				if ((btPstv != null) && (btPstv.getId() == v.getId())) {
					switch (controller.getSrvcStts()) {
						case READY:
							moveToNextState(E_SRVC_STTS.COLLECTING, null);
							break;
						case DETAILED_INFO:
							moveToNextState(E_SRVC_STTS.COLLECTING, null);
							break;
						case COLLECTING:
							if (controller.getSrvcType() == E_SRVC_TYPE.WS) {
								moveToNextState(E_SRVC_STTS.SAVING, null);
							}
							break;
					}
				} else if ((btNgtv != null) && (btNgtv.getId() == v.getId())) {
					switch (controller.getSrvcStts()) {
						case READY:
							Bundle bundle = new Bundle();
							bundle.putBoolean(KEY_CNCL_WTHOUT_TOUCH, true);
							moveToNextState(E_SRVC_STTS.NONE, bundle);
							break;
						case DETAILED_INFO:
							moveToNextState(E_SRVC_STTS.READY, null);
							break;
						case COLLECTING:
							moveToNextState(E_SRVC_STTS.CANCELING, null);
							break;
					}
				} else if ((btSave != null) && (btSave.getId() == v.getId())) {
					// Save exists only for point types and works only in READY. It warns when the
					// service holds no collected points and otherwise asks for confirmation before
					// saving.
					if (controller.getSrvcStts() == E_SRVC_STTS.READY) {
						if (service.getNumOfColP() == 0) {
							Toast.makeText(CollectFingerprintActivityN.this, "수집된 점이 없습니다.", Toast.LENGTH_LONG).show();
						} else {
							alrtBldr.setMessage("모든 점을 다 수집하셨습니까?\n저장 후엔 모든 데이터가 삭제됩니다.")
								.create().show();
						}
					}
				}
			}
		};


	/**
	 * Override Activity
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Each creation resets the controller to NONE and WS near the end, so no earlier selection
		// or state survives a recreation.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_collect_fingerprint_n);

		/*********************************************************************
		 * initialize variables in this activity
		 *********************************************************************/

		// controller
		if (controller == null) {
			// The controller is a shared singleton, so state and type written here are seen by
			// every class that uses it.
			controller = Controller.getInstace();
		}

		// default display
		int orientation = getResources().getConfiguration().orientation;
		// The long side is taken from the orientation at creation time: height in portrait, width
		// in landscape.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		try {
			// Where getRealSize is missing it throws NoSuchMethodError, and the older
			// getHeight/getWidth are used instead; these can leave out system decorations.
			display.getRealSize(size);
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				longSideLength = size.y;
			} else {
				longSideLength = size.x;
			}
		} catch (NoSuchMethodError e){
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				longSideLength = display.getHeight();
			} else {
				longSideLength = display.getWidth();
			}
		}

		// preferences
		SharedPreferences pref = getSharedPreferences(ConfigActivity.KEY_SHRD_PREF, MODE_PRIVATE);
		// Flush and collect counts for survey and test points, with defaults 5, 20, 1 and 5 when
		// ConfigActivity has stored nothing. intoCollecting sends them to the service.
		int svyPFlsh = pref.getInt(ConfigActivity.KEY_SVY_P_FLSH, 5);
		int svyPColl = pref.getInt(ConfigActivity.KEY_SVY_P_COLL, 20);
		int tstPFlsh = pref.getInt(ConfigActivity.KEY_TST_P_FLSH, 1);
		int tstPColl = pref.getInt(ConfigActivity.KEY_TST_P_COLL, 5);
		controller.setSvyPFlsh(svyPFlsh);
		controller.setSvyPColl(svyPColl);
		controller.setTstPFlsh(tstPFlsh);
		controller.setTstPColl(tstPColl);

		// UI
		if (ivFloor == null) {
			ivFloor = (FloorImageViewN) findViewById(R.id.ivFloor);
		}

		// alert dialog
		if (alrtBldr == null) {
			alrtBldr = new AlertDialog.Builder(this);
			// The save dialog cannot be dismissed by touching outside it, so alrtLstner always
			// moves to SAVING or READY.
			alrtBldr.setCancelable(false)
				.setPositiveButton("YES", alrtLstner)
				.setNegativeButton("NO", alrtLstner);
		}
		if (alrtMenuBldr == null) {
			alrtMenuBldr = new AlertDialog.Builder(this);
			// The message of the type-change dialog is fixed here, while the save dialog gets its
			// message when shown.
			alrtMenuBldr.setMessage("수집된 데이터가 모두 삭제됩니다.\n(WS 제외..)\n전환 하시겠습니까?")
				.setCancelable(false)
				.setPositiveButton("YES", alrtMenuLisner)
				.setNegativeButton("NO", alrtMenuLisner);
		}

		// floor
		if (floor == null) {
			floor = controller.getFloor();
		}

		// handler
		if (refreshHandler == null) {
			// The handler is created on the main thread, so its messages and the view updates in
			// handleMessage run there.
			refreshHandler = new RefreshHandler(this);
		}

		// broadcast receiver
		if (receiver == null) {
			// Registered in onCreate and unregistered in onDestroy, so finish broadcasts are
			// received while the activity is stopped as well.
			receiver = new FinishBrdCastRcvr(this);
			IntentFilter filter = new IntentFilter(INTT_FLT_FNSH);
			registerReceiver(receiver, filter);
		}

		// UI
		rLayout = (RelativeLayout) findViewById(R.id.rlCollectFingerprint);

		// controller
		controller.setSrvcStts(E_SRVC_STTS.NONE);
		// WS is the starting type, and the options menu can switch it.
		controller.setSrvcType(E_SRVC_TYPE.WS);

		// bind service
		Intent intent = new Intent(this, CollectFingerprintServiceN.class);
		// BIND_AUTO_CREATE creates the service if it is not running. The binding lasts until
		// onDestroy.
		bindService(intent, serviceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The floor bitmap is decoded on every start because onStop clears it. The first decode reads
	 * only the image bounds, which are used to pick a power-of-two inSampleSize.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		String imgInSDcard = floor.getImgUrlInSDcard();
		if (imgInSDcard != null) {
			BitmapFactory.Options opt = new BitmapFactory.Options();

			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imgInSDcard, opt);

			// Calculate inSampleSize
			Point p = new Point();
			getWindowManager().getDefaultDisplay().getSize(p);
			int dspMaxSide = p.x > p.y ? p.x : p.y;
			int mapMaxSide = opt.outWidth > opt.outHeight ? opt.outWidth : opt.outHeight;
			// Ratio of the image's long side to the display's long side, e.g. a 5000 px image on a
			// 1920 px display gives about 2.6.
			double ratio = (double) mapMaxSide / dspMaxSide;

			// Images no larger than the display load at full size.
			if (ratio <= 1) {
				opt.inSampleSize = 1;
			} else {
				// Picks 2^i for the first i with 2^i ≤ ratio ≤ 2^(i+1). A ratio of 2.6 gives 2,
				// and a ratio of exactly 2 already matches at i = 0 and gives 1, so the bitmap
				// stays at least as large as the display.
				int i = 0;
				for (i = 0; i < 10; i++) {
					if (ratio >= Math.pow(2, i) && ratio <= Math.pow(2, i + 1)) {
						opt.inSampleSize = (int) Math.pow(2, i);
						break;
					}
				}
				// Ratios above 1024 never match the loop, which then ends with i == 10, and the
				// size becomes 1024.
				if (i == 10)  opt.inSampleSize = (int) Math.pow(2, i);
			}

			opt.inJustDecodeBounds = false;
			// If decoding fails the view keeps no image, because onStop set it to null.
			Bitmap bitmap = BitmapFactory.decodeFile(imgInSDcard, opt);
			if (bitmap != null) {
				ivFloor.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Dropping the bitmap while stopped releases its memory, and onStart decodes it again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// clear referenced image in floor view
		ivFloor.setImageBitmap(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// unbind service
		if (isBound) {
			// Unbinding without a live connection would throw, hence the isBound check.
			unbindService(serviceConn);
		}

		// unregister receiver
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	/**
	 * Back works like the negative button in READY and DETAILED_INFO, and is blocked with a toast
	 * during COLLECTING and SAVING. NONE and any other state leave the activity.
	 */
	@Override
	public void onBackPressed() {
		switch (controller.getSrvcStts()) {
			case NONE:
				super.onBackPressed();
			// NONE falls into default, so super.onBackPressed runs for it.
			default:
				super.onBackPressed();
				break;
			// Leaving READY also passes KEY_CNCL_WTHOUT_TOUCH, so intoNone updates the floor's
			// selection for the current item.
			case READY:
				Bundle bundle = new Bundle();
				bundle.putBoolean(KEY_CNCL_WTHOUT_TOUCH, true);
				moveToNextState(E_SRVC_STTS.NONE, bundle);
				break;
			case DETAILED_INFO:
				moveToNextState(E_SRVC_STTS.READY, null);
				break;
			case COLLECTING:
				Toast.makeText(getApplicationContext(),
						"수집 중에는 Back 버튼이 비활성화 됩니다.\n취소 버튼을 누른 후 종료 해 주세요.",
						Toast.LENGTH_SHORT).show();
				break;
			case SAVING:
				Toast.makeText(getApplicationContext(),
						"저장중 일 때는 Back 버튼이 비활성화 됩니다.\n저장을 마칠 때 까지 기다려 주세요.",
						Toast.LENGTH_SHORT).show();
				break;
		}
	}

	/**
	 * Only READY and DETAILED_INFO are laid out again. COLLECTING locks the orientation and SAVING
	 * follows COLLECTING or READY. Sizes here must match those used in intoReady and
	 * intoDetailing.
	 */
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		E_SRVC_STTS srvcStts = controller.getSrvcStts();
		if ((srvcStts == E_SRVC_STTS.READY) || (srvcStts == E_SRVC_STTS.DETAILED_INFO)) {

			// update size and position of buttons
			RelativeLayout.LayoutParams layParams = null;
			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				layParams = new RelativeLayout.LayoutParams (
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.MATCH_PARENT
				);
				layParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				((LinearLayout) vButtons).setOrientation(LinearLayout.VERTICAL);
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				layParams = new RelativeLayout.LayoutParams (
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
				);
				layParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				((LinearLayout) vButtons).setOrientation(LinearLayout.HORIZONTAL);
			}
			// The button bar sits at the right edge in landscape, stacked vertically, and along
			// the bottom in portrait, laid out horizontally.
			vButtons.setLayoutParams(layParams);

			// update layout of notice
			if (srvcStts == E_SRVC_STTS.READY) {
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					layParams = new RelativeLayout.LayoutParams(
						longSideLength / 5,
						RelativeLayout.LayoutParams.MATCH_PARENT
					);
					layParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					layParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						longSideLength / 6
					);
					layParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				// READY's notice uses a fifth of the long side as its width in landscape and a
				// sixth as its height in portrait, the same as intoReady.
				vNotice.setLayoutParams(layParams);
			}

			if (srvcStts == E_SRVC_STTS.DETAILED_INFO) {
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					layParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT
					);
					layParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					// The detail list fills the screen, padded by the positive button's width or
					// height so its last rows are not hidden behind the button bar.
					vNotice.setPadding(dpToPixel(3), dpToPixel(3),
						dpToPixel(3) + btPstv.getWidth(), dpToPixel(3));
				} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					layParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT
					);
					layParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					vNotice.setPadding(dpToPixel(3), dpToPixel(3),
						dpToPixel(3), dpToPixel(3) + btPstv.getHeight());
				}
				vNotice.setLayoutParams(layParams);
			}
		}
	}

	/**
	 * Item ids are E_SRVC_TYPE ordinals so onOptionsItemSelected can turn them back into types.
	 * When the controller reports isForService, the menu stays empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (controller.isForService() == false) {
			menu.add(0, E_SRVC_TYPE.WS.ordinal(), 0, "walking survey");
			menu.add(0, E_SRVC_TYPE.WIFI_SVY_P.ordinal(), 0, "wifi survey points");
			menu.add(0, E_SRVC_TYPE.WIFI_TST_P.ordinal(), 0, "wifi test points");
			menu.add(0, E_SRVC_TYPE.BLE_SVY_P.ordinal(), 0, "ble survey points");
			menu.add(0, E_SRVC_TYPE.BLE_TST_P.ordinal(), 0, "ble test points");
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (controller.getSrvcStts()) {
			case NONE:
			case READY:
			case DETAILED_INFO:
				// The id is used as an index into E_SRVC_TYPE.values(), so only items added in
				// onCreateOptionsMenu may reach this switch.
				E_SRVC_TYPE srvcType = E_SRVC_TYPE.values()[item.getItemId()];
				if (controller.getSrvcType() == srvcType) {
					return false;
				} else {
					// The item is kept so that intoNone can read the new type after the user
					// confirms in alrtMenuBldr.
					menuItem = item;
					alrtMenuBldr.create().show();
					return false;
				}
			// The type cannot change while collecting, canceling or saving.
			case COLLECTING:
				Toast.makeText(this, "수집 중에는 사용이 제한 됩니다", Toast.LENGTH_SHORT).show();
				return false;
			case CANCELING:
				Toast.makeText(this, "수집 중에는 사용이 제한 됩니다", Toast.LENGTH_SHORT).show();
				return false;
			case SAVING:
				Toast.makeText(this, "저장 중에는 사용이 제한 됩니다", Toast.LENGTH_SHORT).show();
				return false;
		}

		return false;
	}

	/**
	 * Implement CustomViewEventHandler
	 */
	@Override
	public void handleSingleTabEvent(View v, float x, float y) {

		// DO NOTHING
	}

	/**
	 * Selecting a path enters READY and deselecting it enters NONE. Picking another path while in
	 * READY keeps the notice and only refreshes the survey count.
	 */
	@Override
	public void handlePathTouchEvent(View v, boolean isPathTouched,
	                                 boolean isSelected, float x, float y) throws Exception {

		if (isPathTouched) {
			if (isSelected) {
				moveToNextState(E_SRVC_STTS.READY, null);
			} else {
				moveToNextState(E_SRVC_STTS.NONE, null);
			}
		}
	}

	/**
	 * Same rule as paths, applied to survey and test points.
	 */
	@Override
	public void handlePointTouchEvent(View v, boolean isPointTouched,
	                                  boolean isSelected, float x, float y) throws Exception {

		if (isPointTouched) {

			if (isSelected) {
				moveToNextState(E_SRVC_STTS.READY, null);
			} else {
				moveToNextState(E_SRVC_STTS.NONE, null);
			}
		}
	}

	/**
	 * Implement change state
	 */
	private void moveToNextState(E_SRVC_STTS srvcStts, Bundle bundle) {

		// The previous state is captured before the new one is stored, so each into* method can
		// decide what to tear down or rebuild.
		E_SRVC_STTS prevStts = controller.getSrvcStts();

		// The new state is set before its into* method runs, so the controller already reports it
		// during view rebuilding and in any refresh that follows.
		synchronized(mutex) {
			switch (srvcStts) {
				case NONE:
					controller.setSrvcStts(E_SRVC_STTS.NONE);
					intoNone(prevStts, bundle);
					break;
				case READY:
					controller.setSrvcStts(E_SRVC_STTS.READY);
					intoReady(prevStts, bundle);
					break;
				case DETAILED_INFO:
					controller.setSrvcStts(E_SRVC_STTS.DETAILED_INFO);
					// If the detail view cannot open, the state goes back to READY without calling
					// intoReady, so READY's views stay as they were.
					if (intoDetailing(prevStts, bundle) == false) {
						controller.setSrvcStts(E_SRVC_STTS.READY);
					}
					break;
				case COLLECTING:
					controller.setSrvcStts(E_SRVC_STTS.COLLECTING);
					// A failed pre-check in intoCollecting also reverts to READY with no view
					// change.
					if (intoCollecting(prevStts) == false) {
						controller.setSrvcStts(E_SRVC_STTS.READY);
					}
					break;
				case SAVING:
					controller.setSrvcStts(E_SRVC_STTS.SAVING);
					intoSaving(prevStts);
					break;
				// CANCELING is passed through at once: the service is told to cancel, then
				// intoReady rebuilds the notice, restores the button labels and unlocks the
				// orientation.
				case CANCELING:
					controller.setSrvcStts(E_SRVC_STTS.CANCELING);
					intoCanceling(prevStts);
					moveToNextState(E_SRVC_STTS.READY, null);
			}
		}
	}

	/**
	 * Called when leaving any other state. It tears down the notice and button views and nulls
	 * them, so later handlers must not touch btPstv, btNgtv, btSave or vNotice until intoReady
	 * rebuilds them from NONE. btSave only exists for non-WS types, so its listener is only
	 * cleared then. The map takes taps again, also when the detail list had disabled them.
	 */
	private void intoNone(E_SRVC_STTS prevStts, Bundle bundle) {

		// initialize
		if (prevStts != E_SRVC_STTS.NONE) {
			vNotice.setOnClickListener(null);
			rLayout.removeView(vNotice);

			btPstv.setOnClickListener(null);
			btNgtv.setOnClickListener(null);
			if (controller.getSrvcType() != E_SRVC_TYPE.WS) {
				btSave.setOnClickListener(null);
			}
			rLayout.removeView(vButtons);
			ivFloor.disableTouch(false);


			vButtons = null;
			vNotice = null;
			btSave = null;
			btPstv = null;
			btNgtv = null;

			// Only a READY exit from the back key or the negative button sets this flag. It hands
			// the current path, survey point or test point back to the floor's update method for
			// the active type and redraws.
			if (bundle != null) {
				if (bundle.getBoolean(KEY_CNCL_WTHOUT_TOUCH, false)) {
					switch (controller.getSrvcType()) {
						case WS:
							floor.updateSelectedPath(floor.getCurPath());
							break;
						case WIFI_SVY_P:
						case BLE_SVY_P:
							floor.updateSelectedSurveyPoint(floor.getCurSvyP());
							break;
						case WIFI_TST_P:
						case BLE_TST_P:
							floor.updateSelectedTestPoint(floor.getCurTstP());
							break;
					}
					ivFloor.invalidate();
				}
			}
		}

		// change service type
		if (bundle != null) {

			E_SRVC_TYPE srvcType;

			// A type change also runs when the previous state was NONE, because this part does not
			// depend on the teardown above.
			if (bundle.getBoolean(KEY_TYPE_CHNG, false)) {
				srvcType = E_SRVC_TYPE.values()[menuItem.getItemId()];
				switch (srvcType) {
					case WS:
						if (floor.getCurPath() != null) {
							floor.updateSelectedPath(floor.getCurPath());
						}
						break;
					case WIFI_SVY_P:
					case WIFI_TST_P:
						break;
					case BLE_SVY_P:
					case BLE_TST_P:
						break;
				}

				// The new type is stored first, then the service's collected data and the floor's
				// point state are cleared, and the map is redrawn.
				controller.setSrvcType(srvcType);
				service.clearAll();
				floor.resetP();
				ivFloor.invalidate();
			}
		}
	}

	/**
	 * Only sends CANCELING to the service. The view changes come from the READY transition that
	 * moveToNextState runs next.
	 */
	private void intoCanceling(E_SRVC_STTS prevStts) {

		Intent intentSrvc =
			new Intent(this, CollectFingerprintServiceN.class);
		intentSrvc.putExtra(KEY_SRVC_STTS, E_SRVC_STTS.CANCELING.name());
		startService(intentSrvc);
	}

	/**
	 * Builds READY's notice and buttons, or updates them when coming from another state, then
	 * always refreshes the collected count. Coming from READY skips the rebuild, as after a path
	 * switch or a NO in the save dialog.
	 */
	private void intoReady(E_SRVC_STTS prevStts, Bundle bundle) {

		// initialize from previous states
		if (prevStts != E_SRVC_STTS.READY) {

			// inflate notice
			View newNotice = getLayoutInflater().inflate(R.layout.lay_svy_col_info, null);
			// The panel inside the notice is clickable; only WS gets a listener for it.
			View lyColInfo = newNotice.findViewById(R.id.ly_col_info);

			// size and position of notice
			RelativeLayout.LayoutParams layParams = null;

			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				layParams = new RelativeLayout.LayoutParams(
					longSideLength / 5,
					RelativeLayout.LayoutParams.MATCH_PARENT
				);
				layParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				layParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					longSideLength / 6
				);
				layParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}

			// update service type
			TextView tvLayNotice = (TextView) newNotice.findViewById(R.id.tvLayNotice);
			// Only WS can open the detail list, so DETAILED_INFO is reachable only from a walking
			// survey.
			switch (controller.getSrvcType()) {
				case WS:
					tvLayNotice.setText("Survey Info");
					lyColInfo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							moveToNextState(E_SRVC_STTS.DETAILED_INFO, null);
						}
					});
					break;
				case WIFI_SVY_P:
					tvLayNotice.setText("Wifi Svy P");
					break;
				case WIFI_TST_P:
					tvLayNotice.setText("Wifi Tst P");
					break;
				case BLE_SVY_P:
					tvLayNotice.setText("BLE Svy P");
					break;
				case BLE_TST_P:
					tvLayNotice.setText("BLE Tst P");
					break;
			}

			// These states leave their own notice on screen and it is replaced here. Coming from
			// NONE there is nothing to remove.
			switch (prevStts) {
				case DETAILED_INFO:
				case COLLECTING:
				case SAVING:
				case CANCELING:
					rLayout.removeView(vNotice);
			}

			// add notice to relative layout
			rLayout.addView(newNotice, layParams);
			vNotice = newNotice;

			// The button bar is built only when coming from NONE. Every other state keeps the
			// existing bar and its buttons.
			if (prevStts == E_SRVC_STTS.NONE) {

				//Buttons
				vButtons = getLayoutInflater().inflate(R.layout.lay_col_bt, null);
				if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
					layParams = new RelativeLayout.LayoutParams (
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.MATCH_PARENT
					);
					layParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					((LinearLayout) vButtons).setOrientation(LinearLayout.VERTICAL);
				} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
					layParams = new RelativeLayout.LayoutParams (
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT
					);
					layParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					((LinearLayout) vButtons).setOrientation(LinearLayout.HORIZONTAL);
				}
				btPstv = (Button) vButtons.findViewById(R.id.btPstv);
				btNgtv = (Button) vButtons.findViewById(R.id.btNgtv);
				btPstv.setOnClickListener(btClickLsner);
				btNgtv.setOnClickListener(btClickLsner);

				// The save button is set up only for point types. WS saves straight from
				// COLLECTING with the positive button.
				if (controller.getSrvcType() != E_SRVC_TYPE.WS) {
					btSave =  (Button) vButtons.findViewById(R.id.btSave);
					btSave.setText(R.string.save);
					btSave.setBackgroundResource(android.R.drawable.btn_default);
					btSave.setOnClickListener(btClickLsner);
				}
				rLayout.addView(vButtons, layParams);
			} else if (prevStts == E_SRVC_STTS.DETAILED_INFO) {
				// Leaving DETAILED_INFO only re-enables map touches. The button labels were never
				// changed.
				ivFloor.disableTouch(false);
			} else {
				// Coming from COLLECTING, SAVING or CANCELING, map touches come back, the
				// orientation lock from intoCollecting is released and the collect/cancel labels
				// are restored.
				ivFloor.disableTouch(false);

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				btPstv.setText(getResources().getString(R.string.collect));

				btNgtv.setText(getResources().getString(R.string.cancel));
			}

			// Only a finished collection comes from COLLECTING here, since canceling passes
			// through CANCELING first. For point types the current point is marked collected.
			if (prevStts == E_SRVC_STTS.COLLECTING) {
				Toast.makeText(CollectFingerprintActivityN.this,
					"수집을 완료하였습니다.",
					Toast.LENGTH_SHORT).show();
				switch (controller.getSrvcType()) {
					case WIFI_SVY_P:
					case BLE_SVY_P:
						floor.getCurSvyP().setCollected(true);
						break;
					case WIFI_TST_P:
					case BLE_TST_P:
						floor.getCurTstP().setCollected(true);
						break;
				}
			}

			if (prevStts == E_SRVC_STTS.SAVING) {
				E_SRVC_TYPE srvcType = controller.getSrvcType();
				// The success flag comes from the finish broadcast through onReceive. It counts as
				// success when the key is absent. A saved WS path is marked collected, while point
				// types reset their point state and redraw.
				if (bundle.getBoolean(KEY_SAVING, true)) {
					Toast.makeText(CollectFingerprintActivityN.this,
						"저장을 완료하였습니다.",
						Toast.LENGTH_LONG).show();
					if (srvcType == E_SRVC_TYPE.WS) {
						floor.getCurPath().setCollected(true);
					} else {
						floor.resetP();
						ivFloor.invalidate();
					}
				} else {
					switch (srvcType) {
						case WS:
							Toast.makeText(CollectFingerprintActivityN.this,
									"내부 문제로 인해 저장에 실패했습니다.\n다시 수집해 주세요.",
									Toast.LENGTH_LONG).show();
							break;
						case WIFI_SVY_P:
						case WIFI_TST_P:
						case BLE_SVY_P:
						case BLE_TST_P:
							Toast.makeText(CollectFingerprintActivityN.this,
									"내부 문제로 인해 저장에 실했습니다. 다시 저장해 주세요.",
									Toast.LENGTH_LONG).show();
							break;
					}
				}
			}
		}

		// update state
		TextView tvLayNumOfSvy = (TextView) vNotice.findViewById(R.id.tvLayNumOfSvy);

		// WS counts stored surveys for the path in the database. Point types ask the bound service
		// for the number of sets held for the current point id.
		switch (controller.getSrvcType()) {
			case WS:
				// update the number of surveying on this path
				DatabaseManager dbManager = new DatabaseManager(this);
				dbManager.open();
				int count = dbManager.getNumOfSvyForPath(floor.getCurPath().getPathId());
				dbManager.close();
				tvLayNumOfSvy.setText(count + " 번 수집하였습니다.");
				// A path can be marked collected while the database holds no survey for it, for
				// example after all its entries were deleted in the detail list. The flag is
				// cleared and the map redrawn.
				if (floor.getCurPath().isCollected() && (count == 0)) {
					floor.getCurPath().setCollected(false);
					ivFloor.invalidate();
				}
				break;
			case WIFI_SVY_P:
				int numOfSvySet = service.getNumOfSvyedWifiSet(floor.getCurSvyP().getPid());
				tvLayNumOfSvy.setText(numOfSvySet + " 세트 수집하였습니다.");
				break;
			case WIFI_TST_P:
				int numOfTstSet = service.getNumOfSvyedWifiSet(floor.getCurTstP().getPid());
				tvLayNumOfSvy.setText(numOfTstSet + " 세트 수집하였습니다.");
				break;
			case BLE_SVY_P:
				int numOfSvyBleSet = service.getNumOfSvyedBleSet(floor.getCurSvyP().getPid());
				tvLayNumOfSvy.setText(numOfSvyBleSet + " 세트 수집하였습니다.");
				break;
			case BLE_TST_P:
				int numOfTstBleSet = service.getNumOfSvyedBleSet(floor.getCurTstP().getPid());
				tvLayNumOfSvy.setText(numOfTstBleSet + " 세트 수집하였습니다.");
				break;
		}

	}

	/**
	 * Replaces READY's notice with a full-screen list of the stored surveys for the current path
	 * and returns false, staying in READY, when the list is null or empty. Each row can be deleted
	 * after a confirmation.
	 */
	private boolean intoDetailing(E_SRVC_STTS prevStts, Bundle bundle) {

		// prerequirements
		if ((rLayout == null) || (vNotice == null))	{
			// Both views come from onCreate and intoReady, and without them there is no notice to
			// replace.
			return false;
		}

		boolean result = true;
		String msg = "";

		// load data
		DatabaseManager dbManager = new DatabaseManager(this);
		dbManager.open();
		String pathId = floor.getCurPath().getPathId();
		List<WSvyedInfo> lSvyedInfo = dbManager.getSvyedInfoForPath(pathId);
		dbManager.close();

		// A null list gets a load-error message, and an empty list a message that nothing has been
		// collected.
		if (lSvyedInfo == null) {
			result = false;
			msg = "내부 문제로 인해 해당 정보를 불러오지 못했습니다.";
		} else if (lSvyedInfo.isEmpty()) {
			result = false;
			msg = "수집된 정보가 없습니다.";
		}

		if (result == false) {
			Toast.makeText(CollectFingerprintActivityN.this, msg, Toast.LENGTH_LONG).show();
		} else {

			// disable touch event in floor image view
			ivFloor.disableTouch(true);

			// remove previous notice and add new view with detailed information
			vNotice.setOnClickListener(null);
			rLayout.removeView(vNotice);

			// The detail panel replaces the summary notice. Tapping it returns to READY, as do the
			// negative button and back.
			vNotice = getLayoutInflater().inflate(R.layout.lay_col_detailed, null);
			LinearLayout llLayDetailedInfo =  (LinearLayout) vNotice.findViewById(R.id.llLayDetailedInfo);
			llLayDetailedInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moveToNextState(E_SRVC_STTS.READY, null);
				}
			});

			RelativeLayout.LayoutParams layParams = null;
			int orientation = getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				layParams = new RelativeLayout.LayoutParams (
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT
				);
				layParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

				vNotice.setPadding(dpToPixel(3), dpToPixel(3),
					dpToPixel(3) + btPstv.getWidth(), dpToPixel(3));
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				layParams = new RelativeLayout.LayoutParams (
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT
				);
				layParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

				vNotice.setPadding(dpToPixel(3), dpToPixel(3),
					dpToPixel(3), dpToPixel(3) + btPstv.getHeight());
			}

			// set listview
			final ListView lvSvyedPaths = (ListView) vNotice.findViewById(R.id.lvLayDetailedCollection);
			// The adapter starts with the loaded list, and rows are removed from it as they are
			// deleted.
			lvSvyedPaths.setAdapter(new WSvyedArrayAdapter(this, R.layout.lay_row_col_info, lSvyedInfo));
			lvSvyedPaths.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					// initialize variables
					final WSvyedArrayAdapter adapter = (WSvyedArrayAdapter) lvSvyedPaths.getAdapter();

					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CollectFingerprintActivityN.this);
					// The title shows the survey index counted from one, so index 0 shows as
					// "INDEX_1".
					dialogBuilder.setTitle("INDEX_" + (1 + adapter.getItem(position).getPathSurveyIndex()))
						.setMessage("정말 삭제하시겠습니까?")
						.setCancelable(false)
						.setNegativeButton("NO", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								String pathId = floor.getCurPath().getPathId();
								int svyIdx = adapter.getItem(position).getPathSurveyIndex();

								// remove file
								FileManagerN fileManager = new FileManagerN();
								// Files are removed first, and the database rows are removed only
								// after that succeeds. A failed file delete stops here, leaving
								// the database entry and the list row in place.
								if (fileManager.removeFiles(floor.get_id(), pathId, svyIdx) == false) {
									Toast.makeText(CollectFingerprintActivityN.this,
										"파일을 삭제하지 못했습니다.",
										Toast.LENGTH_SHORT).show();
									return;
								}

								// remove items in db
								DatabaseManager dbManager = new DatabaseManager(CollectFingerprintActivityN.this);
								dbManager.open();
								if (dbManager.deleteCollectedPathInfo(pathId, svyIdx) == false) {
									dbManager.close();
									Toast.makeText(CollectFingerprintActivityN.this, "DB 정보를 삭제하지 못했습니다.", Toast.LENGTH_SHORT).show();
								} else {
									dbManager.close();
									// The row leaves the list only when the database delete
									// succeeds. Returning to READY then recounts, which can clear
									// the path's collected mark.
									adapter.remove(adapter.getItem(position));
									adapter.notifyDataSetChanged();
									lvSvyedPaths.invalidate();
								}
							}
						})
						.create()
						.show();
				}
			});

			rLayout.addView(vNotice, layParams);
			// The full-screen notice is added after the button bar, so the bar is brought back to
			// the front to stay clickable.
			rLayout.bringChildToFront(vButtons);
		}

		return result;
	}

	/**
	 * Checks the radio states for the current type and returns false if collecting cannot start.
	 * Otherwise it locks the orientation, swaps in the collecting notice, relabels the buttons,
	 * starts the service and begins polling.
	 */
	private boolean intoCollecting(E_SRVC_STTS prevStts) {

		// prerequirements
		E_BLE_STTS bleStts = service.getBleStts();
		// For WS, collecting is refused while Wi-Fi is ACTIVE or Bluetooth is INACTIVE, each with
		// its own message. NOT_SUPPORTED only shows a warning for WS and does not stop it.
		E_WIFI_STTS wifiStts = service.getWifiStts();
		switch (controller.getSrvcType()) {
			case WS:
				if ((wifiStts == E_WIFI_STTS.ACTIVE) &&
					(bleStts == E_BLE_STTS.INACTIVE)) {
					Toast.makeText(this, "Wifi 는 꺼 주시고 Bluetooth 는 켜주시기 바랍니다.", Toast.LENGTH_LONG).show();
					return false;
				} else if ((wifiStts == E_WIFI_STTS.ACTIVE)) {
					Toast.makeText(this, "Wifi 를 꺼 주시기 바랍니다.", Toast.LENGTH_LONG).show();
					return false;
				} else if ((bleStts == E_BLE_STTS.INACTIVE)) {
					Toast.makeText(this, "Bluetooth 를 켜주시기 바랍니다.", Toast.LENGTH_LONG).show();
					return false;
				} else if (bleStts == E_BLE_STTS.NOT_SUPPORTED) {
					Toast.makeText(this, "BLE 수집을 지원하지 않습니다.\n안드로이드 업데이트를 해보시기 바랍니다.", Toast.LENGTH_LONG).show();
				}
				break;

			// Wi-Fi point types are refused while Wi-Fi is ACTIVE. BLE point types are refused
			// when Bluetooth is INACTIVE or NOT_SUPPORTED.
			case WIFI_SVY_P:
			case WIFI_TST_P:
				if ((wifiStts == E_WIFI_STTS.ACTIVE)) {
					Toast.makeText(this, "Wifi 를 꺼주시기 바랍니다.", Toast.LENGTH_LONG).show();
					return false;
				}
				break;
			case BLE_SVY_P:
			case BLE_TST_P:
				if ((bleStts == E_BLE_STTS.INACTIVE)) {
					Toast.makeText(this, "Bluetooth 를 켜주시기 바랍니다.", Toast.LENGTH_LONG).show();
					return false;
				} else if (bleStts == E_BLE_STTS.NOT_SUPPORTED) {
					Toast.makeText(this, "BLE 수집을 지원하지 않습니다.\n안드로이드 업데이트를 해보시기 바랍니다.", Toast.LENGTH_LONG).show();
					return false;
				}
				break;
		}

		// hold current orientation
		switch (getResources().getConfiguration().orientation) {
			// The orientation is locked to the current one for the whole collection, since
			// onConfigurationChanged does not lay out COLLECTING.
			case Configuration.ORIENTATION_PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
		}

		// disable floor view touch event
		ivFloor.disableTouch(true);

		// update notice layout
		View newNotice = null;

		// size and position of notice
		RelativeLayout.LayoutParams layParams = null;

		// The collecting layout comes in a landscape and a portrait form, and each has the counter
		// TextViews that handleMessage looks up.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			newNotice = getLayoutInflater().inflate(R.layout.layout_collecting_landscape, null);
			layParams = new RelativeLayout.LayoutParams(
				longSideLength / 5,
				RelativeLayout.LayoutParams.MATCH_PARENT
			);
			layParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		} else {
			newNotice = getLayoutInflater().inflate(R.layout.layout_collecting_portrait, null);
			layParams = new RelativeLayout.LayoutParams (
				RelativeLayout.LayoutParams.MATCH_PARENT,
				longSideLength / 6
			);

			layParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		}

		// The old notice's listener is cleared before removal, so a tap on a detached view cannot
		// start a transition.
		vNotice.setOnClickListener(null);
		rLayout.removeView(vNotice);
		rLayout.addView(newNotice, layParams);
		vNotice = newNotice;

		((TextView) vNotice.findViewById(R.id.tv_layout_collecting_title)).setText("Collecting..");

		// update button name
		btPstv.setText(getResources().getString(R.string.collect_complete));
		btNgtv.setText(getResources().getString(R.string.cancel_collection));

		// start service
		Intent intentSrvc =
			new Intent(this, CollectFingerprintServiceN.class);
		// The service gets the state name and floor id for every type. WS adds the path id, and
		// point types add the point id, its coordinates and the flush/collect counts loaded from
		// preferences.
		intentSrvc.putExtra(KEY_SRVC_STTS, E_SRVC_STTS.COLLECTING.name());
		intentSrvc.putExtra(KEY_FLOOR_ID, floor.get_id());

		kr.vallavo.isilab.wstool.models.Point point;

		switch (controller.getSrvcType()) {
			case WS:
				intentSrvc.putExtra(KEY_PATH_ID, floor.getCurPath().getPathId());
				break;
			case WIFI_SVY_P:
			case BLE_SVY_P:
				point = floor.getCurSvyP();
				intentSrvc.putExtra(KEY_POINT_ID, point.getPid());
				intentSrvc.putExtra(KEY_LNG, point.getLng());
				intentSrvc.putExtra(KEY_LAT, point.getLat());
				intentSrvc.putExtra(KEY_FLUSHED, controller.getSvyPFlsh());
				intentSrvc.putExtra(KEY_COLLECTED, controller.getSvyPColl());
				break;
			case WIFI_TST_P:
			case BLE_TST_P:
				point = floor.getCurTstP();
				intentSrvc.putExtra(KEY_POINT_ID, point.getPid());
				intentSrvc.putExtra(KEY_LNG, point.getLng());
				intentSrvc.putExtra(KEY_LAT, point.getLat());
				intentSrvc.putExtra(KEY_FLUSHED, controller.getTstPFlsh());
				intentSrvc.putExtra(KEY_COLLECTED, controller.getTstPColl());
				break;
		}

		startService(intentSrvc);
		// Starts the polling loop, which keeps rescheduling itself as long as the state is
		// COLLECTING or SAVING.
		refreshHandler.sendMessage(new Message());

		return true;
	}

	/**
	 * Tells the service to save. Coming from READY (point types) it builds a collecting-style
	 * notice and starts polling. Coming from COLLECTING (WS) it reuses the notice and only
	 * retitles it, because that polling loop is still running and a second one would double the
	 * refresh rate.
	 */
	private void intoSaving(E_SRVC_STTS prevStts) {

		// initialize
		if (prevStts == E_SRVC_STTS.READY) {
			View newNotice = null;

			// size and position of notice
			RelativeLayout.LayoutParams layParams = null;

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				newNotice = getLayoutInflater().inflate(R.layout.layout_collecting_landscape, null);
				layParams = new RelativeLayout.LayoutParams(
					longSideLength / 5,
					RelativeLayout.LayoutParams.MATCH_PARENT
				);
				layParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else {
				newNotice = getLayoutInflater().inflate(R.layout.layout_collecting_portrait, null);
				layParams = new RelativeLayout.LayoutParams (
					RelativeLayout.LayoutParams.MATCH_PARENT,
					longSideLength / 6
				);

				layParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}

			vNotice.setOnClickListener(null);
			rLayout.removeView(vNotice);
			rLayout.addView(newNotice, layParams);
			vNotice = newNotice;

			((TextView) vNotice.findViewById(R.id.tv_layout_collecting_title)).setText("Saving..");
			// Polling is started only on this branch. The COLLECTING path already has a loop
			// running.
			refreshHandler.sendMessage(new Message());
		} else {
			((TextView) vNotice.findViewById(R.id.tv_layout_collecting_title)).setText("Saving..");
		}

		// starts service to save
		Intent intentSrvc =
			new Intent(this, CollectFingerprintServiceN.class);
		intentSrvc.putExtra(KEY_SRVC_STTS, E_SRVC_STTS.SAVING.name());
		startService(intentSrvc);
	}

	/**
	 * A static class holding the activity, so the receiver can be built in onCreate and hand each
	 * broadcast to the activity's private onReceive.
	 */
	public static class FinishBrdCastRcvr extends BroadcastReceiver {
		private CollectFingerprintActivityN activity;

		public FinishBrdCastRcvr(CollectFingerprintActivityN activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			activity.onReceive(context, intent);
		}
	}

	/**
	 * Broadcasts in any state other than COLLECTING or SAVING are ignored.
	 */
	private void onReceive(Context context, Intent intent) {
		switch (controller.getSrvcStts()) {
			case COLLECTING:
				moveToNextState(E_SRVC_STTS.READY, null);
				break;
			case SAVING:
				// A missing KEY_SAVING extra counts as failure here, while intoReady treats a
				// missing key as success. Passing an explicit value avoids that default.
				boolean value = intent.getBooleanExtra(KEY_SAVING, false);
				Bundle bundle = new Bundle();
				bundle.putBoolean(KEY_SAVING, value);
				moveToNextState(E_SRVC_STTS.READY, bundle);
				break;
		}
	}

	/**
	 * A static class holding the activity, so every message runs the activity's private
	 * handleMessage on the main thread.
	 */
	public static class RefreshHandler extends Handler {
		private CollectFingerprintActivityN activity;

		public RefreshHandler(CollectFingerprintActivityN activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message oldMsg) {
			activity.handleMessage(oldMsg);
		}
	}

	/**
	 * Refreshes the counters in the notice from service.getInfo(). The array is indexed by
	 * E_COL_TYPE ordinal, and so is the TextView array.
	 */
	private void handleMessage(Message oldMsg) {
		synchronized (mutex) {
			E_SRVC_STTS srvcStts = controller.getSrvcStts();

			// Rescheduling happens only in COLLECTING or SAVING, so the loop stops by itself on
			// the first tick after any other state is entered.
			if ((srvcStts == E_SRVC_STTS.COLLECTING) ||
				(srvcStts == E_SRVC_STTS.SAVING)) {
				refreshHandler.sendMessageDelayed(new Message(), UPDATE_INTERVAL);

				// The looked-up TextViews must exist in both collecting layouts, because vNotice
				// is whichever of them intoCollecting or intoSaving attached.
				TextView[] tvInfos = new TextView[E_COL_TYPE.values().length];
				tvInfos[E_COL_TYPE.wifi.ordinal()] = (TextView)vNotice.findViewById(R.id.tv_layout_wifi_count);
				tvInfos[E_COL_TYPE.ble.ordinal()] = (TextView)vNotice.findViewById(R.id.tv_layout_ble_count);
				tvInfos[E_COL_TYPE.accel.ordinal()] = (TextView)vNotice.findViewById(R.id.tv_layout_accel_count);
				tvInfos[E_COL_TYPE.magne.ordinal()] = (TextView)vNotice.findViewById(R.id.tv_layout_magne_count);
				tvInfos[E_COL_TYPE.orien.ordinal()] = (TextView)vNotice.findViewById(R.id.tv_layout_orien_count);
				tvInfos[E_COL_TYPE.gyro.ordinal()] = (TextView)vNotice.findViewById(R.id.tv_layout_gyro_count);
				tvInfos[E_COL_TYPE.gravi.ordinal()] = (TextView)vNotice.findViewById(R.id.tv_layout_gravi_count);
				tvInfos[E_COL_TYPE.press.ordinal()] = (TextView)vNotice.findViewById(R.id.tv_layout_press_count);
				int i, idx;

				int[] infos = service.getInfo();

				switch (srvcStts) {
					// While collecting, counts are zero-padded to three digits, e.g. 7 shows as
					// "007" and 1234 as "1234". WS shows "N/A" for negative values, while point
					// types leave the text unchanged.
					case COLLECTING:
						switch(controller.getSrvcType()) {
							case WS:
								E_COL_TYPE[] types = E_COL_TYPE.values();
								for (i = 0; i < types.length; i++) {
									idx = types[i].ordinal();
									if (infos[idx] >= 0) {
										tvInfos[idx].setText(String.format("%03d", infos[idx]));
									} else {
										tvInfos[idx].setText("N/A");
									}
								}
								break;
							case WIFI_SVY_P:
							case WIFI_TST_P:
								idx = E_COL_TYPE.wifi.ordinal();
								if (infos[idx] >= 0) {
									tvInfos[idx].setText(String.format("%03d", infos[idx]));
								}
								break;
							case BLE_SVY_P:
							case BLE_TST_P:
								idx = E_COL_TYPE.ble.ordinal();
								if (infos[idx] >= 0) {
									tvInfos[idx].setText(String.format("%03d", infos[idx]));
								}
						}
						break;
					// While saving, values are percentages: 100 or more shows "COMPLETE" and 42
					// shows "42 %". For WS, negative values match the service's INT_NO_SUPPORT or
					// INT_ERROR, and any other negative value leaves the text as it was.
					case SAVING:
						switch(controller.getSrvcType()) {
							case WS:
								E_COL_TYPE[] types = E_COL_TYPE.values();
								for (i = 0; i < types.length; i++) {
									idx = types[i].ordinal();
									if (infos[idx] >= 100) {
										tvInfos[idx].setText("COMPLETE");
									} else if (infos[idx] >= 0) {
										tvInfos[idx].setText(infos[idx] + " %");
									} else if (infos[idx] == CollectFingerprintServiceN.INT_NO_SUPPORT) {
										tvInfos[idx].setText("N/A");
									} else if (infos[idx] == CollectFingerprintServiceN.INT_ERROR) {
										tvInfos[idx].setText("ERROR");
									}
								}
								break;
							case WIFI_SVY_P:
							case WIFI_TST_P:
								// Only the Wi-Fi counter changes for Wi-Fi points, and a negative
								// value leaves it untouched because of the outer check.
								idx = E_COL_TYPE.wifi.ordinal();
								if (infos[idx] >= 0) {
									if (infos[idx] >= 100) {
										tvInfos[idx].setText("COMPLETE");
									} else if (infos[idx] >= 0) {
										tvInfos[idx].setText(infos[idx] + " %");
									} else {
										tvInfos[idx].setText("N/A");
									}
								}
								break;
							case BLE_SVY_P:
							case BLE_TST_P:
								// Only the BLE counter changes for BLE points, and any negative
								// value shows "N/A".
								idx = E_COL_TYPE.ble.ordinal();
								if (infos[idx] >= 100) {
									tvInfos[idx].setText("COMPLETE");
								} else if (infos[idx] >= 0) {
									tvInfos[idx].setText(infos[idx] + " %");
								} else {
									tvInfos[idx].setText("N/A");
								}
						}
						break;
				}
			}
		}
	}

	/**
	 * Converts density-independent pixels to pixels, rounding to the nearest pixel.
	 */
	private int dpToPixel(int dp) {
		float scale = getResources().getDisplayMetrics().density;
		// With density 2.625, 3 dp gives 7.875 + 0.5 = 8.375, which truncates to 8 px.
		return (int) (dp * scale + 0.5f);
	}
}
