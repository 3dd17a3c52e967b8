/*
 * Collects indoor fingerprint data as an Android IntentService: Wi-Fi scan results, BLE
 * advertisements and motion/pressure sensor readings, written out through FileManagerN and, for
 * path surveys, a database row. Intents carrying a status name drive onHandleIntent on the worker
 * thread: COLLECTING starts the sources the Controller's service type needs, SAVING stops them and
 * writes everything, CANCELING only stops them. Wi-Fi results arrive at a receiver that requests
 * the next scan, BLE samples pile up in mapBleInfo until a BleHandler tick turns them into one
 * fingerprint, and sensor events append to totalSensor. Every callback first checks the Controller
 * status, and cntCollecting keeps per-type counts that getInfo reports to bound clients.
 */
package kr.vallavo.isilab.wstool.services;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kr.vallavo.isilab.wstool.activities.CollectFingerprintActivityN;
import kr.vallavo.isilab.wstool.controller.Controller;
import kr.vallavo.isilab.wstool.database.DatabaseManager;
import kr.vallavo.isilab.wstool.files.FileManagerN;
import kr.vallavo.isilab.wstool.models.BleAP;
import kr.vallavo.isilab.wstool.models.BleFP;
import kr.vallavo.isilab.wstool.models.Point;
import kr.vallavo.isilab.wstool.models.SensorTotal;
import kr.vallavo.isilab.wstool.models.WifiData;
import kr.vallavo.isilab.wstool.models.WifiDataSet;

public class CollectFingerprintServiceN extends IntentService implements SensorEventListener {
	/**
	 * INT_NO_SUPPORT is -1 and INT_ERROR is -2; both are negative so they can't be mistaken for a
	 * real count in cntCollecting or in the array getInfo returns.
	 */
	public static final int INT_INIT = 0, INT_ERROR = INT_INIT - 2, INT_NO_SUPPORT = INT_INIT - 1;
	/**
	 * Matches the eight constants of E_COL_TYPE; cntCollecting and the FileManagerN counters are
	 * indexed by their ordinal.
	 */
	public static final int NUM_OF_TYPE = 8;
	// Service status
	public static enum E_SRVC_STTS {NONE, READY, DETAILED_INFO, COLLECTING, SAVING, CANCELING};
	// Type of service
	public static enum E_SRVC_TYPE {WS, WIFI_SVY_P, WIFI_TST_P, BLE_SVY_P, BLE_TST_P};
	// Type of collected data
	public static enum E_COL_TYPE {wifi, accel, magne, orien, gyro, gravi, press, ble};
	/**
	 * These statuses are refreshed from the hardware each time getWifiStts or getBleStts is
	 * called.
	 */
	public static enum E_WIFI_STTS {ACTIVE, INACTIVE};
	public static enum E_BLE_STTS {ACTIVE, INACTIVE, NOT_SUPPORTED};
	public static enum E_SENSOR_STTS {ENABLE, DISABLE};
	
	/**
	 * onBind returns this binder, and its getService hands bound clients the running instance to
	 * query.
	 */
	private final IBinder binder = new CollectionBinder();
	private WifiManager wifiManager;
	private BroadcastReceiver wifiReceiver;
	private BluetoothAdapter bleAdapter;
	private BluetoothAdapter.LeScanCallback bleScanCallback;
	private SensorManager sensorManager;
	private Sensor accel, orien, magne, gyro, gravi, press;
	/**
	 * flushed is how many leading scans or BLE ticks are dropped before keeping data; collected is
	 * how many kept scans make one point set. Both come from the COLLECTING intent.
	 */
	private int flushed, collected;
	/**
	 * Shared by the Wi-Fi and BLE paths; false means data is still being dropped.
	 */
	private boolean isFlushed = false;
	/**
	 * Replaced with a new list on each startWifi, so each point set gets its own list.
	 */
	private List<WifiData> lWifiFp;
	/**
	 * Bound to the IntentService worker looper, so Wi-Fi broadcasts run on the same thread as
	 * onHandleIntent.
	 */
	private Handler workThrHandler;
	@Deprecated
	private Map<String, List<WifiData>> mapPointIdWifiFp;
	/**
	 * Address to BLE samples heard in the current tick; the scan callback and handleBleEvent both
	 * touch it only under mutex when writing or clearing.
	 */
	private Map<String, BleAP> mapBleInfo;
	private Object mutex = new Object();
	private Map<String, Point> mapPointIdPoint; // Save the points user used
	/**
	 * Number of completed Wi-Fi sets per point id.
	 */
	private Map<String, Integer> mapPointIdCollectedSet;
	/**
	 * One entry per completed Wi-Fi point set, kept until clearAll.
	 */
	private List<WifiDataSet> lWifiDataSet;
	private int[] cntCollecting;	// Count collecting data, it's used only in collecting count(incrementing) and collecting count(detail), so should be cleared in init()
	private Controller controller;
	private BleHandler bleHandler;
	/**
	 * Milliseconds between BLE ticks, so each BLE fingerprint covers about one second of
	 * advertisements.
	 */
	private int bleTimeInterval = 1000;
	private E_WIFI_STTS sttsWifi;
	private E_BLE_STTS sttsBle;
	private E_SENSOR_STTS sttsAccel, sttsMagne, sttsOrien, sttsGravi, sttsGyro, sttsPress;
	private FileManagerN fileManager;
	private SensorTotal totalSensor;
	private String floorId, pathId, pointId;
	private List<BleFP> lBleFp;
	/**
	 * System.nanoTime values marking when the current scan window began.
	 */
	private long wifiScanStime, bleScanStime;
	/**
	 * Coordinates of the current point, taken from the intent and stored with each Point.
	 */
	private double lng, lat;
	/**
	 * Every BLE fingerprint kept per point id across all sets, until clearAll.
	 */
	private Map<String, List<BleFP>> mapPointIdBleFp;
		
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(CollectFingerprintServiceN.class.getName(), "onCreate()");
		Log.i(CollectFingerprintServiceN.class.getName(), "onCreate(). myLooper : " + Looper.myLooper().getThread().getId());
		
