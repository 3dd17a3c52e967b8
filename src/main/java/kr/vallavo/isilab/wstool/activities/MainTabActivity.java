/*
 * Drives the app's main screen: the first tab asks ServerSurveyListLoader for the floors and, when
 * a row is tapped, chains the survey line, survey point and test point loaders before opening
 * CollectFingerprintActivityN. The second tab reads the surveyed floors through DatabaseManager,
 * reopens or deletes them, and uploads each stored walking survey through ServerUploaderN. Loaders
 * and the upload thread report back through handleSucceededModel and handleFailedModel, which move
 * to the UI thread and dispatch on the response code. The loader chain keeps its position in
 * loadedParts, the upload dialog keeps its views in fields, and the current floor lives in the
 * shared Controller.
 */
package kr.vallavo.isilab.wstool.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.vallavo.isilab.wstool.activities.interfaces.ModelHandler;
import kr.vallavo.isilab.wstool.controller.Controller;
import kr.vallavo.isilab.wstool.database.DatabaseManager;
import kr.vallavo.isilab.wstool.database.models.FloorSurveyed;
import kr.vallavo.isilab.wstool.database.models.PathIdPathSvyIdx;
import kr.vallavo.isilab.wstool.files.FileManagerN;
import kr.vallavo.isilab.wstool.models.Floor;
import kr.vallavo.isilab.wstool.network.ServerSurveyListLoader;
import kr.vallavo.isilab.wstool.network.ServerSurveyPathLoader;
import kr.vallavo.isilab.wstool.network.ServerSurveyPointLoader;
import kr.vallavo.isilab.wstool.network.ServerTestPointLoader;
import kr.vallavo.isilab.wstool.network.ServerUploaderN;
import kr.vallavo.isilab.wstool.views.adapter.FloorDbModelListAdapter;
import kr.vallavo.isilab.wstool.views.adapter.SvyArrayAdapter;
import kr.vallavo.isilab.wstool_v2.R;

/**
 * Main screen: tab 1 loads the survey floors from the server and opens one, tab 2 lists the
 * floors stored in SQLite and uploads their walking surveys. Model results arrive off the UI
 * thread, so every handler moves to it before touching views.
 */
public class MainTabActivity extends Activity implements ModelHandler {

	/**
	 * Prefixes of the walking-survey files FileManagerN writes; ServerUploaderN maps each to its
	 * upload path.
	 */
	public static enum E_DATA_TYPE {
		/**
		 * These constant names must equal the text before the first '_' of each survey file name,
		 * because uploadSvyedData turns that prefix into a constant with valueOf; a name like
		 * accel_ followed by more text maps to accel.
		 */
		wifi, accel, magne, orien, gyro, gravi, press, bleFp, bleOriginal
	};

	/**
	 * Shared instance from Controller.getInstace(); it carries the current floor that setFloor
	 * replaces and the user id that logout clears.
	 */
	private Controller			controller;

	private TextView			tvTitleSvyListInfo, tvCntSvyedPaths;
	private ListView			lvSvyList, lvSvyedPaths;
	private Button				btLoadSvyList, btUpload;

	/**
	 * Created on each floor tap and shown non-cancelable, so the user waits until loadNextPart
	 * opens the floor or a FAILURE_GET_SURVEY_PATH result dismisses it.
	 */
	private ProgressDialog		pdLoading;
	// Survey lines, survey points and test points all report with code 2, so the number of parts
	// loaded so far tells which loader comes next.
	private int					loadedParts;

