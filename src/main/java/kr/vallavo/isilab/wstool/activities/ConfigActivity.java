/*
 * Edits the server address and four integer settings kept in the shared preference file "PREF",
 * which SplashActivity and LoginWebActivity also read. onCreate binds the views and wires three
 * controls: the default checkbox enables or disables the address fields, the init button wipes
 * stored data after a confirmation dialog, and the save button writes the preferences. It then
 * fills the fields from the stored values. A successful save commits the preferences first, then
 * pushes the new address and the four values into the Controller singleton, then closes the
 * screen.
 */
package kr.vallavo.isilab.wstool.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import kr.vallavo.isilab.wstool.controller.Controller;
import kr.vallavo.isilab.wstool.database.DatabaseManager;
import kr.vallavo.isilab.wstool.files.FileManagerN;
import kr.vallavo.isilab.wstool.views.constants.Constants;
import kr.vallavo.isilab.wstool_v2.R;

public class ConfigActivity extends Activity {
	/**
	 * Name of the preference file; all three activities open it with MODE_PRIVATE so they share
	 * one store.
	 */
	public static final String	KEY_SHRD_PREF		= "PREF";
	public static final String	KEY_IP				= "KEY_IP";
	public static final String	KEY_IS_DEFAULT_IP	= "KEY_IS_DEFAULT";
	/**
	 * The address parts are stored separately only to refill the fields on the next visit; in
	 * default mode they are stored as 0.
	 */
	private static final String	KEY_IP1				= "KEY_IP1";
	private static final String	KEY_IP2				= "KEY_IP2";
	private static final String	KEY_IP3				= "KEY_IP3";
	private static final String	KEY_IP4				= "KEY_IP4";
	private static final String	KEY_PORT			= "KEY_PORT";

	/**
	 * The four integer settings default to 5, 20, 1 and 5 when nothing is stored (see the reads
	 * near the end of onCreate).
	 */
	public static final String	KEY_SVY_P_FLSH		= "KEY_SVY_FLSH";
	public static final String	KEY_SVY_P_COLL		= "KEY_SVY_COLL";
	public static final String	KEY_TST_P_FLSH		= "KEY_TST_FLSH";
	public static final String	KEY_TST_P_COLL		= "KEY_TST_COLL";

	private EditText			etIp1, etIp2, etIp3, etIp4, etPort, etSvyPFlsh, etSvyPColl, etTstPFlsh, etTstPColl;
	private Button				btInit, btSaveCfg;
	private CheckBox			cbDeflt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		if (etIp1 == null) etIp1 = (EditText) findViewById(R.id.etIp1);
		if (etIp2 == null) etIp2 = (EditText) findViewById(R.id.etIp2);
		if (etIp3 == null) etIp3 = (EditText) findViewById(R.id.etIp3);
		if (etIp4 == null) etIp4 = (EditText) findViewById(R.id.etIp4);
		if (etPort == null) etPort = (EditText) findViewById(R.id.etPort);

		if (etSvyPColl == null) etSvyPColl = (EditText) findViewById(R.id.etSvyPColl);
		if (etSvyPFlsh == null) etSvyPFlsh = (EditText) findViewById(R.id.etSvyPFlsh);
		if (etTstPColl == null) etTstPColl = (EditText) findViewById(R.id.etTstPColl);
		if (etTstPFlsh == null) etTstPFlsh = (EditText) findViewById(R.id.etTstPFlsh);