		// Controller is a shared singleton that holds the service status and type every callback
		// checks.
		if(controller == null){
			controller = Controller.getInstace();
		}
		
		cntCollecting = new int[NUM_OF_TYPE];
		for(int i = 0; i < NUM_OF_TYPE; i++){
			cntCollecting[i] = 0;
		}
		// Counters and maps are built once per service instance; clearAll empties them between
		// runs.
		fileManager = new FileManagerN(NUM_OF_TYPE);
		mapPointIdPoint = new HashMap<String, Point>();
		mapPointIdWifiFp = new HashMap<String, List<WifiData>>();
		mapPointIdCollectedSet = new HashMap<String, Integer>();
		lWifiDataSet = new ArrayList<WifiDataSet>();
		mapPointIdBleFp = new HashMap<String, List<BleFP>>();
		// WIFI
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if(!wifiManager.isWifiEnabled()){
			sttsWifi = E_WIFI_STTS.INACTIVE;
		}
		else{
			sttsWifi = E_WIFI_STTS.ACTIVE;
		}
		// Built once here; it is only registered while Wi-Fi collection runs.
		if(wifiReceiver == null){
			wifiReceiver = new WifiReceiver(this);
		}
		// BLE
		mapBleInfo = new HashMap<String, BleAP>();
		// Without the BLE feature bleAdapter stays null, and startBle and stopBle skip all adapter
		// calls.
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			sttsBle = E_BLE_STTS.NOT_SUPPORTED;
		else {
			// The callback is built even when the adapter is off, so a later startBle always has
			// one to pass.
			setBleScanCallback();
				
			BluetoothManager blueManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			bleAdapter = blueManager.getAdapter();
			// An adapter that exists but is off is INACTIVE, not NOT_SUPPORTED; getBleStts
			// rechecks it later.
			if(bleAdapter == null || !bleAdapter.isEnabled()){
				sttsBle = E_BLE_STTS.INACTIVE;
			}
			else{
				sttsBle = E_BLE_STTS.ACTIVE;
			}
		}
		
