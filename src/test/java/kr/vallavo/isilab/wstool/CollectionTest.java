/*
 * Exercises the collection screen end to end through SurveyServerRule: a walking survey on line
 * line-a1-1 with the files, database row and released listeners it leaves, listing and deleting a
 * survey, Wi-Fi and BLE survey-point collection and saving, and surveys whose files cannot be
 * written. Helpers give the folder of the line's first survey, the database count of its surveys,
 * and a screen already switched to a point survey type. State is checked on the shared Controller
 * instance after each step.
 */
package kr.vallavo.isilab.wstool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import kr.vallavo.isilab.wstool.activities.CollectFingerprintActivityN;
import kr.vallavo.isilab.wstool.activities.ConfigActivity;
import kr.vallavo.isilab.wstool.controller.Controller;
import kr.vallavo.isilab.wstool.database.DatabaseManager;
import kr.vallavo.isilab.wstool.services.CollectFingerprintServiceN.E_SRVC_STTS;
import kr.vallavo.isilab.wstool.services.CollectFingerprintServiceN.E_SRVC_TYPE;
import kr.vallavo.isilab.wstool_v2.R;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
    @Rule
    public SurveyServerRule rule = new SurveyServerRule();

    /**
     * Index 0 is the line's first survey; the path follows the floor/path/index layout that
     * MainTabActivity uploads from.
     */
    private static File survey0() {
        return new File(Environment.getExternalStorageDirectory(), "walking survey/WSvyed/floor-a-1/line-a1-1/0");
    }

    private static String text(CollectFingerprintActivityN activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens and closes its own DatabaseManager, so it can be called at any point in a test.
     */
    private static int surveysOfLine(Context context) {
        DatabaseManager dbManager = new DatabaseManager(context);
        dbManager.open();
        int count = dbManager.getNumOfSvyForPath("line-a1-1");
        dbManager.close();
        return count;
    }

    /** The collection screen outside service mode, switched to a point survey type, with the centre tapped. */
    private CollectFingerprintActivityN pointSurvey(E_SRVC_TYPE type, int flushed, int collected) throws Exception {
        Controller.getInstace().setForService(false);
        // Written before openCollection; commit finishes the write synchronously, so the screen
        // finds the values when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(ConfigActivity.KEY_SHRD_PREF, Context.MODE_PRIVATE).edit()
                .putInt(ConfigActivity.KEY_SVY_P_FLSH, flushed).putInt(ConfigActivity.KEY_SVY_P_COLL, collected).commit();
        CollectFingerprintActivityN activity = rule.openCollection();
        // The menu item id is the survey type's ordinal, and confirm accepts the dialog that the
        // switch raises.
        shadowOf(activity).clickMenuItem(type.ordinal());
        SurveyServerRule.confirm();
        SurveyServerRule.tapCenter(activity);
        return activity;
    }

    @Test
    public void walkingSurveyWritesFilesAndRowAndNeedsWifiOff() throws Exception {
        CollectFingerprintActivityN activity = rule.openCollection();
        // A quick drag along the line whose last step is small is no tap.
        View ivFloor = activity.findViewById(R.id.ivFloor);
        // Idling a second lets the floor view get laid out, so its width and height give real
        // touch coordinates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long now = SystemClock.uptimeMillis();
        float x = ivFloor.getWidth() / 2f, y = ivFloor.getHeight() / 2f;
        ivFloor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ivFloor.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x + 30, y, 0));
        ivFloor.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, x + 33, y, 0));
        ivFloor.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x + 33, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // NONE shows that the drag selected no line.
        assertEquals(E_SRVC_STTS.NONE, Controller.getInstace().getSrvcStts());

        SurveyServerRule.tapCenter(activity);
        // A real tap at the centre selects line-a1-1 and readies the service with no surveys
        // counted yet.
        assertEquals(E_SRVC_STTS.READY, Controller.getInstace().getSrvcStts());
        assertEquals("line-a1-1", Controller.getInstace().getFloor().getCurPath().getPathId());
        assertEquals("0 번 수집하였습니다.", text(activity, R.id.tvLayNumOfSvy));

        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi on, the start button only shows a toast and the state stays READY.
        wifiManager.setWifiEnabled(true);
        activity.findViewById(R.id.btPstv).performClick();
        assertEquals("Wifi 를 꺼 주시기 바랍니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(E_SRVC_STTS.READY, Controller.getInstace().getSrvcStts());
        wifiManager.setWifiEnabled(false);

        rule.walkingSurvey(activity);
        assertEquals("1 번 수집하였습니다.", text(activity, R.id.tvLayNumOfSvy));
        String[] files = survey0().list();
        // Sorted names give these four prefixes in order; bleFp sorts before bleOriginal because F
        // precedes O.
        Arrays.sort(files);
        assertArrayEquals(new String[] { "accel", "bleFp", "bleOriginal", "wifi" },
                Arrays.stream(files).map(name -> name.substring(0, name.indexOf('_'))).toArray());
        // files[1] is therefore the bleFp file, which must hold the scanned device address.
        assertTrue(new String(Files.readAllBytes(new File(survey0(), files[1]).toPath())).contains("AA:BB:CC:DD:EE:FF"));
        assertEquals(1, surveysOfLine(activity));

        DatabaseManager dbManager = new DatabaseManager(activity);
        dbManager.open();
        // Deleting the line's collected info drops its survey count from 1 to 0.
        assertTrue(dbManager.deleteCollectedPathInfo("line-a1-1"));
        dbManager.close();
        assertEquals(0, surveysOfLine(activity));

        // The service ending while it collects lets go of Wi-Fi, BLE and the sensors.
        activity.findViewById(R.id.btPstv).performClick();
        rule.deliverServiceIntent();
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Waiting until sensor listeners are registered makes onDestroy run during collection
        // rather than before it began.
        SurveyServerRule.waitFor(() -> shadowOf(sensorManager).hasListener(rule.service));
        rule.service.onDestroy();
        assertFalse(shadowOf(sensorManager).hasListener(rule.service));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver.getClass().getSimpleName().equals("WifiReceiver")));
    }

    @Test
    public void surveyDetailListsAndDeletesASurvey() throws Exception {
        Controller.getInstace().setForService(false);
        CollectFingerprintActivityN activity = rule.openCollection();
        SurveyServerRule.tapCenter(activity);
        rule.walkingSurvey(activity);

        // Tapping the collection info area opens the detail list, which holds the single survey
        // just made.
        activity.findViewById(R.id.ly_col_info).performClick();
        assertEquals(E_SRVC_STTS.DETAILED_INFO, Controller.getInstace().getSrvcStts());
        ListView lvDetailed = (ListView) activity.findViewById(R.id.lvLayDetailedCollection);
        assertEquals(1, lvDetailed.getAdapter().getCount());
        lvDetailed.performItemClick(null, 0, 0);
        // Confirming the delete empties the list and removes both survey 0's folder and its
        // database row.
        SurveyServerRule.confirm();
        assertEquals(0, lvDetailed.getAdapter().getCount());
        assertFalse(survey0().exists());
        assertEquals(0, surveysOfLine(activity));

        // Another survey type chosen from the list: the map takes taps again.
        shadowOf(activity).clickMenuItem(E_SRVC_TYPE.WIFI_SVY_P.ordinal());
        SurveyServerRule.confirm();
        SurveyServerRule.tapCenter(activity);
        assertEquals(E_SRVC_STTS.READY, Controller.getInstace().getSrvcStts());
        assertEquals("sp-a1-1", Controller.getInstace().getFloor().getCurSvyP().getPid());
    }

    @Test
    public void wifiSurveyPointIsCollectedThenSaved() throws Exception {
        // Flush 1 and collect 3 for this type; the tap selects survey point sp-a1-1.
        CollectFingerprintActivityN activity = pointSurvey(E_SRVC_TYPE.WIFI_SVY_P, 1, 3);
        assertEquals("sp-a1-1", Controller.getInstace().getFloor().getCurSvyP().getPid());

        activity.findViewById(R.id.btSave).performClick();
        // Saving before any set is collected only warns.
        assertEquals("수집된 점이 없습니다.", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btPstv).performClick();
        rule.deliverServiceIntent();
        SurveyServerRule.waitFor(() -> Controller.getInstace().getSrvcStts() == E_SRVC_STTS.READY);
        assertEquals("1 세트 수집하였습니다.", text(activity, R.id.tvLayNumOfSvy));
        assertTrue(Controller.getInstace().getFloor().getCurSvyP().isCollected());

        // Cancel pressed when the service has ended a set but the screen has not yet heard of it.
        activity.findViewById(R.id.btPstv).performClick();
        rule.deliverServiceIntent();
        // Runs main looper tasks one at a time, up to 500 times with 20 ms sleeps, until the
        // service has counted a second set while the screen still shows COLLECTING.
        for (int i = 0; i < 500 && rule.service.getNumOfSvyedWifiSet("sp-a1-1") < 2; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(20);
        }
        assertEquals(E_SRVC_STTS.COLLECTING, Controller.getInstace().getSrvcStts());
        activity.findViewById(R.id.btNgtv).performClick();
        rule.deliverServiceIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // A third set with no scans to flush.
        Controller.getInstace().setSvyPFlsh(0);
        activity.findViewById(R.id.btPstv).performClick();
        rule.deliverServiceIntent();
        SurveyServerRule.waitFor(() -> Controller.getInstace().getSrvcStts() == E_SRVC_STTS.READY);
        // Three sets after the third start show the second set, finished before the cancel
        // arrived, was kept: 1 + 1 + 1.
        assertEquals("3 세트 수집하였습니다.", text(activity, R.id.tvLayNumOfSvy));

        activity.findViewById(R.id.btSave).performClick();
        SurveyServerRule.confirm();
        rule.deliverServiceIntent();
        SurveyServerRule.waitFor(() -> "저장을 완료하였습니다.".equals(ShadowToast.getTextOfLatestToast()));
        // Saving writes one wifi_ file for the point under PSvyed/wifi/survey/floor/point.
        String[] files = new File(Environment.getExternalStorageDirectory(), "walking survey/PSvyed/wifi/survey/floor-a-1/sp-a1-1").list();
        assertEquals(1, files.length);
        assertTrue(files[0].startsWith("wifi_"));
    }

    @Test
    public void bleSurveyPointWithoutFlushIsCollectedAndSavedWithItsPlace() throws Exception {
        CollectFingerprintActivityN activity = pointSurvey(E_SRVC_TYPE.BLE_SVY_P, 0, 2);

        activity.findViewById(R.id.btPstv).performClick();
        rule.deliverServiceIntent();
        BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
        // Each poll feeds one scan from the same device at -60 and advances the clock 1.1 s, until
        // the service returns to READY after its set.
        SurveyServerRule.waitFor(() -> {
            if (Controller.getInstace().getSrvcStts() == E_SRVC_STTS.READY) return true;
            shadowOf(bleAdapter).getSingleLeScanCallback().onLeScan(bleAdapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), -60, new byte[0]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            return false;
        });
        assertEquals("1 세트 수집하였습니다.", text(activity, R.id.tvLayNumOfSvy));

        activity.findViewById(R.id.btSave).performClick();
        SurveyServerRule.confirm();
        rule.deliverServiceIntent();
        SurveyServerRule.waitFor(() -> "저장을 완료하였습니다.".equals(ShadowToast.getTextOfLatestToast()));
        File point = new File(Environment.getExternalStorageDirectory(), "walking survey/PSvyed/ble/survey/floor-a-1/sp-a1-1");
        String[] files = point.list();
        Arrays.sort(files);
        String fingerprints = new String(Files.readAllBytes(new File(point, files[0]).toPath()));
        // The saved record starts with the point id, then longitude before latitude, the order
        // Point keeps them in.
        assertTrue(fingerprints, fingerprints.startsWith("{\"pathId\":\"sp-a1-1\",\"lng\":126.978,\"lat\":37.5663,"));
        assertTrue(fingerprints.contains("AA:BB:CC:DD:EE:FF"));
    }

    @Test
    public void surveyWhoseFilesCannotBeWrittenLeavesNoRow() throws Exception {
        shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        CollectFingerprintActivityN activity = rule.openCollection();
        SurveyServerRule.tapCenter(activity);
        // A plain file at survey 0's path means its folder cannot be created, so the save fails
        // with a toast and adds no row.
        survey0().getParentFile().mkdirs();
        survey0().createNewFile();

        rule.walkingSurvey(activity);
        assertEquals("내부 문제로 인해 저장에 실패했습니다.\n다시 수집해 주세요.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, surveysOfLine(activity));

        // Only the magnetometer file of the next survey cannot be written: folders stand at its
        // names for the next minutes.
        File survey1 = new File(survey0().getParentFile(), "1");
        // One folder per second for the next 300 seconds, each with a magnetometer file's name, so
        // whichever second the next survey names that file, the path is already a folder; the
        // magnetic sensor added above puts that file in the survey.
        for (int i = 0; i < 300; i++) {
            new File(survey1, "magne_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis() + i * 1000L)) + ".txt").mkdirs();
        }
        ShadowToast.reset();
        rule.walkingSurvey(activity);
        assertEquals("내부 문제로 인해 저장에 실패했습니다.\n다시 수집해 주세요.", ShadowToast.getTextOfLatestToast());
        // A single unwritable file still leaves no row for the survey.
        assertEquals(0, surveysOfLine(activity));
    }
}