		if (cbDeflt == null) {
			cbDeflt = (CheckBox) findViewById(R.id.cbDeflt);

			// The listener only fires when the checked state changes, so the startup code below
			// also sets the enabled state explicitly in case the stored state matches the layout's
			// initial state.
			cbDeflt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						etIp1.setEnabled(false);
						etIp2.setEnabled(false);
						etIp3.setEnabled(false);
						etIp4.setEnabled(false);
						etPort.setEnabled(false);
					} else {
						etIp1.setEnabled(true);
						etIp2.setEnabled(true);
						etIp3.setEnabled(true);
						etIp4.setEnabled(true);
						etPort.setEnabled(true);
					}
				}
			});
		}

		Controller controller = Controller.getInstace();
		// In service mode the llPbyP group is hidden, but its four fields are still filled and
		// parsed on save.
		if (controller.isForService()) {
			LinearLayout llPbyP = (LinearLayout) findViewById(R.id.llPbyP);
			llPbyP.setVisibility(View.GONE);
		}
		if (btInit == null) {
			btInit = (Button) findViewById(R.id.btInit);
			btInit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// One listener serves both dialog buttons and tells them apart by the which
					// argument; any other value just closes the dialog.
					DialogInterface.OnClickListener dlogClickLsner = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								dialog.dismiss();
								break;

							case DialogInterface.BUTTON_POSITIVE:
								dialog.dismiss();
								ProgressDialog pd = new ProgressDialog(ConfigActivity.this);
								pd.setTitle("Wait..");
								pd.setMessage("삭제 중..");
								pd.setIndeterminate(false);
								pd.setCancelable(true);
								pd.show();
								// Database rows and files are deleted synchronously here on the UI
								// thread, between showing and dismissing the progress dialog.
								DatabaseManager dbManager = new DatabaseManager(ConfigActivity.this);
								dbManager.open();
								boolean dbDeleted = dbManager.deleteAllTableRows();
								dbManager.close();

								FileManagerN fManager = new FileManagerN();
								// File removal runs even if the database deletion reported
								// failure; the success message needs both results to be true.
								boolean fileDeleted = fManager.removeAllFiles();
								String msg = null;
								pd.dismiss();
								if (dbDeleted && fileDeleted) {
									msg = "초기화 되었습니다. :)";
								} else {
									msg = "초기화에 실패하였습니다. \n같은 증상이 반복되면 개발자에게 연락 바랍니다.";
								}
								Toast.makeText(ConfigActivity.this, msg, Toast.LENGTH_LONG).show();
								break;

							default:
								dialog.dismiss();
								break;
							}
						}
					};

					AlertDialog.Builder alrtBlder = new AlertDialog.Builder(ConfigActivity.this);
					alrtBlder.setTitle("Really???").setMessage("초기화 하시겠습니까?").setCancelable(true).setPositiveButton("초기화!", dlogClickLsner)
							.setNegativeButton("취소!", dlogClickLsner);

					AlertDialog alrtDlg = alrtBlder.create();
					alrtDlg.show();
				}
			});
		}

		if (btSaveCfg == null) {
			btSaveCfg = (Button) findViewById(R.id.btSaveCfg);
			btSaveCfg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// If any parse below throws, the editor is dropped without commit, so the
						// stored values and the Controller stay as they were.
						SharedPreferences pref = getSharedPreferences(KEY_SHRD_PREF, MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();

						String customIp = null;
						// The default flag is saved first; Controller.URL_IP changes only after commit.
						editor.putBoolean(KEY_IS_DEFAULT_IP, cbDeflt.isChecked());
						if (!cbDeflt.isChecked()) {
							// Built from the raw field text before any parsing, so the string
							// itself is never validated; the parses below only reject non-numeric
							// or empty parts.
							customIp = "http://" + etIp1.getText() + "." + etIp2.getText() + "." + etIp3.getText() + "." + etIp4.getText() + ":" + etPort.getText()
									+ "/";
							editor.putString(KEY_IP, customIp);
							// An empty or non-numeric field throws NumberFormatException here, before
							// anything is committed.
							editor.putInt(KEY_IP1, Integer.parseInt(etIp1.getText().toString()));
							editor.putInt(KEY_IP2, Integer.parseInt(etIp2.getText().toString()));
							editor.putInt(KEY_IP3, Integer.parseInt(etIp3.getText().toString()));
							editor.putInt(KEY_IP4, Integer.parseInt(etIp4.getText().toString()));
							editor.putInt(KEY_PORT, Integer.parseInt(etPort.getText().toString()));
						} else {
							// Default mode stores zeros, so the fields show "0" the next time the
							// screen opens.
							editor.putInt(KEY_IP1, 0);
							editor.putInt(KEY_IP2, 0);
							editor.putInt(KEY_IP3, 0);
							editor.putInt(KEY_IP4, 0);
							editor.putInt(KEY_PORT, 0);
						}

						// These are parsed in both modes, so an empty field here blocks saving
						// even when the default address is used.
						int svyPFlsh = Integer.parseInt(etSvyPFlsh.getText().toString());
						int svyPColl = Integer.parseInt(etSvyPColl.getText().toString());
						int tstPFlsh = Integer.parseInt(etTstPFlsh.getText().toString());
						int tstPColl = Integer.parseInt(etTstPColl.getText().toString());

						editor.putInt(KEY_SVY_P_FLSH, svyPFlsh);
						editor.putInt(KEY_SVY_P_COLL, svyPColl);
						editor.putInt(KEY_TST_P_FLSH, tstPFlsh);
						editor.putInt(KEY_TST_P_COLL, tstPColl);

						editor.commit();
						// In default mode customIp is still null and the constant address is used
						// instead.
						Controller.URL_IP = cbDeflt.isChecked() ? Constants.URL_IP : customIp;

						// The Controller is updated in memory so running code sees the new values
						// without reading the preferences again.
						Controller controller = Controller.getInstace();
						controller.setSvyPFlsh(svyPFlsh);
						controller.setSvyPColl(svyPColl);
						controller.setTstPFlsh(tstPFlsh);
						controller.setTstPColl(tstPColl);

						Toast.makeText(ConfigActivity.this, "저장하였습니다.", Toast.LENGTH_LONG).show();
						ConfigActivity.this.finish();
					} catch (NumberFormatException e) {
						// Nothing was committed, and the screen stays open for another try.
						Toast.makeText(ConfigActivity.this, "숫자를 입력해 주세요.", Toast.LENGTH_LONG).show();
					}
				}
			});
		}

		SharedPreferences pref = getSharedPreferences(KEY_SHRD_PREF, MODE_PRIVATE);
		// With no saved preferences the screen starts in default-address mode with all address
		// fields showing 0.
		boolean defaultIp = pref.getBoolean(KEY_IS_DEFAULT_IP, true);
		int ip1 = pref.getInt(KEY_IP1, 0);
		int ip2 = pref.getInt(KEY_IP2, 0);
		int ip3 = pref.getInt(KEY_IP3, 0);
		int ip4 = pref.getInt(KEY_IP4, 0);
		int port = pref.getInt(KEY_PORT, 0);

		int svyPFlsh = pref.getInt(KEY_SVY_P_FLSH, 5);
		int svyPColl = pref.getInt(KEY_SVY_P_COLL, 20);
		int tstPFlsh = pref.getInt(KEY_TST_P_FLSH, 1);
		int tstPColl = pref.getInt(KEY_TST_P_COLL, 5);

		if (defaultIp) {
			cbDeflt.setChecked(true);
			etIp1.setEnabled(false);
			etIp2.setEnabled(false);
			etIp3.setEnabled(false);
			etIp4.setEnabled(false);
			etPort.setEnabled(false);
		} else {
			cbDeflt.setChecked(false);
			etIp1.setEnabled(true);
			etIp2.setEnabled(true);
			etIp3.setEnabled(true);
			etIp4.setEnabled(true);
			etPort.setEnabled(true);
		}

		// Concatenating with an empty string turns stored ints into text; a stored 0 shows as "0".
		etIp1.setText("" + ip1);
		etIp2.setText("" + ip2);
		etIp3.setText("" + ip3);
		etIp4.setText("" + ip4);
		etPort.setText("" + port);

		etSvyPColl.setText("" + svyPColl);
		etSvyPFlsh.setText("" + svyPFlsh);
		etTstPColl.setText("" + tstPColl);
		etTstPFlsh.setText("" + tstPFlsh);

	}

	/**
	 * Returns true without adding any items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
