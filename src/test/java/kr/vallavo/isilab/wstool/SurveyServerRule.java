package kr.vallavo.isilab.wstool;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;

import kr.vallavo.isilab.wstool.activities.CollectFingerprintActivityN;
import kr.vallavo.isilab.wstool.activities.ConfigActivity;
import kr.vallavo.isilab.wstool.activities.MainTabActivity;
import kr.vallavo.isilab.wstool.controller.Controller;
import kr.vallavo.isilab.wstool.services.CollectFingerprintServiceN;
import kr.vallavo.isilab.wstool.services.CollectFingerprintServiceN.E_COL_TYPE;
import kr.vallavo.isilab.wstool.services.CollectFingerprintServiceN.E_SRVC_STTS;
import kr.vallavo.isilab.wstool_v2.R;
import surveystub.SurveyServer;

/**
 * Test helper: runs the survey server stand-in on a free loopback port, saves it as the app's
 * custom server address, and starts each test with a new Controller.
 */
public class SurveyServerRule extends ExternalResource {
    public SurveyServer server;
    public String url;
    public CollectFingerprintServiceN service;
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);

    @Override
    protected void before() throws Throwable {
        // Port 0 takes a free port. The seed path is relative to the working directory.
        server = new SurveyServer(new File("stubs/server/seed.json"), 0);
        url = "http://127.0.0.1:" + server.getPort() + "/";
        // Clears the Controller singleton by reflection so id, floor and status do not leak
        // between tests. The field must be named "controller".
        Field instance = Controller.class.getDeclaredField("controller");
        instance.setAccessible(true);
        instance.set(null, null);
        // With KEY_IS_DEFAULT_IP false the app uses the saved KEY_IP instead of its built-in
        // address.
        app.getSharedPreferences(ConfigActivity.KEY_SHRD_PREF, Context.MODE_PRIVATE).edit()
                .putBoolean(ConfigActivity.KEY_IS_DEFAULT_IP, false).putString(ConfigActivity.KEY_IP, url).commit();
        // Set directly as well, since activities built without splash read the address here.
        Controller.URL_IP = url;
    }

    @Override
    protected void after() {
        // stop(0) closes at once and frees the port.
        server.stop();
    }

    /** Runs the main looper until the condition holds; replies come from other threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 tries of 20 ms each give about 10 s, plus the time spent idling, before failing.
        for (int i = 0; i < 500; i++) {
            // Idle first so callbacks posted from other threads run before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** The main screen of this user, with the floors loaded from the stand-in. */
    public static MainTabActivity loadFloors(String userId) throws Exception {
        Controller.getInstace().setId(userId);
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.findViewById(R.id.btLoadSvyList).performClick();
        ListView lvSvyList = (ListView) main.findViewById(R.id.lvSvyList);
        // The adapter is set only after the floor list reply has been handled.
        waitFor(() -> lvSvyList.getAdapter() != null);
        return main;
    }

    /**
     * The device: Wi-Fi off with an access point in its scans, Bluetooth on, an accelerometer,
     * and the collection service created and bound as the system would. Then surveyor1's
     * floor-a-1 is opened from the stand-in.
     */
    public CollectFingerprintActivityN openCollection() throws Exception {
        wifiManager.setWifiEnabled(false);
        shadowOf(wifiManager).setScanResults(Arrays.asList(ShadowScanResult.newInstance("lab-ap", "00:11:22:33:44:55", "", -55, 2412)));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        service = Robolectric.buildService(CollectFingerprintServiceN.class).create().get();
        // Binding hands back this same service instance, so tests can read its counters.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CollectFingerprintServiceN.class), service.onBind(null));
        ((ListView) loadFloors("surveyor1").findViewById(R.id.lvSvyList)).performItemClick(null, 0, 0);
        // The item click downloads the floor first and starts the screen afterwards.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return startNext(CollectFingerprintActivityN.class);
    }

    /** Taps the centre of the floor view: floor-a-1 has line-a1-1 and sp-a1-1 there. */
    public static void tapCenter(Activity activity) {
        View ivFloor = activity.findViewById(R.id.ivFloor);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same time and place make a tap, not a drag.
        ivFloor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, ivFloor.getWidth() / 2f, ivFloor.getHeight() / 2f, 0));
        ivFloor.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, ivFloor.getWidth() / 2f, ivFloor.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Hands the service the intent the screen started it with, as the system would. */
    public void deliverServiceIntent() {
        Intent intent = shadowOf(app).getNextStartedService();
        while (!intent.hasExtra(CollectFingerprintActivityN.KEY_SRVC_STTS)) intent = shadowOf(app).getNextStartedService();
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Walks the line under the centre: collect, one accelerometer event, BLE advertisements until
     * a BLE fingerprint (taken once a second) has counted one, collect complete. Wi-Fi scans come
     * by themselves.
     */
    public void walkingSurvey(CollectFingerprintActivityN activity) throws Exception {
        BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();
        activity.findViewById(R.id.btPstv).performClick();
        deliverServiceIntent();
        // The sensors are the last to start.
        waitFor(() -> shadowOf(sensorManager).hasListener(service));
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0.1f, 9.8f, 0.2f }).build());
        waitFor(() -> {
            // Each pass feeds one advertisement and advances 1.1 s, longer than the once-a-second
            // BLE fingerprint period.
            shadowOf(bleAdapter).getSingleLeScanCallback().onLeScan(bleAdapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), -60, new byte[0]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            // getInfo() is indexed by E_COL_TYPE ordinal.
            return service.getInfo()[E_COL_TYPE.wifi.ordinal()] > 0 && service.getInfo()[E_COL_TYPE.ble.ordinal()] > 0;
        });
        // The second click on the same button completes the collection.
        activity.findViewById(R.id.btPstv).performClick();
        deliverServiceIntent();
        // READY means the service has finished with this survey.
        waitFor(() -> Controller.getInstace().getSrvcStts() == E_SRVC_STTS.READY);
    }

    /** Answers the dialog on screen with its positive button; the answer is handled on the looper. */
    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the app started last, as the system would. */
    public static <T extends Activity> T startNext(Class<T> expected) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // getNextStartedActivity() removes the intent it returns, so each started activity is
        // checked once.
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) fail("expected " + expected.getName() + " but got " + next);
        // Built with the captured intent so its extras reach the activity.
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