		// Sensor
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// getDefaultSensor returns null when the device lacks that sensor, which is what the
		// DISABLE statuses below record.
		accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magne = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		orien = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		gravi = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		press = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		totalSensor = new SensorTotal();
		if(accel != null)
			sttsAccel = E_SENSOR_STTS.ENABLE;
		else
			sttsAccel = E_SENSOR_STTS.DISABLE;
		if(magne != null)
			sttsMagne = E_SENSOR_STTS.ENABLE;
		else 
			sttsMagne = E_SENSOR_STTS.DISABLE;
		if(orien != null)
			sttsOrien = E_SENSOR_STTS.ENABLE;
		else
			sttsOrien = E_SENSOR_STTS.DISABLE;
		if(gyro != null)
			sttsGyro = E_SENSOR_STTS.ENABLE;
		else
			sttsGyro = E_SENSOR_STTS.DISABLE;
		if(gravi != null)
			sttsGravi = E_SENSOR_STTS.ENABLE;
		else
			sttsGravi = E_SENSOR_STTS.DISABLE;
		if(press != null)
			sttsPress = E_SENSOR_STTS.ENABLE;
		else
			sttsPress = E_SENSOR_STTS.DISABLE;
		// Marks unsupported types as INT_NO_SUPPORT before any collection, since the counters were
		// just zeroed.
		init();
	}
	
	public CollectFingerprintServiceN() {
		// IntentService uses this string to name its worker thread.
		super("Collecting service");
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// A service that ends while collecting lets go of the radios and sensors it holds.
		if(controller.getSrvcStts() == E_SRVC_STTS.COLLECTING){
			stopWifi(); stopBle(); stopSensor();
		}
		super.onDestroy();
		Log.i(CollectFingerprintServiceN.class.getName(), "onDestroy()");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(CollectFingerprintServiceN.class.getName(), "onStartCommand()");
		return super.onStartCommand(intent, flags, startId);
	}
	
	public class CollectionBinder extends Binder{
		public CollectFingerprintServiceN getService(){
			return CollectFingerprintServiceN.this;
		}
	}
	
	/**
	 * Counts distinct points with at least one completed Wi-Fi or BLE set.
	 */
	public int getNumOfColP(){
		return mapPointIdPoint.size();
	}
	
	/**
	 * Unknown point ids report 0 sets.
	 */
	public int getNumOfSvyedWifiSet(String pointId){
		if( mapPointIdCollectedSet.containsKey(pointId) ){
			return mapPointIdCollectedSet.get(pointId);
		}
		else{
			return 0;
		}
	}
	
	/**
	 * Derives the set count from stored BLE fingerprints with integer division: 30 fingerprints
	 * with collected at 10 gives 3 sets.
	 */
	public int getNumOfSvyedBleSet(String pointId){
		if( mapPointIdBleFp.containsKey(pointId) ){
			return mapPointIdBleFp.get(pointId).size() / collected;
		}
		else{
			return 0;
		}
	}
	
	/**
	 * Forwards each broadcast to the service, which holds all the collection state.
	 */
	private static class WifiReceiver extends BroadcastReceiver{
		private CollectFingerprintServiceN service;
		
		public WifiReceiver(CollectFingerprintServiceN service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			service.onWifiReceive(context, intent);
		}
	}
	
	/**
	 * Each broadcast is counted before deciding anything. In WS mode every scan is kept. In point
	 * modes scans are dropped until the count equals flushed, then the counter restarts at 0 and
	 * scans are kept until it reaches collected. With flushed 2 and collected 10, broadcasts 1 and
	 * 2 are dropped, the next 10 are saved, and the tenth ends the set.
	 */
	private void onWifiReceive(Context context, Intent intent) {
		Log.i(CollectFingerprintServiceN.class.getName(), "onReceive()");
		if(controller.getSrvcStts() == E_SRVC_STTS.COLLECTING){
			// Retrieve service type
			E_SRVC_TYPE srvcType = controller.getSrvcType();
			// Count all collecting		
			int cntWifi = ++cntCollecting[E_COL_TYPE.wifi.ordinal()];
			if( (srvcType == E_SRVC_TYPE.WS || isFlushed) ){
				// Save WiFi scan result
				if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
					lWifiFp.add(new WifiData(wifiManager.getScanResults(), wifiScanStime, System.nanoTime()));
				}
				
				// If survey point fingerprint
				if(srvcType == E_SRVC_TYPE.WIFI_SVY_P || srvcType == E_SRVC_TYPE.WIFI_TST_P){
					// On collected
					if(cntWifi == collected){
						// Unregistering before returning stops the scan loop, since no later
						// broadcast will call startScan.
						stopWifi();
						// Send finish intent
						Intent inttFnshSave = new Intent();
						inttFnshSave.setAction(CollectFingerprintActivityN.INTT_FLT_FNSH);
						sendBroadcast(inttFnshSave);
						
						// Adds one to this point's completed Wi-Fi set count.
						if( mapPointIdCollectedSet.containsKey(pointId) ){
							int collected = mapPointIdCollectedSet.get(pointId);
							mapPointIdCollectedSet.put(pointId, collected+1);
						}
						else{
							mapPointIdCollectedSet.put(pointId, 1);
						}
						
						// The set keeps lWifiFp; the next startWifi assigns lWifiFp a new list
						// rather than clearing this one.
						lWifiDataSet.add(new WifiDataSet(pointId, lWifiFp));
						
						if(!mapPointIdPoint.containsKey(pointId)){
							mapPointIdPoint.put(pointId, new Point(pointId, lng, lat));
						}

						// Each set is also written on its own right away; SAVING later writes the
						// whole run.
						fileManager.writePSvyedWifiData(lWifiFp, floorId, pointId, lng, lat);
						return;
					}
				}
			}
			else if( (isFlushed == false) && (cntWifi == flushed) ){	// On flushed
				isFlushed = true;
				cntCollecting[E_COL_TYPE.wifi.ordinal()] = 0;
			}
			// Every path that does not end the set asks for another scan, which keeps the loop
			// going.
			wifiManager.startScan();	// Request next scan
			wifiScanStime = System.nanoTime();
		}
	}

	/**
	 * The callback is created once. Each advertisement heard while collecting adds its RSSI and
	 * time to the BleAP for its address, and the first one from an address creates that entry.
	 */
	private void setBleScanCallback() {
		
		if(bleScanCallback == null){
			bleScanCallback = new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
					Log.i(CollectFingerprintServiceN.class.getName(), "onLeScane()");
					if(controller.getSrvcStts() == E_SRVC_STTS.COLLECTING){
						String addr = device.getAddress();
						// The lookup, insert and update all take the mutex that the tick's
						// snapshot and clear use, so no sample lands in an entry already taken.
						synchronized (mutex) {
							BleAP bleAp = mapBleInfo.get( addr );
							if(bleAp == null){
								Log.i(CollectFingerprintServiceN.class.getName(), "onLeScane() mutext : " + mutex.hashCode());
								mapBleInfo.put(addr, new BleAP(device.getName(), addr, device.getType(), rssi, System.nanoTime()));
							}
							else{
								bleAp.add( rssi, System.nanoTime() );
							}
						}
					}
				}
			};
		}
	}
	
	/**
	 * Runs on each BleHandler tick. A tick only counts when at least one address was heard, so
	 * with collected at 5 and one silent tick, six ticks pass before the set ends. Kept ticks
	 * become one BleFP over the window since bleScanStime. Point modes then stop after collected
	 * counted ticks, the same way the Wi-Fi path does.
	 */
	private void handleBleEvent() {
		Log.i(CollectFingerprintServiceN.class.getName(), "handleBleEvent()");
		Log.i(CollectFingerprintServiceN.class.getName(), "handleBleEvent() accel : "+totalSensor.getAccSize()+" orien : "+totalSensor.getOriSize()+" magne : "+totalSensor.getMagSize()+" garvi : "+totalSensor.getGraSize()+" press : "+totalSensor.getPreSize()+" gyro : "+totalSensor.getGyrSize());
		if(controller.getSrvcStts() == E_SRVC_STTS.COLLECTING){
			// Retrieve service type
			E_SRVC_TYPE srvcType = controller.getSrvcType();
			// Count all collecting
			int cntBle = 0; 
		
			// Silent ticks leave cntBle at 0, produce no fingerprint and are only rescheduled.
			if( !mapBleInfo.isEmpty() ){
				cntBle = ++cntCollecting[E_COL_TYPE.ble.ordinal()];
			}
			
			// WS keeps every non-empty tick; point modes keep ticks only after the flush is done.
			if( (srvcType == E_SRVC_TYPE.WS || isFlushed) && !(mapBleInfo.isEmpty()) ){
				// The snapshot and clear run under the same mutex the scan callback uses, so an
				// address inserted or updated in between is not lost by the clear.
				synchronized (mutex) {
					Log.i(CollectFingerprintServiceN.class.getName(), "handleBleEvent() mutext : " + mutex.hashCode());
					// The values are copied into a new list so the clear below empties the map
					// without emptying this fingerprint.
					List<BleAP> lBleAP = new ArrayList<BleAP>(mapBleInfo.values());
					BleFP bleFP = new BleFP(lBleAP,bleScanStime, System.nanoTime());
					mapBleInfo.clear();
					lBleFp.add(bleFP);
				}
				
				// If survey data
				if(srvcType == E_SRVC_TYPE.BLE_SVY_P || srvcType == E_SRVC_TYPE.BLE_TST_P){
					// On collected
					if(cntBle == collected){
						stopBle();
						// Send finish intent
						Intent inttFnshSave = new Intent();
						inttFnshSave.setAction(CollectFingerprintActivityN.INTT_FLT_FNSH);
						sendBroadcast(inttFnshSave);

						// Later sets at the same point are appended to its existing list; a first
						// set stores this run's list itself.
						if( mapPointIdBleFp.containsKey(pointId) ){
							mapPointIdBleFp.get(pointId).addAll(lBleFp);
						}
						else{
							mapPointIdBleFp.put(pointId, lBleFp);
						}
						if(!mapPointIdPoint.containsKey(pointId)){
							mapPointIdPoint.put(pointId, new Point(pointId, lng, lat));
						}
						
						// Writes this set right away; SAVING later writes all points together.
						fileManager.writePSvyedBleData(lBleFp, floorId, pointId, lng, lat);
						return;
					}
				}
			}
			else if( (isFlushed == false ) && ( cntBle == flushed ) ){	// On flushed
				isFlushed = true;
				cntCollecting[E_COL_TYPE.ble.ordinal()] = 0;
			}
			// The tick chain goes on only while the status is COLLECTING; stopBle stops the radio
			// scan but not this chain.
			if(controller.getSrvcStts() == E_SRVC_STTS.COLLECTING){
				bleHandler.sendMessageDelayed(new Message(), bleTimeInterval);   // Request ble next scan
				bleScanStime = System.nanoTime();
			}
		}
	}
	
	/**
	 * Each reading is stamped with System.nanoTime on arrival rather than the event's own
	 * timestamp. Pressure keeps only its first value, and the other sensors keep three axes.
	 */
	public void onSensorChanged(SensorEvent event) {
		if(controller.getSrvcStts() == E_SRVC_STTS.COLLECTING){
			switch(event.sensor.getType()){
			case Sensor.TYPE_ACCELEROMETER:
				totalSensor.addAcc(System.nanoTime(),event.values[0],event.values[1],event.values[2]);
				cntCollecting[E_COL_TYPE.accel.ordinal()]++;
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				totalSensor.addMag(System.nanoTime(),event.values[0],event.values[1],event.values[2]);
				cntCollecting[E_COL_TYPE.magne.ordinal()]++;
				break;
			case Sensor.TYPE_ORIENTATION:
				totalSensor.addOri(System.nanoTime(),event.values[0],event.values[1],event.values[2]);
				cntCollecting[E_COL_TYPE.orien.ordinal()]++;
				break;
			case Sensor.TYPE_GYROSCOPE:
				totalSensor.addGyr(System.nanoTime(),event.values[0],event.values[1],event.values[2]);
				cntCollecting[E_COL_TYPE.gyro.ordinal()]++;
				break;
			case Sensor.TYPE_GRAVITY:
				totalSensor.addGra(System.nanoTime(),event.values[0],event.values[1],event.values[2]);
				cntCollecting[E_COL_TYPE.gravi.ordinal()]++;
				break;
			case Sensor.TYPE_PRESSURE:
				totalSensor.addPre(System.nanoTime(),event.values[0]);
				cntCollecting[E_COL_TYPE.press.ordinal()]++;
				break;
			}	
		}
	}
	
	/**
	 * Accuracy changes are ignored.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i(CollectFingerprintServiceN.class.getName(), "onHandleIntent(). myLooper : " + Looper.myLooper().getThread().getId());
		Log.i(CollectFingerprintServiceN.class.getName(), "onHandleIntent(). mainLooper : " + Looper.getMainLooper().getThread().getId());
		if(workThrHandler == null){
			workThrHandler = new Handler(Looper.myLooper());
		}
		if(sttsBle == E_BLE_STTS.ACTIVE && bleHandler == null)
			bleHandler = new BleHandler(Looper.myLooper(), this);
		// The extra must be exactly one of the E_SRVC_STTS names for valueOf to accept it.
		E_SRVC_STTS srvcStts = E_SRVC_STTS.valueOf(intent.getStringExtra(CollectFingerprintActivityN.KEY_SRVC_STTS));
		E_SRVC_TYPE srvcType = controller.getSrvcType();
		
		switch (srvcStts) {
		case COLLECTING:	//	Start collecting (surveying)
			// Resets the file manager's counters and state before each new run.
			fileManager.init();
			Log.i(CollectFingerprintServiceN.class.getName(), "onHandleIntent(). collecting");
			// If the extras are missing, flushed defaults to 0 (no warm-up) and collected to 10
			// scans per set.
			flushed = intent.getIntExtra(CollectFingerprintActivityN.KEY_FLUSHED, 0);
			collected = intent.getIntExtra(CollectFingerprintActivityN.KEY_COLLECTED, 10);
			floorId = intent.getStringExtra(CollectFingerprintActivityN.KEY_FLOOR_ID);
			// A path survey is identified by its path id; point modes need the point id and its
			// coordinates.
			if(srvcType == E_SRVC_TYPE.WS) {
				pathId = intent.getStringExtra(CollectFingerprintActivityN.KEY_PATH_ID);
			}
			else {
				pointId = intent.getStringExtra(CollectFingerprintActivityN.KEY_POINT_ID);
				lng = intent.getDoubleExtra(CollectFingerprintActivityN.KEY_LNG, 0.0);
				lat = intent.getDoubleExtra(CollectFingerprintActivityN.KEY_LAT, 0.0);
			}
			switch (srvcType) {
			case WS:
				// A path survey runs all three sources at once; point modes run only their radio.
				startWifi(); startBle(); startSensor(); break;
			case WIFI_SVY_P:
			case WIFI_TST_P:
				startWifi(); break;
			case BLE_SVY_P:
			case BLE_TST_P:
				startBle(); break;
			}
			break;
		// Stops the sources and writes the whole run; the outcome goes back in the finish
		// broadcast.
		case SAVING:		//	Stop collecting (surveying)
			boolean result = false;
			switch (srvcType) {
			case WS:
				stopWifi(); stopBle(); stopSensor();
				// A random id per path survey ties the database row to its written files.
				String      uuId     = UUID.randomUUID().toString();
				DatabaseManager dbManager = new DatabaseManager(this);
				dbManager.open();
				// The row is inserted with the final counts before the files are written; -1 means
				// the insert failed, so nothing is written and result stays false.
				int svyIdx = dbManager.insertCollectedPathInfo(floorId, pathId, uuId,
						cntCollecting[E_COL_TYPE.wifi.ordinal()],
						cntCollecting[E_COL_TYPE.accel.ordinal()],
						cntCollecting[E_COL_TYPE.magne.ordinal()],
						cntCollecting[E_COL_TYPE.orien.ordinal()],
						cntCollecting[E_COL_TYPE.gyro.ordinal()],
						cntCollecting[E_COL_TYPE.gravi.ordinal()],
						cntCollecting[E_COL_TYPE.press.ordinal()],
						cntCollecting[E_COL_TYPE.ble.ordinal()]);
				
				if(svyIdx == -1) {
					dbManager.close();
					break;
				}
				
				result = fileManager.writeWSvyedData(lWifiFp, lBleFp, totalSensor, floorId, pathId, uuId, svyIdx);
				
				// A failed file write removes the row, so the database keeps no entry for a run
				// without files.
				if(!result){
					dbManager.deleteCollectedPathInfo(pathId, svyIdx);
				}
				dbManager.close();
				break;
			case WIFI_SVY_P:
				// Point modes write all sets gathered since the last clearAll, grouped by point.
				result = fileManager.writePSvyedWifiData(lWifiDataSet, mapPointIdPoint, floorId);
				break;
			case WIFI_TST_P:
				result = fileManager.writeTraceWifiData(lWifiDataSet, mapPointIdPoint, floorId, collected);
				break;
			case BLE_SVY_P:
				result = fileManager.writePSvyedBleData(mapPointIdBleFp, mapPointIdPoint, floorId);
				break;
			case BLE_TST_P:
				result = fileManager.writeTraceBleData(mapPointIdBleFp, mapPointIdPoint, floorId, collected);
				break;
			}
			// Runs whether or not the write succeeded, so a new run always starts empty.
			clearAll();
			
			// Send finish intent
			Intent inttFnshSave = new Intent();
			inttFnshSave.setAction(CollectFingerprintActivityN.INTT_FLT_FNSH);
			// The activity learns from this extra whether saving worked.
			inttFnshSave.putExtra(CollectFingerprintActivityN.KEY_SAVING, result);
			sendBroadcast(inttFnshSave);
			break;
		// Cancelling only stops the sources; gathered data stays until the next clearAll.
		case CANCELING:
			switch (srvcType) {
			case WS:
				stopWifi(); stopBle(); stopSensor(); break;
			case WIFI_SVY_P:
			case WIFI_TST_P:
				stopWifi(); break;
			case BLE_SVY_P:
			case BLE_TST_P:
				stopBle(); break;
			}
			break;
		}
	}
	
	/**
	 * Zeroes every counter, then sets INT_NO_SUPPORT for missing hardware. Wi-Fi is never marked
	 * this way, and BLE only when the feature is absent, not when it is off.
	 */
	private void init(){
		for(int i = 0; i < NUM_OF_TYPE; i++){
			cntCollecting[i] = 0;
		}
		// For collecting info
		if(sttsBle == E_BLE_STTS.NOT_SUPPORTED)
			cntCollecting[E_COL_TYPE.ble.ordinal()] = INT_NO_SUPPORT;
		if(sttsAccel == E_SENSOR_STTS.DISABLE)
			cntCollecting[E_COL_TYPE.accel.ordinal()] = INT_NO_SUPPORT;
		if(sttsMagne == E_SENSOR_STTS.DISABLE)
			cntCollecting[E_COL_TYPE.magne.ordinal()] = INT_NO_SUPPORT;
		if(sttsGyro == E_SENSOR_STTS.DISABLE)
			cntCollecting[E_COL_TYPE.gyro.ordinal()] = INT_NO_SUPPORT;
		if(sttsGravi == E_SENSOR_STTS.DISABLE)
			cntCollecting[E_COL_TYPE.gravi.ordinal()] = INT_NO_SUPPORT;
		if(sttsOrien == E_SENSOR_STTS.DISABLE)
			cntCollecting[E_COL_TYPE.orien.ordinal()] = INT_NO_SUPPORT;
		if(sttsPress == E_SENSOR_STTS.DISABLE)
			cntCollecting[E_COL_TYPE.press.ordinal()] = INT_NO_SUPPORT;
			
	}
	/**
	 * lWifiFp and lBleFp are left alone; the next startWifi or startBle replaces them.
	 */
	public void clearAll(){
		init();
		totalSensor.clear();
		mapBleInfo.clear();
		mapPointIdWifiFp.clear();
		mapPointIdCollectedSet.clear();
		mapPointIdBleFp.clear();
		mapPointIdPoint.clear();
		lWifiDataSet.clear();
	}
	
	/**
	 * Rereads the Wi-Fi state on every call, since the user can toggle it while the service lives.
	 */
	public E_WIFI_STTS getWifiStts(){
		if( !wifiManager.isWifiEnabled() ){
			sttsWifi = E_WIFI_STTS.INACTIVE;
		}
		else{
			sttsWifi = E_WIFI_STTS.ACTIVE;
		}
		return sttsWifi;
	}
	
	/**
	 * NOT_SUPPORTED is fixed at creation; the other two states are reread from the adapter.
	 */
	public E_BLE_STTS getBleStts(){
		if(sttsBle == E_BLE_STTS.NOT_SUPPORTED){
			return sttsBle;
		}
		if(bleAdapter == null || !bleAdapter.isEnabled()){
			sttsBle = E_BLE_STTS.INACTIVE;
		}
		else{
			sttsBle = E_BLE_STTS.ACTIVE;
		}
		return sttsBle;
	}
	
	/**
	 * The receiver is registered before the first startScan so the first result is not missed.
	 */
	private void startWifi(){
		cntCollecting[E_COL_TYPE.wifi.ordinal()] = 0;	// Clear total counting
		registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION), null, workThrHandler);
		lWifiFp = new ArrayList<WifiData>();
		// With nothing to flush, the first scan is already kept.
		isFlushed = (flushed == 0);
		
		wifiManager.startScan();	// Request first wifi scan
		wifiScanStime = System.nanoTime();
	}
	
	private void stopWifi(){
		// The receiver is already gone when a point set ended before a cancel or destroy.
		try {
			unregisterReceiver(wifiReceiver);
		} catch (IllegalArgumentException e) {
			Log.i(CollectFingerprintServiceN.class.getName(), "stopWifi(). receiver not registered");
		}
	}
	
	/**
	 * Starts the radio scan at once and schedules the first tick one interval later, so the first
	 * fingerprint covers one full window.
	 */
	private void startBle(){
		if(sttsBle != E_BLE_STTS.NOT_SUPPORTED){
			cntCollecting[E_COL_TYPE.ble.ordinal()] = 0;
			mapBleInfo.clear();
			lBleFp = new ArrayList<BleFP>();
			if(bleHandler == null){
				bleHandler = new BleHandler(Looper.myLooper(), this);
			}
			// isFlushed is shared by wifi and BLE, so in a WS run the later start sets it again.
			isFlushed = (flushed == 0);
			Message msg = new Message();
			bleHandler.sendMessageDelayed(msg, bleTimeInterval);
			bleAdapter.startLeScan(bleScanCallback);
			bleScanStime = System.nanoTime();
		}
	}
	
	/**
	 * Stops only the radio scan; a tick already queued still runs and reschedules while the status
	 * is COLLECTING.
	 */
	private void stopBle(){
		if(sttsBle != E_BLE_STTS.NOT_SUPPORTED){
			bleAdapter.stopLeScan(bleScanCallback);
		}
	}
	
	/**
	 * Counters are reset only for present sensors, so missing ones keep INT_NO_SUPPORT from init.
	 */
	private void startSensor(){
		totalSensor.clear();
		
		if(sttsAccel == E_SENSOR_STTS.ENABLE){
			sensorManager.registerListener(this, accel, SensorManager.SENSOR_DELAY_FASTEST);
			totalSensor.setOnAcc(true);
			cntCollecting[E_COL_TYPE.accel.ordinal()] = 0;
		}
		if(sttsMagne == E_SENSOR_STTS.ENABLE){
			sensorManager.registerListener(this, magne, SensorManager.SENSOR_DELAY_FASTEST);
			totalSensor.setOnMag(true);
			cntCollecting[E_COL_TYPE.magne.ordinal()] = 0;
		}
		if(sttsOrien == E_SENSOR_STTS.ENABLE){
			sensorManager.registerListener(this, orien, SensorManager.SENSOR_DELAY_FASTEST);
			totalSensor.setOnOri(true);
			cntCollecting[E_COL_TYPE.orien.ordinal()] = 0;
		}
		if(sttsGyro == E_SENSOR_STTS.ENABLE){
			sensorManager.registerListener(this, gyro, SensorManager.SENSOR_DELAY_FASTEST);
			totalSensor.setOnGyr(true);
			cntCollecting[E_COL_TYPE.gyro.ordinal()] = 0;
		}
		if(sttsGravi == E_SENSOR_STTS.ENABLE){
			sensorManager.registerListener(this, gravi, SensorManager.SENSOR_DELAY_FASTEST);
			totalSensor.setOnGra(true);
			cntCollecting[E_COL_TYPE.gravi.ordinal()] = 0;
		}
		if(sttsPress == E_SENSOR_STTS.ENABLE){
			sensorManager.registerListener(this, press, SensorManager.SENSOR_DELAY_FASTEST);
			totalSensor.setOnPre(true);
			cntCollecting[E_COL_TYPE.press.ordinal()] = 0;
		}
	}
	
	private void stopSensor(){
		// Removes this listener from all sensors in one call.
		sensorManager.unregisterListener(this);
	}
	
	/**
	 * Holds the service weakly so queued ticks don't keep it alive; a tick that finds it gone does
	 * nothing.
	 */
	private static class BleHandler extends Handler{
		private WeakReference<CollectFingerprintServiceN> mService;
		public BleHandler(Looper looper, CollectFingerprintServiceN service) {
			super(looper);
			this.mService = new WeakReference<CollectFingerprintServiceN>(service);
		}
		
		public void handleMessage(Message msg) {
			CollectFingerprintServiceN service = mService.get();
			if(service != null){
				service.handleBleEvent();
			}
		};
	}
	
	/**
	 * While COLLECTING this returns the live cntCollecting array itself. While SAVING it returns
	 * the file manager's saved counts turned into percentages. Every other status returns null.
	 */
	public int[] getInfo(){
		int[] info	= null;
		int wifiFp, traceFp, totalFp;
		// Retrieve service status and type
		E_SRVC_STTS srvcStts = controller.getSrvcStts();
		E_SRVC_TYPE srvcType = controller.getSrvcType();
		E_COL_TYPE[] colTypes = E_COL_TYPE.values();
		switch (srvcStts){
		case SAVING:
			info = fileManager.getSavedCntInfo();
			switch (srvcType) {	// Calculate progress
			case WIFI_TST_P:
			case WIFI_SVY_P:
				wifiFp = info[E_COL_TYPE.wifi.ordinal()];
				// With 3 points and collected at 10 the total is 30, so 15 saved gives 50.
				totalFp = mapPointIdPoint.size() * collected;
				info[E_COL_TYPE.wifi.ordinal()] = (int) Math.round( ( 100.0 * wifiFp ) / totalFp );
				break;
			case BLE_TST_P:
			case BLE_SVY_P:
				// BLE point modes read and write their percentage in the wifi slot, like the Wi-Fi
				// modes.
				traceFp = info[E_COL_TYPE.wifi.ordinal()];
				totalFp = mapPointIdPoint.size() * collected;
				info[E_COL_TYPE.wifi.ordinal()] = (int) Math.round( ( 100.0 * traceFp ) / totalFp );
				break;
			case WS:
				Log.w(CollectFingerprintServiceN.class.getName(),"getInfo(). cntCollecting[0] : " + cntCollecting[0] + " cntCollecting[1] : " 
						+ cntCollecting[1] + " cntCollecting[2] : " 
						+ cntCollecting[2] + " cntCollecting[3] : " + cntCollecting[3] + " cntCollecting[4] : " 
						+ cntCollecting[4] + " ");
				Log.w(CollectFingerprintServiceN.class.getName(),"getInfo(). savedCnt[0] : " + info[0] + " savedCnt[1] : " + info[1] + " savedCnt[2] : " 
						+ info[2] + " savedCnt[3] : " + info[3] + " savedCnt[4] : " 
						+ info[4] + " ");
				// Each type's saved count is turned into a percentage of its collected count: 450
				// of 900 accel readings gives 50, and 0 saved of 0 collected gives 100.
				// Unsupported types stay INT_NO_SUPPORT, a saved count still at
				// FileManagerN.INT_INIT gives 0, and any other mix gives INT_ERROR.
				for(int i = 0; i < colTypes.length; i++){
					int idx = colTypes[i].ordinal();
					if(colTypes[i].name().equals(E_COL_TYPE.ble.name())){
						Log.e(CollectFingerprintServiceN.class.getName(),"savedCnt[idx] : " + info[idx] + " cntCollecting[idx] : " + cntCollecting[idx]);
					}
					if(cntCollecting[idx] == INT_NO_SUPPORT){	// Type not supported
						info[idx] = INT_NO_SUPPORT;
					}
					else if( info[idx] == FileManagerN.INT_INIT ){	// Nothing saved for this type
						info[idx] = 0;
					}
					else if( (info[idx] > 0) && (cntCollecting[idx] > 0) ){	// Calculate progress
						info[idx] = (int) Math.round( (100.0 * info[idx]) / (cntCollecting[idx]) );
					}
					else if( (info[idx] == 0) && (cntCollecting[idx] == 0) ){	// Empty collected
						info[idx] = 100;
					}
					else{	// Unexpected error
						info[idx] = INT_ERROR;
					}
				}
				break;
			}
			break;
		case COLLECTING:
			info = cntCollecting;
			break;
		case DETAILED_INFO:
		case NONE:
		case READY:
		case CANCELING:
		default:
			break;
		}
		
		return info;
	}
}