	/**
	 * Views of the latest upload dialog, set in showUploadDialog; the result handlers update them,
	 * so they stay null until a dialog has been shown.
	 */
	private ProgressBar			pbLayUploadData;
	private TextView			tvLayUnitResult;
	private Button				btLayUploadNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);
		controller = Controller.getInstace();

		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(getString(R.string.title_survey_list)).setContent(R.id.tab1));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(getString(R.string.title_collection_info)).setContent(R.id.tab2));

		tvTitleSvyListInfo = (TextView) findViewById(R.id.tvTitleSvyListInfo);
		tvCntSvyedPaths = (TextView) findViewById(R.id.tvCntSvyedPaths);
		lvSvyList = (ListView) findViewById(R.id.lvSvyList);
		lvSvyedPaths = (ListView) findViewById(R.id.lvSvyedPaths);
		btLoadSvyList = (Button) findViewById(R.id.btLoadSvyList);
		btUpload = (Button) findViewById(R.id.btUpload);

		btLoadSvyList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tvTitleSvyListInfo.setText("수집 목록을 불러오는 중입니다..");
				// A false return shows the not-connected text at once; otherwise the floor list or
				// an error arrives later as SUCCESS_GET_SURVEY_FLOOR or FAILURE_GET_SURVEY_FLOOR.
				if (!new ServerSurveyListLoader(MainTabActivity.this, MainTabActivity.this).loadSurveyList()) {
					tvTitleSvyListInfo.setText("인터넷에 연결되어 있지 않습니다. \n인터넷에 연결해 주세요.");
				}
			}
		});

		lvSvyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Floor floor = (Floor) parent.getItemAtPosition(position);
				// The tapped floor becomes the Controller's before loading, since loadNextPart
				// reads the floor id from there.
				setFloor(floor);
				// Restarting at zero makes the next SUCCESS_GET_SURVEY_PATH request survey points
				// instead of continuing an earlier floor's chain.
				loadedParts = 0;
				pdLoading = ProgressDialog.show(MainTabActivity.this, "Wait..", "층 정보를 불러오는 중..", true, false);
				// The survey line loader downloads the floor image in the calling thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						new ServerSurveyPathLoader(MainTabActivity.this, MainTabActivity.this).loadSurveyPath(floor.get_id());
					}
				}).start();
			}
		});

		lvSvyedPaths.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FloorSurveyed floorSurveyed = (FloorSurveyed) parent.getItemAtPosition(position);
				// The stored floor is reloaded by id rather than taken from the row; a null result
				// keeps the collection screen closed.
				DatabaseManager dbManager = new DatabaseManager(MainTabActivity.this);
				dbManager.open();
				Floor floor = dbManager.getFloor(floorSurveyed.get_id());
				dbManager.close();
				if (floor == null) {
					Toast.makeText(MainTabActivity.this, "저장된 층 정보를 불러오지 못했습니다.", Toast.LENGTH_LONG).show();
				} else {
					setFloor(floor);
					startActivity(new Intent(MainTabActivity.this, CollectFingerprintActivityN.class));
				}
			}
		});

		lvSvyedPaths.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				final FloorSurveyed floorSurveyed = (FloorSurveyed) parent.getItemAtPosition(position);
				new AlertDialog.Builder(MainTabActivity.this).setTitle(floorSurveyed.getName())
						.setMessage("이 층의 수집 정보를 삭제하시겠습니까?").setCancelable(true).setNegativeButton("NO", null)
						.setPositiveButton("YES", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DatabaseManager dbManager = new DatabaseManager(MainTabActivity.this);
								dbManager.open();
								boolean deleted = dbManager.deleteCollectedFloorInfo(floorSurveyed.get_id());
								dbManager.close();
								Toast.makeText(MainTabActivity.this, deleted ? "삭제하였습니다." : "삭제하지 못했습니다.", Toast.LENGTH_SHORT).show();
								showSvyedFloors();
							}
						}).create().show();
				// Returning true marks the long press as handled, so the plain click does not also
				// open the floor.
				return true;
			}
		});

		btUpload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatabaseManager dbManager = new DatabaseManager(MainTabActivity.this);
				dbManager.open();
				List<PathIdPathSvyIdx> lSvyed = dbManager.getAllCollectedPathIdPathSurveyIdx();
				dbManager.close();
				// Both null and an empty list mean there is nothing to send, so no dialog opens.
				if (lSvyed == null || lSvyed.isEmpty()) {
					Toast.makeText(MainTabActivity.this, "업로드할 수집 데이터가 없습니다.", Toast.LENGTH_LONG).show();
				} else {
					showUploadDialog(lSvyed);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding here makes floors surveyed on the collection screen appear when the user
		// comes back.
		showSvyedFloors();
	}

	/**
	 * The chosen floor replaces the Controller's one, whose lists are cleared first.
	 */
	private void setFloor(Floor floor) {
		if (controller.getFloor() != null) controller.deallocateFloor();
		controller.setFloor(floor);
	}

	private void showSvyedFloors() {
		// A query failure shows a toast and leaves lFloor null, which becomes an empty list below;
		// the database is still closed because the exception is caught before close.
		List<FloorSurveyed> lFloor = null;
		DatabaseManager dbManager = new DatabaseManager(this);
		dbManager.open();
		try {
			lFloor = dbManager.getSvyedPaths();
		} catch (Exception e) {
			Toast.makeText(this, "수집 정보를 불러오지 못했습니다.", Toast.LENGTH_LONG).show();
		}
		dbManager.close();
		// null means nothing is stored.
		if (lFloor == null) lFloor = new ArrayList<FloorSurveyed>();
		lvSvyedPaths.setAdapter(new FloorDbModelListAdapter(this, R.layout.layout_row_list_floor_db_model, lFloor));
		tvCntSvyedPaths.setText(lFloor.size() + " 개 층의 수집 정보가 있습니다.");
	}

	private void showUploadDialog(final List<PathIdPathSvyIdx> lSvyed) {
		View vUpload = getLayoutInflater().inflate(R.layout.lay_upload, null);
		((TextView) vUpload.findViewById(R.id.tvLayUploadNotice)).setText(lSvyed.size() + " 개의 수집 데이터를 업로드 하시겠습니까?");
		pbLayUploadData = (ProgressBar) vUpload.findViewById(R.id.pbLayUploadData);
		// One step per survey: uploadSvyedData reports each survey once, success or failure, so
		// the bar is full when the final summary arrives.
		pbLayUploadData.setMax(lSvyed.size());
		tvLayUnitResult = (TextView) vUpload.findViewById(R.id.tvLayUnitResult);
		btLayUploadNo = (Button) vUpload.findViewById(R.id.btLayUploadNo);
		final Button btLayUploadYes = (Button) vUpload.findViewById(R.id.btLayUploadYes);

		// Not cancelable, and both buttons are disabled during the upload; only the final result
		// re-enables No, which is the one way to close it.
		final AlertDialog dlgUpload = new AlertDialog.Builder(this).setTitle("Upload").setView(vUpload).setCancelable(false).create();
		btLayUploadNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgUpload.dismiss();
			}
		});
		btLayUploadYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling Yes keeps a second upload thread from starting over the same list.
				btLayUploadYes.setEnabled(false);
				btLayUploadNo.setEnabled(false);
				// The upload does network work, so it runs on its own thread and reports through
				// the handlers.
				new Thread(new Runnable() {
					@Override
					public void run() {
						uploadSvyedData(lSvyed);
					}
				}).start();
			}
		});
		dlgUpload.show();
	}

	/**
	 * Sends every file of each survey; when one fails, what that survey already sent is deleted
	 * from the server by its uuId. Local data stays. Runs off the UI thread.
	 */
	private void uploadSvyedData(List<PathIdPathSvyIdx> lSvyed) {
		ServerUploaderN uploader = new ServerUploaderN();
		int failed = 0;
		for (PathIdPathSvyIdx svyed : lSvyed) {
			// Each survey's files sit under floor/path/index in the walking-survey folder, for
			// example floor-a-1/line-a1-1/0/.
			String folderPath = FileManagerN.getWSvyedFolderPath() + svyed.getFloorId() + "/" + svyed.getPathId() + "/" + svyed.getPathSvyIdx() + "/";
			Message msg = new Message();
			// Preset failure: when the folder is missing the list is null, nothing is sent and
			// this message is reported; a folder with no files ends the same way.
			msg.arg1 = -1;
			msg.obj = "업로드할 파일이 없습니다.\n" + folderPath;
			String[] files = new File(folderPath).list();
			if (files != null) {
				// Files are sent in name order, which groups them by type prefix.
				Arrays.sort(files);
				for (String name : files) {
					// Each send returns a Message whose arg1 is 1 on success; any other value
					// stops this survey at that file.
					msg = uploader.sendSvyedData(folderPath + name, E_DATA_TYPE.valueOf(name.substring(0, name.indexOf('_'))));
					if (msg.arg1 != 1) {
						uploader.deleteSvyedData(svyed.getUuId());
						break;
					}
				}
			}
			// arg1 is 1 here only when every file of the survey was sent; the last file's message
			// text is passed on.
			if (msg.arg1 == 1) {
				handleSucceededModel(SUCCESS_TRY_POST_COLLECTED_DATA, msg.obj);
			} else {
				failed++;
				handleFailedModel(FAILURE_TRY_POST_COLLECTED_DATA, (String) msg.obj);
			}
		}
		// Example: 5 surveys with 2 failures give the partial text with 3 sent and 2 not sent.
		if (failed == 0) {
			handleSucceededModel(SUCCESS_POST_COLLECTED_DATA, lSvyed.size() + " 개의 수집 데이터를 모두 업로드 하였습니다.");
		} else {
			handleFailedModel(FAILURE_POST_COLLECTED_DATA, (lSvyed.size() - failed) + " 개를 업로드 하였고, " + failed + " 개는 업로드 하지 못했습니다.");
		}
	}

	/**
	 * After the survey lines, the survey points are loaded, then the test points, then the floor
	 * opens.
	 */
	private void loadNextPart() {
		// Runs on the UI thread from handleSucceededModel and relies on setFloor having stored the
		// tapped floor.
		String floorId = controller.getFloor().get_id();
		boolean requested = true;
		// Trace: after the survey lines loadedParts goes from 0 to 1 and survey points are
		// requested; their success makes it 2 and test points are requested; the next success
		// gives 3, which closes the dialog and opens the collection screen.
		switch (++loadedParts) {
		case 1:
			requested = new ServerSurveyPointLoader(this, this).loadSurveyPoint(floorId);
			break;
		case 2:
			requested = new ServerTestPointLoader(this, this).loadTestPoint(floorId);
			break;
		default:
			pdLoading.dismiss();
			startActivity(new Intent(this, CollectFingerprintActivityN.class));
			break;
		}
		// A request that could not start ends the chain the same way as a server failure, closing
		// the dialog and showing a toast.
		if (!requested) handleFailedModel(FAILURE_GET_SURVEY_PATH, "인터넷에 연결되어 있지 않습니다. \n인터넷에 연결해 주세요.");
	}

	@Override
	public void handleSucceededModel(final int responseCode, final Object data) {
		// Results come from loader or upload threads, and views may only be touched on the UI
		// thread.
		runOnUiThread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				switch (responseCode) {
				case SUCCESS_GET_SURVEY_FLOOR:
					List<Floor> lFloor = (List<Floor>) data;
					lvSvyList.setAdapter(new SvyArrayAdapter(MainTabActivity.this, R.layout.layout_row_list_floor_db_model, lFloor));
					tvTitleSvyListInfo.setText(lFloor.size() + " 개의 층을 불러왔습니다.");
					break;
				case SUCCESS_GET_SURVEY_PATH:
					loadNextPart();
					break;
				case SUCCESS_TRY_POST_COLLECTED_DATA:
					pbLayUploadData.incrementProgressBy(1);
					tvLayUnitResult.setText((String) data);
					break;
				case SUCCESS_POST_COLLECTED_DATA:
					tvLayUnitResult.setText((String) data);
					// Re-enabling No lets the user close the dialog once all surveys are done.
					btLayUploadNo.setEnabled(true);
					break;
				}
			}
		});
	}

	@Override
	public void handleFailedModel(final int responseCode, final String data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (responseCode) {
				case FAILURE_GET_SURVEY_FLOOR:
					tvTitleSvyListInfo.setText(data);
					break;
				case FAILURE_GET_SURVEY_PATH:
					// pdLoading is null until the first floor tap, hence the check.
					if (pdLoading != null) pdLoading.dismiss();
					Toast.makeText(MainTabActivity.this, data, Toast.LENGTH_LONG).show();
					break;
				case FAILURE_TRY_POST_COLLECTED_DATA:
					pbLayUploadData.incrementProgressBy(1);
					tvLayUnitResult.setText(data);
					break;
				case FAILURE_POST_COLLECTED_DATA:
					tvLayUnitResult.setText(data);
					btLayUploadNo.setEnabled(true);
					break;
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "설정");
		menu.add(0, 1, 0, "로그아웃");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 0 opens settings; any other item logs out.
		if (item.getItemId() == 0) {
			startActivity(new Intent(this, ConfigActivity.class));
		} else {
			SharedPreferences.Editor editor = getSharedPreferences(ConfigActivity.KEY_SHRD_PREF, MODE_PRIVATE).edit();
			// The stored id goes back to its default and the Controller's id is cleared, then the
			// login screen replaces this one; finish keeps Back from returning here.
			editor.putString(LoginWebActivity.KEY_ID, LoginWebActivity.KEY_ID_DFLT_VALUE);
			editor.commit();
			controller.setId(null);
			startActivity(new Intent(this, LoginWebActivity.class));
			finish();
		}
		return false;
	}
}
