/*
 * Writes data collected on an Android device as hand-built JSON text files under a "walking
 * survey" folder on external storage. The data covers Wi‑Fi scan results, BLE fingerprints and
 * motion or pressure sensor samples; the class can also download a floor image, read a stored file
 * back into a JSONObject, and delete stored folders. Each public write call first runs init() to
 * reset the per-type counters, then builds a folder path from getRootFolderPath() plus floor, path
 * or point ids, opens timestamped files there and hands the writers to private helpers that stream
 * JSON fragments. While streaming, the helpers record in the saved* fields how many records of
 * each type reached the file. getSavedCntInfo copies those counts into an array, so it must be
 * read after a write call and before the next one resets them.
 */
package kr.vallavo.isilab.wstool.files;

import android.net.wifi.ScanResult;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.vallavo.isilab.wstool.controller.Controller;
import kr.vallavo.isilab.wstool.database.models.PathIdPathSvyIdx;
import kr.vallavo.isilab.wstool.models.BleAP;
import kr.vallavo.isilab.wstool.models.BleFP;
import kr.vallavo.isilab.wstool.models.Floor;
import kr.vallavo.isilab.wstool.models.Point;
import kr.vallavo.isilab.wstool.models.SensorTotal;
import kr.vallavo.isilab.wstool.models.WifiData;
import kr.vallavo.isilab.wstool.models.WifiDataSet;
import kr.vallavo.isilab.wstool.services.CollectFingerprintServiceN;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counters live on the instance and every public write entry point resets them, so one instance
 * reports only its most recent write; no method takes a lock.
 */
public class FileManagerN {
	
	/**
	 * Marks a type whose file write failed in writeWSvyedData. It is distinct from INT_INIT, so a
	 * caller of getSavedCntInfo can tell "failed" (-2) apart from "not written" (-1).
	 */
	public static final int INT_ERROR					= -2;
	/**
	 * Value a counter keeps when its type was not written since the last init(), for example a
	 * sensor that is switched off or a null fingerprint list.
	 */
	public static final int INT_INIT 					= -1;
	
	/**
	 * Subfolder of the root that holds walking-survey output; writeWSvyedData, getWSvyedFolderPath
	 * and the public removeFiles all build their paths from it.
	 */
	private static final String FOLD_NAME_WS 			= "WSvyed";
	
	/**
	 * Length of the array returned by getSavedCntInfo. It must be larger than every E_COL_TYPE
	 * ordinal assigned there, or that method throws ArrayIndexOutOfBoundsException.
	 */
	private int numOfType;
	
	/**
	 * Set to i + 1 after each BLE fingerprint with at least one AP is written, and to 0 for an
	 * empty list, so it ends as one past the index of the last non-empty fingerprint.
	 */
	private int savedBleFp;
	
	/**
	 * Sensor sample counts. updateCntOfSavedSensor raises them after each sample, so if an
	 * IOException stops a file midway, they show how many samples were written before it until
	 * writeWSvyedData overwrites them with INT_ERROR.
	 */
	private int savedPress;
	private int savedGravi;
	private int savedGyro;
	private int savedOrien;
	private int savedMagne;
	private int savedAccel;
	/**
	 * Number of Wi‑Fi scans, or trace points, written by the most recent Wi‑Fi helper; 0 means an
	 * empty list was written.
	 */
	private int savedWiFiFp;
	
	/**
	 * numOfType fixes the size of the count array that getSavedCntInfo builds.
	 */
	public FileManagerN(int numOfType) {
		this.numOfType = numOfType;
		init();
	}
	
	/**
	 * Leaves numOfType at 0, so getSavedCntInfo on such an instance indexes an empty array; this
	 * constructor only suits callers that never ask for counts.
	 */
	public FileManagerN() {
		this.numOfType = 0;
		init();
	}
	
	/**
	 * Called at the start of every public write method, so counts from an earlier call never leak
	 * into the next report.
	 */
	public void init() {
		savedBleFp = INT_INIT;
		
		savedPress = INT_INIT;
		savedGravi = INT_INIT;
		savedGyro = INT_INIT;
		savedOrien = INT_INIT;
		savedMagne = INT_INIT;
		savedAccel = INT_INIT;
		savedWiFiFp = INT_INIT;
		
	}
	
	/**
	 * Fetches imageUrl with GET and stores it as <root>/walking survey/image/<floorId>.<imgType>,
	 * returning that path. It returns null if the URL is malformed or any exception is thrown. The
	 * byte count is compared with Content-Length only for logging, so a short download still
	 * returns the path.
	 */
	public String writeImageInDevice(String imageUrl, String floorId, String imgType) {
		URL url = null;
		String savedImgPath = null;
		HttpURLConnection conn = null;
		FileOutputStream fileOutput = null;
		int totalSize = 0;
		int downloadedSize = 0;
		InputStream is = null;
		
		try{
			url = new URL(imageUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.connect();
			File root = Environment.getExternalStorageDirectory().getAbsoluteFile();
		    File fileToSave = null;
		    // The mkdirs result is not checked; if the folder cannot be made, createNewFile or
		    // FileOutputStream throws IOException, and the catch below turns that into a null
		    // return.
		    File pngDir = new File(root + "/walking survey/image/");
		    if (!pngDir.isDirectory())
		    	pngDir.mkdirs();
		    String filePath = root + "/walking survey/image/" + floorId + "." + imgType;
		    // the path is returned even if the download turns out incomplete
		    savedImgPath = filePath;
		    fileToSave = new File(filePath);
		    
		    // createNewFile returns false when the file already exists; deleting and recreating it
		    // replaces an image saved earlier for the same floor and type.
		    if(!fileToSave.createNewFile()){
		    	fileToSave.delete();			    	
		    	fileToSave = new File(filePath);
		    	fileToSave.createNewFile();
		    }
	        fileOutput = new FileOutputStream(fileToSave);
	        InputStream inputStream = conn.getInputStream();
		    totalSize = conn.getContentLength();
		    byte[] buffer = new byte[1024];
		    int bufferLength = 0;
		    // With a non-empty buffer, read returns at least one byte or -1 at end of stream, so
		    // "> 0" acts as the end-of-data test.
		    while((bufferLength = inputStream.read(buffer)) > 0) {
		        fileOutput.write(buffer, 0, bufferLength);
		        
		        downloadedSize += bufferLength;
		    }		   		    
		    // Example: a Content-Length of 20480 with 20480 bytes read logs success. When the
		    // server sends no length, getContentLength gives -1 and the failure line is logged
		    // even for a complete file; the path is returned either way.
		    if(downloadedSize == totalSize) {
		    	savedImgPath  = fileToSave.getPath();
		    	Log.e(FileManagerN.class.getName(), "writeImageInDevice(). Success. The file path is " + savedImgPath);
		    } else {
		    	Log.e(FileManagerN.class.getName(), "writeImageInDevice(). Fail. downloaded size : " + downloadedSize + "totalSize : " + totalSize);
		    }
		} catch (MalformedURLException e) {
			Log.e(FileManagerN.class.getName(), "writeImageInDevice(). Failed. MalformedURLException error " + e.getMessage());
			savedImgPath = null;
		} catch (IOException e) {
			Log.e(FileManagerN.class.getName(), "writeImageInDevice(). Failed. IOException error " + e.getMessage());
			savedImgPath = null;
		} catch (Exception e) {
			Log.e(FileManagerN.class.getName(), "writeImageInDevice(). Failed. Exception error " + e.getMessage());
			savedImgPath = null;
		} finally {
			// Closes the output file and disconnects. An IOException here is only logged and
			// leaves the already chosen return value unchanged.
			try {
				if (fileOutput != null) {
					fileOutput.close();
				}
				if (is != null) {
					is.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException e) {
				Log.e(FileManagerN.class.getName(), "writeImageInDevice(). Failed. finally error " + e.getMessage());
			}
		}
	    return savedImgPath;
	}
	
	/**
	 * Writes one walking survey, one timestamped file per data type, into
	 * WSvyed/<floorId>/<pathId>/<svyIdx>/. Wi‑Fi and BLE are skipped when their list is null, and
	 * each sensor is skipped unless its isOn flag is set; totalSensor itself must not be null. A
	 * failure in one type does not stop the others, and the return value is false if any type
	 * failed.
	 */
	public boolean writeWSvyedData(List<WifiData> lWifiFp, List<BleFP> lBleFp, SensorTotal totalSensor, String floorId, String pathId, String uuId, int svyIdx){
		boolean result = true;
		Log.w(CollectFingerprintServiceN.class.getName(), "writeWSvyedData(). ");
		
		// Resets the counters so that every skipped type reports INT_INIT (-1) through
		// getSavedCntInfo.
		init();
		
		// Example: floorId "F1", pathId "P3" and svyIdx 2 give <root>/walking
		// survey/WSvyed/F1/P3/2/; all files of this survey share the folder and differ by prefix
		// and timestamp.
		String strFolderPath = getRootFolderPath() + FOLD_NAME_WS + "/" + floorId + "/" + pathId + "/" + svyIdx + "/";
		// On failure the partial count left by the helper is replaced with INT_ERROR, so the
		// caller sees -2 instead of a number of records.
		if(lWifiFp != null && (! writeWSvyedWifiData(lWifiFp, pathId, uuId, strFolderPath)))
			savedWiFiFp = INT_ERROR;
		if(lBleFp != null && (! writeWSvyedBleData(lBleFp, pathId, uuId, strFolderPath)))
			savedBleFp = INT_ERROR;
		// getAccT() is the time
		if(totalSensor.isOnAcc() && (! writeSensorData(totalSensor.getAccT(), totalSensor.getAccX(), 
					totalSensor.getAccY(), totalSensor.getAccZ(), totalSensor.getAccSize(), 
					pathId, uuId, strFolderPath, CollectFingerprintServiceN.E_COL_TYPE.accel)))
			savedAccel = INT_ERROR;
		if(totalSensor.isOnMag() && ! writeSensorData(totalSensor.getMagT(), totalSensor.getMagX(),
				  	totalSensor.getMagY(), totalSensor.getMagZ(), totalSensor.getMagSize(), 
				    pathId, uuId, strFolderPath, CollectFingerprintServiceN.E_COL_TYPE.magne))
			savedMagne = INT_ERROR;
		if(totalSensor.isOnGra() && ! writeSensorData(totalSensor.getGraT(), totalSensor.getGraX(),
					totalSensor.getGraY(), totalSensor.getGraZ(), totalSensor.getGraSize(), 
				  	pathId, uuId, strFolderPath, CollectFingerprintServiceN.E_COL_TYPE.gravi))
			savedGravi = INT_ERROR;
		if(totalSensor.isOnOri() && (! writeSensorData(totalSensor.getOriT(), totalSensor.getOriX(),
					  totalSensor.getOriY(), totalSensor.getOriZ(), totalSensor.getOriSize(), 
					  pathId, uuId, strFolderPath, CollectFingerprintServiceN.E_COL_TYPE.orien)))
			savedOrien = INT_ERROR;
		if(totalSensor.isOnGyr() && ! writeSensorData(totalSensor.getGyrT(), totalSensor.getGyrX(),
					totalSensor.getGyrY(), totalSensor.getGyrZ(), totalSensor.getGyrSize(), 
					pathId, uuId, strFolderPath, CollectFingerprintServiceN.E_COL_TYPE.gyro))
			savedGyro = INT_ERROR;
		// Pressure has a single value per sample, so Y and Z are passed as null; writeSensorInJson
		// never reads them for the press type.
		if(totalSensor.isOnPre() && ! writeSensorData(totalSensor.getPreT(), totalSensor.getPreX(),
				    null, null, totalSensor.getPreSize(), 
				    pathId, uuId, strFolderPath, CollectFingerprintServiceN.E_COL_TYPE.press))
			savedPress = INT_ERROR;
		
		// Any type that failed makes the result false, and still shows INT_ERROR (-2) in
		// getSavedCntInfo.
		if(savedWiFiFp == INT_ERROR
			|| savedBleFp == INT_ERROR
			|| savedAccel == INT_ERROR
			|| savedGyro == INT_ERROR
			|| savedOrien == INT_ERROR
			|| savedMagne == INT_ERROR
			|| savedGravi == INT_ERROR
			|| savedPress == INT_ERROR) 
			result = false;
		
		return result;
	}
	
	/**
	 * Writes one Wi‑Fi file per point into PSvyed/wifi/survey/<floorId>/<pointId>/. It stops at
	 * the first failing point, leaving later points unwritten. Every key must have a Point in
	 * mapPointIdPoint, because point.getLng() is called on the looked-up value. savedWiFiFp ends
	 * up describing only the last point written.
	 */
	public boolean writePSvyedWifiData(Map<String, List<WifiData>> mapPointIdWifiFp, Map<String, Point> mapPointIdPoint, String floorId) {
		boolean result = true;
		
		init();
		
		// Points are visited in the map's own key order, which a HashMap does not fix, so the
		// order of file creation can vary between runs.
		Iterator<String> itrPointId = mapPointIdWifiFp.keySet().iterator();
		while (itrPointId.hasNext()) {
			String pointId = itrPointId.next();
			String strFolderPath = getRootFolderPath() + "PSvyed/wifi/survey/" + floorId + "/" + pointId + "/";
			Point point = mapPointIdPoint.get(pointId);
			List<WifiData> lFp = mapPointIdWifiFp.get(pointId);
			if(! writePSvyedWifiData(lFp, pointId, point.getLng(), point.getLat(), strFolderPath)) {
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Same as the map version, but points are visited in list order and each WifiDataSet's pointId
	 * must be a key of mapPointIdPoint.
	 */
	public boolean writePSvyedWifiData(List<WifiDataSet> lWifiDataSet, Map<String, Point> mapPointIdPoint, String floorId) {
		boolean result = true;
		
		init();
		
		for(WifiDataSet wifiDataSet : lWifiDataSet) {
			String pointId = wifiDataSet.getPointId();
				
			String strFolderPath = getRootFolderPath() + "PSvyed/wifi/survey/" + floorId + "/" + pointId + "/";
				
			Point point = mapPointIdPoint.get(pointId);
			List<WifiData> lFp = wifiDataSet.getlWifiData();
			if( ! writePSvyedWifiData(lFp, pointId, point.getLng(), point.getLat(), strFolderPath)) {
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Writes a single point into the separate TEMP/PSvyed/wifi/survey subtree. The call below
	 * resolves to the private overload by parameter types: (List, String, double, double, String)
	 * against this method's (List, String, String, double, double).
	 */
	public boolean writePSvyedWifiData(List<WifiData> lFp, String floorId, String pointId, double lng, double lat) {		
		init();
			
		String strFolderPath = getRootFolderPath() + "TEMP/PSvyed/wifi/survey/" + floorId + "/" + pointId + "/";
			
		return writePSvyedWifiData(lFp, pointId, lng, lat, strFolderPath);
	}
	
	/**
	 * BLE counterpart of the map-based Wi‑Fi method: one pair of BLE files per point under
	 * PSvyed/ble/survey/<floorId>/<pointId>/, stopping at the first failing point.
	 */
	public boolean writePSvyedBleData(Map<String, List<BleFP>> mapPointIdBleFp, Map<String, Point> mapPointIdPoint, String floorId) {
		boolean result = true;
		
		init();
		
		Iterator<String> itrPointId = mapPointIdBleFp.keySet().iterator();
		while (itrPointId.hasNext()) {
			String pointId = itrPointId.next();
			String strFolderPath = getRootFolderPath() + "PSvyed/ble/survey/" + floorId + "/" + pointId + "/";
			
			Point point = mapPointIdPoint.get(pointId);
			List<BleFP> lFp = mapPointIdBleFp.get(pointId);
			if(! writePSvyedBleData(lFp, pointId, point.getLng(), point.getLat(), strFolderPath)) {
				result = false;
				break;
			}
		}
		
		return result;
		
	}
	
	/**
	 * Writes one point's BLE fingerprints into the TEMP/PSvyed/ble/survey subtree by delegating to
	 * the private overload.
	 */
	public boolean writePSvyedBleData(List<BleFP> lFp, String floorId, String pointId, double lng, double lat) {		
		init();
			
		String strFolderPath = getRootFolderPath() + "TEMP/PSvyed/ble/survey/" + floorId + "/" + pointId + "/";
			
		return writePSvyedBleData(lFp, pointId, lng, lat, strFolderPath);
	}

	
	/**
	 * Turns per-point scan lists into traces. Scan j of every point forms trace j, and each trace
	 * is written as a file pair to PSvyed/wifi/test/<floorId>/. Example: 3 points with 2 scans
	 * each and collected = 2 give a 2×3 table and files wifi_0_… and wifi_1_…. Each point list
	 * must hold exactly collected entries: a longer list overflows the table, and a shorter one
	 * leaves null slots that the JSON writers dereference.
	 */
	public boolean writeTraceWifiData(Map<String, List<WifiData>> mapPointIdWifiFp, Map<String, Point> mapPointIdPoint, String floorId, int collected) {
		boolean result = true;
		
		init();
		
		// Rows are sized by collected and columns by the number of known points, so
		// mapPointIdWifiFp may not have more keys than mapPointIdPoint.
		WifiData[][] arrTrace = new WifiData[collected][mapPointIdPoint.size()];
		Point[] arrPoint = new Point[mapPointIdPoint.size()];
		int i = 0;
		
		
		Iterator<String> itrPointId = mapPointIdWifiFp.keySet().iterator();
		while (itrPointId.hasNext()) {
			String pointId = itrPointId.next();
			
			Point point = mapPointIdPoint.get(pointId);
			List<WifiData> lFp = mapPointIdWifiFp.get(pointId);
			
			arrPoint[i] = point;
			for(int j = 0; j < lFp.size(); j++) {
				// Transposes the data: column i is the point, row j the scan index, so arrTrace[j]
				// lists one scan per point in iteration order, matching arrPoint.
				arrTrace[j][i] = lFp.get(j);
			}
			
			++i;
		}
		
		
		String strFolderPath = getRootFolderPath() + "PSvyed/wifi/test/" + floorId + "/";
		// j becomes the file index, so trace files are numbered from 0 to collected - 1; the loop
		// stops at the first trace that fails.
		for(int j = 0; j<collected; j++) {
			if (! writeTraceWifiData(arrTrace[j], arrPoint, strFolderPath, j)) {
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * List-based version of the trace writer. It keeps list order for columns and writes into
	 * PSvyed/wifi/testTrajectory/<floorId>/ instead of the test folder. The same rule holds: each
	 * list must have exactly collected entries.
	 */
	public boolean writeTraceWifiData(List<WifiDataSet> lWifiDataSet, Map<String, Point> mapPointIdPoint, String floorId, int collected) {
		boolean result = true;
		
		init();
		
		WifiData[][] arrTrace = new WifiData[collected][lWifiDataSet.size()];
		Point[] arrPoint = new Point[lWifiDataSet.size()];
		int i = 0;
		
		
		for(WifiDataSet wifiDataSet : lWifiDataSet) {
			String pointId = wifiDataSet.getPointId();
			
			Point point = mapPointIdPoint.get(pointId);
			List<WifiData> lFp = wifiDataSet.getlWifiData();
			
			arrPoint[i] = point;
			for(int j = 0; j < lFp.size(); j++) {
				arrTrace[j][i] = lFp.get(j);
			}
			
			++i;
		}
		
		
		String strFolderPath = getRootFolderPath() + "PSvyed/wifi/testTrajectory/" + floorId + "/";
		for(int j = 0; j < collected; j++) {
			if(! writeTraceWifiData(arrTrace[j], arrPoint, strFolderPath, j)) {
				result = false;
				break;
			}
		}
		
		return result;
	}

	/**
	 * BLE counterpart of the map-based trace writer, producing ble_<j>_… file pairs in
	 * PSvyed/ble/test/<floorId>/.
	 */
	public boolean writeTraceBleData(Map<String, List<BleFP>> mapPointIdBleFp, Map<String, Point> mapPointIdPoint, String floorId, int collected) {
		boolean result = true;
		
		init();
		
		BleFP[][] arrTrace = new BleFP[collected][mapPointIdPoint.size()];
		Point[] arrPoint = new Point[mapPointIdPoint.size()];
		int i = 0;
		
		
		Iterator<String> itrPointId = mapPointIdBleFp.keySet().iterator();
		while (itrPointId.hasNext()) {
			String pointId = itrPointId.next();
			
			Point point = mapPointIdPoint.get(pointId);
			List<BleFP> lFp = mapPointIdBleFp.get(pointId);
			
			arrPoint[i] = point;
			for(int j = 0; j < lFp.size(); j++) {
				arrTrace[j][i] = lFp.get(j);
			}
			
			++i;
		}
		
		
		String strFolderPath = getRootFolderPath() + "PSvyed/ble/test/" + floorId + "/";
		for(int j = 0; j<collected; j++) {
			if (! writeTraceBleData(arrTrace[j], arrPoint, strFolderPath, j)) {
				result = false;
				break;
			}
		}
		
		
		return result;
	}
	
	/**
	 * Writes one trace twice, as wifi_<idx>_<time>.txt in the pointByPoint layout and as
	 * wifi_<idx>_<time>_DB_format.txt in the record-per-point layout. Both helpers either return
	 * true or throw, so result becomes false only through the catch blocks or a failed close.
	 */
	private boolean writeTraceWifiData(WifiData[] arrTrace, Point[] arrPoint, String strFolderPath, int idx) {
		boolean result = true;
		
		File dir = new File(strFolderPath);
		if (! dir.isDirectory()) {
			if (dir.mkdirs() == false) {
				Log.e(FileManagerN.class.getName(), "writeTraceWifiData(). fail to make dir. ALREADY exists");
			}
		}
		
		BufferedWriter bfWriter = null;
		BufferedWriter bfWriterDBformat = null;
		
		try {
			
			// getStrCurTime is called separately for each name, so when the calls fall on either
			// side of a second boundary, the two files carry different timestamps.
			bfWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strFolderPath + "wifi_" + idx + "_" + getStrCurTime() + ".txt"), "UTF-8"));
			bfWriterDBformat = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strFolderPath + "wifi_" + idx + "_" + getStrCurTime() + "_DB_format.txt"), "UTF-8"));

			result = writeWifiTraceJson(bfWriter,arrTrace, arrPoint);
			result = writeWifiTraceJsonDBformat(bfWriterDBformat,arrTrace, arrPoint);

		} catch (FileNotFoundException e) {
			Log.e(FileManagerN.class.getName(), "writeTraceWifiData(). Error FileNotFoundException. Message : " + e.getMessage());
			result = false;
		} catch (IOException e) {
			Log.e(FileManagerN.class.getName(), "writeTraceWifiData(). Error IOException. Message : " + e.getMessage());
			result = false;
		} finally {
			// Closing flushes the buffered text; an IOException here returns false even though the
			// other writer may still be open when the first one fails.
			if( bfWriter != null) {
				try {
					bfWriter.close();
				} catch (IOException e) {
					Log.e(FileManagerN.class.getName(), "writeTraceWifiData(). Error while flushing or closeing bufferedOut. Message : " + e.getMessage());
					return false;
				} 
			} 
			if( bfWriterDBformat != null) {
				try {
					bfWriterDBformat.close();
				} catch (IOException e) {
					Log.e(FileManagerN.class.getName(), "writeTraceWifiData(). Error while flushing or closeing bufferedOut. Message : " + e.getMessage());
					return false;
				} 
			}
		}
		
		return result;
	}
	
	/**
	 * Streams
	 * {"pointByPoint":[{"coordinate":[lng,lat],"fingerprint":{"wifi":[{"bssid":…,"rss":…,"ssid":…},…]}},…]}.
	 * Each point is written as soon as it is built, and savedWiFiFp counts the points already
	 * written. arrPoint must have at least as many entries as arrTrace.
	 */
	private boolean writeWifiTraceJson(BufferedWriter bfWriter, WifiData[] arrTrace, Point[] arrPoint) throws IOException {
		boolean result = false;
		String text = "";
		
		text = text + "{\"pointByPoint\":[";
		
		for(int i = 0; i < arrTrace.length; i++) {
			// A comma precedes every point after the first, so the array stays valid JSON without
			// a trailing comma.
			if (i > 0)
				text = text + ",{";
			else
				text = text + "{";
			
			text = text + "\"coordinate\":[";
			Point point = arrPoint[i];
			text = text + point.getLng() + ",";
			text = text + point.getLat();
			text = text + "],";
			text = text + "\"fingerprint\":{";
			text = text + "\"wifi\":[";
			
			List<ScanResult> lAp = arrTrace[i].getListsScanResult();

			for (int j = 0; j < lAp.size(); j++) {
				
				ScanResult ap = lAp.get(j);

				if (j > 0)
					text = text + ",{";
				else
					text = text + "{";
				
				String bssid = ap.BSSID;
				text = text + "\"bssid\":\"" + bssid + "\",";
				int rssi = ap.level;
				text = text + "\"rss\":" + rssi + ",";
				String ssid = ap.SSID;
				// The SSID goes through filterSsid, which drops non-ASCII characters and escapes
				// quotes and backslashes; the BSSID is written as it is.
				text = text + "\"ssid\":\"" + filterSsid(ssid) + "\"";
				
				text = text + "}";				
			}
			
			text = text + "]";
			text = text + "}";
			
			text = text + "}";

			bfWriter.write(text.toCharArray());
			text = "";
			// After a throw partway through, this shows how many points reached the writer.
			savedWiFiFp = i + 1;
		}
		text = text + "]}";
		
		bfWriter.write(text.toCharArray());
		result = true;
		
		return result;
	}
	
	/**
	 * Streams a JSON array with one record per point: a loc object holding a GeoJSON-style Point,
	 * fixed alt and error of 0.0, a time of 0, and floor number, id and building name taken from
	 * the Controller's current floor, which must not be null. This writer does not touch the
	 * counters.
	 */
	private boolean writeWifiTraceJsonDBformat(BufferedWriter bfWriter, WifiData[] arrTrace, Point[] arrPoint)  throws IOException {
		boolean result = false;
		String text = "";
		Floor floor = Controller.getInstace().getFloor();
		text = text + "[";
		
		for(int i = 0; i < arrTrace.length; i++) {
			if (i > 0)
				text = text + ",{";
			else
				text = text + "{";
			
			Point point = arrPoint[i];
			text = text + "\"loc\":{";
			text = text + "\"lnglat\":{";
			text = text + "\"type\":\"Point\",";
			// Coordinates follow GeoJSON order, longitude first and latitude second, the same
			// order as in the pointByPoint file.
			text = text + "\"coordinates\":[";
			text = text + point.getLng();
			text = text + ",";
			text = text + point.getLat();
			text = text + "]";
			text = text + "},";
			
			text = text + "\"alt\":" + 0.0 + ",";
			text = text + "\"level\":" + floor.getFloorNumber() + ",";
			text = text + "\"floorID\":\"" + floor.get_id() + "\",";
			text = text + "\"bd\":\"" +floor.getBuildingName() + "\",";
			text = text + "\"error\":" + 0.0;
			text = text + "},";
			
			text = text + "\"time\":" + 0 + ",";
			text = text + "\"wifi\":[";
			List<ScanResult> lAp = arrTrace[i].getListsScanResult();

			for (int j = 0; j < lAp.size(); j++) {
				
				ScanResult ap = lAp.get(j);

				if (j > 0)
					text = text + ",{";
				else
					text = text + "{";
				
				String bssid = ap.BSSID;
				text = text + "\"bssid\":\"" + bssid + "\",";
				int rssi = ap.level;
				text = text + "\"rss\":" + rssi + ",";
				String ssid = ap.SSID;
				text = text + "\"ssid\":\"" + filterSsid(ssid) + "\"";
				
				text = text + "}";				
			}
			
			text = text + "]";
			text = text + "}";
			

			bfWriter.write(text.toCharArray());
			text = "";
		}
		text = text + "]";
		
		bfWriter.write(text.toCharArray());
		result = true;
		
		return result;
	}
	
	/**
	 * BLE version of the trace writer. It writes ble_<idx>_<time>.txt and its _DB_format twin; the
	 * result comes only from exceptions or close failures, because both helpers return true.
	 */
	private boolean writeTraceBleData(BleFP[] arrTrace, Point[] arrPoint, String strFolderPath, int idx) {
		boolean result = true;
		
		File dir = new File(strFolderPath);
		if (! dir.isDirectory()) {
			if (dir.mkdirs() == false) {
				Log.e(FileManagerN.class.getName(), "writeWifiTraceFile(). fail to make dir. ALREADY exists");
			}
		}
		
		BufferedWriter bfWriter = null;
		BufferedWriter bfWriterDBformat = null;
		
		try {
			
			bfWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strFolderPath + "ble_" + idx + "_" + getStrCurTime() + ".txt"), "UTF-8"));
			bfWriterDBformat = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strFolderPath + "ble_" + idx + "_" + getStrCurTime() + "_DB_format.txt"), "UTF-8"));

			result = writeBleTraceJson(bfWriter,arrTrace, arrPoint);
			result = writeBleTraceJsonDBformat(bfWriterDBformat,arrTrace, arrPoint);

		} catch (FileNotFoundException e) {
			Log.e(FileManagerN.class.getName(), "writeWifiTraceFile(). Error FileNotFoundException. Message : " + e.getMessage());
			result = false;
		} catch (IOException e) {
			Log.e(FileManagerN.class.getName(), "writeWifiTraceFile(). Error IOException. Message : " + e.getMessage());
			result = false;
		} finally {
			if( bfWriter != null) {
				try {
					bfWriter.close();
				} catch (IOException e) {
					Log.e(FileManagerN.class.getName(), "writeWifiTraceFile(). Error while flushing or closeing bufferedOut. Message : " + e.getMessage());
					return false;
				} 
			} 
			if( bfWriterDBformat != null) {
				try {
					bfWriterDBformat.close();
				} catch (IOException e) {
					Log.e(FileManagerN.class.getName(), "writeWifiTraceFile(). Error while flushing or closeing bufferedOut. Message : " + e.getMessage());
					return false;
				} 
			}
		}
		
		return result;
	}
	
	/**
	 * Streams the pointByPoint layout for BLE. The address is formatted by getAddress, rss is the
	 * AP's float average, and the name is written as built from getName() without passing through
	 * filterSsid, unlike the Wi‑Fi writers. savedBleFp counts the points written.
	 */
	private boolean writeBleTraceJson(BufferedWriter bfWriter, BleFP[] arrTrace, Point[] arrPoint) throws IOException {
		boolean result = false;
		String text = "";
		
		text = text + "{\"pointByPoint\":[";
		
		for(int i = 0; i < arrTrace.length; i++) {
			if (i > 0)
				text = text + ",{";
			else
				text = text + "{";
			
			text = text + "\"coordinate\":[";
			Point point = arrPoint[i];
			text = text + point.getLng() + ",";
			text = text + point.getLat();
			text = text + "],";
			text = text + "\"fingerprint\":{";
			text = text + "\"ble\":[";
			
			List<BleAP> lAp = arrTrace[i].getBleAp();

			for (int j = 0; j < lAp.size(); j++) {
				
				BleAP ap = lAp.get(j);

				if (j > 0)
					text = text + ",{";
				else
					text = text + "{";
				
				String bssid = getAddress(ap.getAddress());
				text = text + "\"bssid\":\"" + bssid + "\",";
				// The average is a float, so the value prints with a decimal part, for example
				// -67.5.
				float rssi = ap.getAvgRssi();
				text = text + "\"rss\":" + rssi + ",";
				String ssid = new String(ap.getName());
				text = text + "\"ssid\":\"" + ssid + "\"";
				
				text = text + "}";				
			}
			
			text = text + "]";
			text = text + "}";
			
			text = text + "}";

			bfWriter.write(text.toCharArray());
			text = "";
			savedBleFp = i + 1;
		}
		text = text + "]}";
		
		bfWriter.write(text.toCharArray());
		result = true;
		
		return result;
	}
	
	/**
	 * BLE twin of the record-per-point writer: the same loc, level, floorID and bd fields from the
	 * Controller's floor, with a "ble" array in place of "wifi".
	 */
	private boolean writeBleTraceJsonDBformat(BufferedWriter bfWriter, BleFP[] arrTrace, Point[] arrPoint)  throws IOException {
		boolean result = false;
		String text = "";
		Floor floor = Controller.getInstace().getFloor();
		text = text + "[";
		
		for(int i = 0; i < arrTrace.length; i++) {
			if (i > 0)
				text = text + ",{";
			else
				text = text + "{";
			
			Point point = arrPoint[i];
			text = text + "\"loc\":{";
			text = text + "\"lnglat\":{";
			text = text + "\"type\":\"Point\",";
			text = text + "\"coordinates\":[";
			text = text + point.getLng();
			text = text + ",";
			text = text + point.getLat();
			text = text + "]";
			text = text + "},";
			
			text = text + "\"alt\":" + 0.0 + ",";
			text = text + "\"level\":" + floor.getFloorNumber() + ",";
			text = text + "\"floorID\":\"" + floor.get_id() + "\",";
			text = text + "\"bd\":\"" +floor.getBuildingName() + "\",";
			text = text + "\"error\":" + 0.0;
			text = text + "},";
			
			text = text + "\"time\":" + 0 + ",";
			text = text + "\"ble\":[";
			List<BleAP> lAp = arrTrace[i].getBleAp();

			for (int j = 0; j < lAp.size(); j++) {
				
				BleAP ap = lAp.get(j);

				if (j > 0)
					text = text + ",{";
				else
					text = text + "{";
				
				String bssid = getAddress(ap.getAddress());
				text = text + "\"bssid\":\"" + bssid + "\",";
				float rssi = ap.getAvgRssi();
				text = text + "\"rss\":" + rssi + ",";
				String ssid = new String(ap.getName());
				text = text + "\"ssid\":\"" + ssid + "\"";
				
				text = text + "}";				
			}
			
			text = text + "]";
			text = text + "}";
			

			bfWriter.write(text.toCharArray());
			text = "";
		}
		text = text + "]";
		
		bfWriter.write(text.toCharArray());
		result = true;
		
		return result;
	}

	/**
	 * Maps "<prefix>_<idx>" to a full file path for every file in <root>/<pathId>/<svyIdx>/, where
	 * prefix is the part of the file name before the first underscore and idx is the entry's
	 * position in the list. For example, wifi_<time>.txt in entry 0 becomes key wifi_0. It returns
	 * null when any folder is missing or empty.
	 */
	@Deprecated
	public Map<String, Object> getMapFilePathFileName(List<PathIdPathSvyIdx> listAllCollected) {
		
		Map<String, Object> params = new HashMap<String, Object>();
		
		int idx = 0;
		for (PathIdPathSvyIdx allCollected : listAllCollected) {
			
			String pathId 		= allCollected.getPathId();
			int pathSurveyIdx 	= allCollected.getPathSvyIdx();
			
			String folderPath = getRootFolderPath() + pathId + "/" + pathSurveyIdx + "/";
			File fileDir = new File(folderPath);
					
			if(! fileDir.exists() || ! fileDir.isDirectory()) {
				Log.e("FileManager", "getMapWithFilesToBeUploaded(). The path doesn't exists or is not directory. Path : " + folderPath);
				params = null;
				break;
			}
			
			String[] files = fileDir.list();
			if(files.length == 0) {
				Log.e("FileManager","getMapWithFilesToBeUploaded(). There is no text file in the Path : " + folderPath);
				params = null;
				break;
			}
			
			for (int i = 0; i < files.length; i++) {
				String name = files[i];
				// The file name must contain "_", or substring gets -1 and throws. Two files
				// sharing a prefix in one folder map to the same key, and the later put replaces
				// the earlier one.
				name = name.substring(0, name.indexOf("_"));
				params.put(name + "_" + idx, folderPath + files[i]);
			}
			
			++idx;
		}
				
		return params;
	}
	
	/**
	 * Every path in this class is built on this value; it ends with "/", so callers append names
	 * directly.
	 */
	public static String getRootFolderPath() {
		String rootOfSDcard = Environment.getExternalStorageDirectory().getAbsolutePath();
		String strFolderPath = rootOfSDcard + "/walking survey/";
		return strFolderPath;
	}
	
	/**
	 * Folder that holds every walking survey, grouped by floor, path and survey index below it.
	 */
	public static String getWSvyedFolderPath() {
		String strFolderPath = getRootFolderPath() + FOLD_NAME_WS + "/";
		return strFolderPath;
	}
	
	/**
	 * Writes one Wi‑Fi file, wifi_<time>.txt, in the survey folder and returns false on any I/O
	 * error. The encoder from newEncoder() reports unmappable input instead of replacing it, so
	 * text that UTF-8 cannot encode raises an IOException here, whereas the other writers, opened
	 * with the charset name, substitute it.
	 */
	private boolean writeWSvyedWifiData(List<WifiData> lWifiData, String pathId, String uuId, String strFolderPath) {
		boolean result = true;
		
		/*
		 * 1. 파일 존재 확인.
				2. 없으면 생성.
				3. 버퍼를 준비.
				4. 내용을 차곡차곡 저장.
		 */
		File dir = new File(strFolderPath);
		// The mkdirs failure is only logged; if the folder really is missing, the FileOutputStream
		// below throws FileNotFoundException, and the method then returns false.
		if (! dir.isDirectory()) {
			if (dir.mkdirs() == false) {
				Log.e(FileManagerN.class.getName(), "writeWifiFile(). fail to make dir. ALREADY exists");
			}
		}
		
		BufferedWriter bfWriter = null;
		       
        try {
        	bfWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strFolderPath + "wifi_" + getStrCurTime()+ ".txt"), 
        		      Charset.forName("UTF-8").newEncoder()));
        	
        	result = writeWSvyedWifiJson(bfWriter, lWifiData, pathId, uuId);
        	
		} catch (FileNotFoundException e) {
			Log.e(FileManagerN.class.getName(), "writeWifiFile() Error FileNotFoundException. Message : " + e.getMessage());
			result = false;
		} catch (IOException e) {
			Log.e(FileManagerN.class.getName(), "writeWifiFile(). Error IOException. Message : " + e.getMessage());
			result = false;
		} finally {
        	if( bfWriter != null) {
        		try {
					bfWriter.close();
				} catch (IOException e) {
					Log.e(FileManagerN.class.getName(), "writeWifiFile. Error while flushing or closeing bufferedOut. Message : " + e.getMessage());
					return false;
				} 
        	}
        }
		
		return result;
	}
	
	/**
	 * Same file handling as the walking-survey Wi‑Fi writer, but the JSON header carries pointId,
	 * lng and lat instead of pathId and uuId.
	 */
	private boolean writePSvyedWifiData(List<WifiData> lWifiData, String pointId, double lng, double lat, String strFolderPath) {
		boolean result = true;
		
		File dir = new File(strFolderPath);
		if (! dir.isDirectory()) {
			if (dir.mkdirs() == false) {
				Log.e(FileManagerN.class.getName(), "writeWifiFile(). fail to make dir. ALREADY exists");
			}
		}
		
		BufferedWriter bfWriter = null;
		       
        try {
        	bfWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strFolderPath + "wifi_" + getStrCurTime()+ ".txt"), "UTF-8"));
        	
        	result = writePSvyedWifiJson(bfWriter, lWifiData, pointId, lng, lat);
        	
		} catch (FileNotFoundException e) {
			Log.e(FileManagerN.class.getName(), "writeWifiFile() Error FileNotFoundException. Message : " + e.getMessage());
			result = false;
		} catch (IOException e) {
			Log.e(FileManagerN.class.getName(), "writeWifiFile(). Error IOException. Message : " + e.getMessage());
			result = false;
		} finally {
        	if( bfWriter != null) {
        		try {
					bfWriter.close();
				} catch (IOException e) {
					Log.e(FileManagerN.class.getName(), "writeWifiFile. Error while flushing or closeing bufferedOut. Message : " + e.getMessage());
					return false;
				} 
        	} 
        }
		
		return result;
	}
	
	/**
	 * Produces {"pathId":…,"uuId":…,"wifiList":[…]}. The header is written first so that
	 * writeWifiFpList can stream the list after it, and the closing brace follows once the list is
	 * complete.
	 */
	private boolean writeWSvyedWifiJson(BufferedWriter bfWriter, 
			List<WifiData> listWifiData, String pathId, String uuId) throws IOException {
		boolean result = false;
		
		String text = "";
		text = text + "{";
		text = text + "\"pathId\":\"" + pathId + "\",";
		text = text + "\"uuId\":\"" + uuId + "\",";
		bfWriter.write(text.toCharArray());
		text = "";
		
		result = writeWifiFpList(bfWriter, listWifiData);
		text = text + "}";
		
		bfWriter.write(text.toCharArray());
		result = true;
		
		return result;
	}

	/**
	 * Same shape with "pointId" as a string and "lng" and "lat" as bare numbers ahead of
	 * "wifiList".
	 */
	private boolean writePSvyedWifiJson(BufferedWriter bfWriter, List<WifiData> lWifiData, String pointId, double lng, double lat) throws IOException {
		boolean result = false;
		
		String text = "";
		text = text + "{";
		text = text + "\"pointId\":\"" + pointId + "\",";
		text = text + "\"lng\":" + lng + ",";
		text = text + "\"lat\":" + lat + ",";
		bfWriter.write(text.toCharArray());
		text = "";
		
		result = writeWifiFpList(bfWriter, lWifiData);
		text = text + "}";
		
		bfWriter.write(text.toCharArray());
		result = true;
		
		return result;
	}
	
	/**
	 * Streams the "wifiList" array. Each scan becomes
	 * {"apList":[{"ssid","bssid","rssi"},…],"scanStartTimestamp":…,"scanResultTimestamp":…} and is
	 * flushed to the writer on its own. The list itself must not be null.
	 */
	private boolean writeWifiFpList(BufferedWriter bfWriter, List<WifiData> listWifiData) throws IOException {
		boolean result = false;
		
		String text = "";
		
		text = text + "\"wifiList\":[";
		
		int size = listWifiData.size();
		for ( int i = 0 ; i < size ; i++ ) {
			WifiData wifiData	   	= listWifiData.get(i);
			long scanStartTime 		= wifiData.getScanStartTime();
			long scanResultTime 	= wifiData.getScanResultTime();
			List<ScanResult> listAP	= wifiData.getListsScanResult();
			text = text + "{";
			text = text + "\"apList\":[";
			int innerSize = listAP.size();
			for( int j = 0 ; j < innerSize ; j++) {
				ScanResult ap = listAP.get(j);
				text = text + "{";
				String ssid = ap.SSID;
				text = text + "\"ssid\":\"" + filterSsid(ssid) + "\",";
				String bssid = ap.BSSID;
				text = text + "\"bssid\":\"" + bssid + "\",";
				int rssi = ap.level;
				text = text + "\"rssi\":" + rssi;
				
				// Commas are placed by comparing with the size rather than by prefixing, so the
				// last AP and the last scan close without one.
				if (j+1 == innerSize)
					text = text + "}";
				else
					text = text + "},";
			}

			text = text + "],";
			text = text + "\"scanStartTimestamp\":" + scanStartTime + ",";
			text = text + "\"scanResultTimestamp\":" + scanResultTime;
			
			if (i+1 == size)
				text = text + "}";
			else
				text = text + "},";
			
			bfWriter.write(text.toCharArray());
			text = "";
			// The count advances only after a scan's text is handed to the writer, so it matches
			// what was written before any exception.
			savedWiFiFp = i + 1;
		}
		
		// An empty list sets the count to 0, which tells "written, nothing in it" apart from
		// INT_INIT.
		if (size == 0)
			savedWiFiFp = size;
		
		text = text + "]";
		
		bfWriter.write(text.toCharArray());
		result = true;
		
		return result;
	}
	
	/**
	 * Writes two BLE files in the survey folder: bleFp_<time>.txt holds per-AP averages and
	 * bleOriginal_<time>.txt holds every raw sample. A close failure on the first file sets result
	 * to false; a failure on the second returns false directly.
	 */
	private boolean writeWSvyedBleData(List<BleFP> lBleFp, String pathId, String uuId, String strFolderPath){
		boolean result = true;
		
		File dir = new File(strFolderPath);
		if (! dir.isDirectory()) {
			if (dir.mkdirs() == false) {
				Log.e(FileManagerN.class.getName(), "writeBinaryBleFile(). fail to make dir. ALREADY exists");
			}
		}
		
		BufferedWriter bfWriter = null;
		BufferedWriter bfWriterOriginal = null;
        try {
        	bfWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strFolderPath + "bleFp_" + getStrCurTime() + ".txt" ), "UTF-8" ));
        	bfWriterOriginal = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strFolderPath + "bleOriginal_" + getStrCurTime() + ".txt" ), "UTF-8" ));
        	
        	result = writeBleFpJson(bfWriter, bfWriterOriginal, lBleFp, pathId, uuId);
        	
		} catch (FileNotFoundException e) {
			Log.e(FileManagerN.class.getName(), "writeBinaryBleFile(). Error FileNotFoundException. Message : " + e.getMessage());
			result = false;
		} catch (IOException e) {
			Log.e(FileManagerN.class.getName(), "writeBinaryBleFile(). Error IOException. Message : " + e.getMessage());
			result = false;
		} finally {
        	if( bfWriter != null) {
        		try {
        			bfWriter.close();
				} catch (IOException e) {
					Log.e(FileManagerN.class.getName(), "writeBinaryBleFile(). Error while flushing or closeing bufferedOut. Message : " + e.getMessage());
					result = false;
				} 
        	} 
        	// The return inside finally ends the method once the second writer exists, so the
        	// value comes from result as updated by the catch blocks and the first close.
        	if( bfWriterOriginal != null) {
        		try {
					bfWriterOriginal.flush();
	        		bfWriterOriginal.close();
				} catch (IOException e) {
					Log.e(FileManagerN.class.getName(), "writeBinaryBleFile(). Error while flushing or closeing bufferedOut. Message : " + e.getMessage());
					return false;
				}
        		return result;
        	}
        }
        
        return result;
	}
	
	/**
	 * Point-survey BLE writer. The callers pass the point id into pathId, so the JSON stores it
	 * under the "pathId" key next to lng and lat.
	 */
	private boolean writePSvyedBleData(List<BleFP> lBleFp, String pathId, double lng, double lat, String strFolderPath) {
		boolean result = true;
		File dir = new File(strFolderPath);
		if (! dir.isDirectory()) {
			if (dir.mkdirs() == false) {
				Log.e(FileManagerN.class.getName(), "writeBinaryBleFile(). fail to make dir. ALREADY exists");
			}
		}
		
		BufferedWriter bfWriter = null;
		BufferedWriter bfWriterOriginal = null;
        try {
        	bfWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strFolderPath + "bleFp_" + getStrCurTime() + ".txt" ), "UTF-8" ));
        	bfWriterOriginal = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(strFolderPath + "bleOriginal_" + getStrCurTime() + ".txt" ), "UTF-8" ));
        	
        	result = writeBleFpJson(bfWriter, bfWriterOriginal, lBleFp, pathId, lng, lat);
        	
		} catch (FileNotFoundException e) {
			Log.e(FileManagerN.class.getName(), "writeBinaryBleFile(). Error FileNotFoundException. Message : " + e.getMessage());
			result = false;
		} catch (IOException e) {
			Log.e(FileManagerN.class.getName(), "writeBinaryBleFile(). Error IOException. Message : " + e.getMessage());
			result = false;
		} finally {
        	if( bfWriter != null) {
        		try {
        			bfWriter.close();
				} catch (IOException e) {
					Log.e(FileManagerN.class.getName(), "writeBinaryBleFile(). Error while flushing or closeing bufferedOut. Message : " + e.getMessage());
					result = false;
				} 
        	} 
        	if( bfWriterOriginal != null) {
        		try {
					bfWriterOriginal.flush();
	        		bfWriterOriginal.close();
				} catch (IOException e) {
					Log.e(FileManagerN.class.getName(), "writeBinaryBleFile(). Error while flushing or closeing bufferedOut. Message : " + e.getMessage());
					return false;
				}
        		return result;
        	}
        }
        
		return result;
	}

	/**
	 * Writes the same {"pathId","uuId", header to both files, lets writeBleFpList stream the
	 * arrays, then closes both objects. Both writers must stay in step, since each file receives
	 * its own header and closing brace.
	 */
	private  boolean writeBleFpJson(BufferedWriter bfWriter, BufferedWriter bfWriterOriginal, 
			List<BleFP> listBleFp , String pathId, String uuId) throws IOException {
		boolean result = false;
		
		String text = "";
		String textOrigin = "";
		
		text = text + "{";
		text = text + "\"pathId\":\"" + pathId + "\",";
		text = text + "\"uuId\":\"" + uuId + "\",";
		bfWriter.write(text.toCharArray());
		
		textOrigin = textOrigin + "{";
		textOrigin = textOrigin + "\"pathId\":\"" + pathId + "\",";
		textOrigin = textOrigin + "\"uuId\":\"" + uuId + "\",";
	
		bfWriterOriginal.write(textOrigin.toCharArray());
		
		text = "";
		textOrigin = "";
		
		result = writeBleFpList(bfWriter, bfWriterOriginal, listBleFp, pathId);
		text = text + "}";
		textOrigin = textOrigin + "}";
		
		bfWriter.write(text.toCharArray());
		bfWriterOriginal.write(textOrigin.toCharArray());
		
		result = true;
		
		return result;
	}
	
	/**
	 * Point-survey variant: both files get pathId, lng and lat in the header before the arrays.
	 */
	private boolean writeBleFpJson(BufferedWriter bfWriter, BufferedWriter bfWriterOriginal, 
			List<BleFP> listBleFp , String pathId, double lng, double lat) throws IOException {
		boolean result = false;
		
		String text = "";
		String textOrigin = "";
		
		text = text + "{";
		text = text + "\"pathId\":\"" + pathId + "\",";
		text = text + "\"lng\":" + lng + ",";
		text = text + "\"lat\":" + lat + ",";
		bfWriter.write(text.toCharArray());
		
		textOrigin = textOrigin + "{";
		textOrigin = textOrigin + "\"pathId\":\"" + pathId + "\",";
		textOrigin = textOrigin + "\"lng\":" + lng + ",";
		textOrigin = textOrigin + "\"lat\":" + lat + ",";
	
		bfWriterOriginal.write(textOrigin.toCharArray());
		
		text = "";
		textOrigin = "";
		
		result = writeBleFpList(bfWriter, bfWriterOriginal, listBleFp, pathId);
		text = text + "}";
		textOrigin = textOrigin + "}";
		
		bfWriter.write(text.toCharArray());
		bfWriterOriginal.write(textOrigin.toCharArray());
		
		result = true;
		
		return result;
	}
	
	/**
	 * Streams both arrays. The averaged file uses the key "wifiList", like the Wi‑Fi files, and
	 * holds one object per fingerprint with apList and timestamps. The original file uses the key
	 * "ble" and holds one flat list of all APs from all fingerprints, each with its raw [rssi,
	 * time] pairs and without per-scan timestamps.
	 */
	private boolean writeBleFpList(BufferedWriter bfWriter, BufferedWriter bfWriterOriginal, List<BleFP> listBleFp, String pathId) throws IOException {
		boolean result = true;
		
		String text = "";
		String textOrigin = "";
		
		text = text + "\"wifiList\":[";
		textOrigin = textOrigin + "\"ble\":[";
		
		bfWriter.write(text.toCharArray());
		bfWriterOriginal.write(textOrigin.toCharArray());
		
		text = "";
		textOrigin = "";
		
		// Leading-comma flags are used instead of index checks because fingerprints without APs
		// are skipped, so the last written element cannot be found from i.
		boolean firstIteration = true;
		boolean firstIterationOriginal = true;
		int size = listBleFp.size();
		Log.d(CollectFingerprintServiceN.class.getName(), "bleSize : " + size);
		for(int i = 0; i < size; i++) {
		
			BleFP bleFp = listBleFp.get(i);
			List<BleAP> lBleAp = bleFp.getBleAp();
			int innerSize = lBleAp.size();
			// A fingerprint with no APs writes nothing to either file and does not advance
			// savedBleFp.
			if(innerSize > 0) {
				
				if (firstIteration) {
					firstIteration = false;
				} else {
					text = text + ",";
				}
				
				long scanStartTime = bleFp.getStartT();
				long scanResultTime = bleFp.getEndT();
				
				text = text + "{";
				text = text + "\"apList\":[";
				boolean firstJteration = true;
				
				for(int j = 0; j < innerSize; j++) {
					if(firstJteration) {
						firstJteration = false;
					} else {
						text = text + ",";
					} 
					
					// This flag is not reset per fingerprint, because the original file joins the
					// APs of every fingerprint into one array.
					if(firstIterationOriginal) {
						firstIterationOriginal = false;
					} else {
						textOrigin = textOrigin + ",";
					} 
					
					BleAP ap = lBleAp.get(j);
					text = text + "{";
					textOrigin = textOrigin + "{";
					
					String ssid = new String(ap.getName());
					
					text = text + "\"name\":\"" + filterSsid(ssid) + "\",";
					textOrigin = textOrigin + "\"name\":\"" + filterSsid(ssid) + "\",";
					
					String bssid = getAddress(ap.getAddress());
					text = text + "\"addr\":\"" + bssid + "\",";
					textOrigin = textOrigin + "\"addr\":\"" + bssid + "\",";	
					
					String type = new String(ap.getType());
					text = text + "\"type\":\"" + type + "\",";
					textOrigin = textOrigin + "\"type\":\"" + type + "\",";
					
					// cnt is written as a quoted string under "numb" and also bounds the
					// raw-sample loop, so getArrRssi() and getArrTime() must each hold at least
					// cnt entries.
					int cnt = ap.getCnt();	
					text = text + "\"numb\":\"" + cnt + "\",";
					
					float rssi = ap.getAvgRssi();
					text = text + "\"rssi\":" + rssi;
					
					// the original file keeps every raw [rssi, time] sample
					textOrigin = textOrigin + "\"list\":[";
					int[] rssis = ap.getArrRssi();
					long[] scanT = ap.getArrTime();
					
					// Example: cnt = 2 with rssis {-70, -72} and times {t0, t1} gives
					// "list":[[-70,t0],[-72,t1]]; cnt = 0 gives an empty list.
					for(int k = 0; k < cnt; k++) {
						
						textOrigin = textOrigin + "[";
						
						textOrigin = textOrigin + rssis[k] + ",";
						textOrigin = textOrigin + scanT[k];
						
						if(k+1 == cnt)
							textOrigin = textOrigin + "]";
						else
							textOrigin = textOrigin + "],";	
				
					}
					
					
					text = text + "}";
					textOrigin = textOrigin + "]}";
				}
				

				text = text + "],";
				
				text = text + "\"scanStartTimestamp\":" + scanStartTime + ",";
				text = text + "\"scanResultTimestamp\":" + scanResultTime;
				
				text = text + "}";
				bfWriter.write(text.toCharArray());		
				
				text = "";
				
				bfWriterOriginal.write(textOrigin.toCharArray());
				
				textOrigin = "";
			}
			
			
			// Example: five fingerprints where only the last has no APs leave savedBleFp at 4. If
			// every fingerprint is empty but the list is not, the count stays INT_INIT (-1).
			if(innerSize > 0)
				savedBleFp = i + 1;
		}
		
		Log.e(CollectFingerprintServiceN.class.getName(), "size : " + size + " " + "savedBleFp : " + savedBleFp);
		
		// An empty list reports 0, as in the Wi‑Fi list writer.
		if(size == 0)
			savedBleFp = size;
		
		text = text + "]";
		textOrigin = textOrigin + "]";
		
		bfWriter.write(text.toCharArray());
		bfWriterOriginal.write(textOrigin.toCharArray());
	
		result = true;
		
		return result;
	}
	
	/**
	 * Expects at least 12 characters and inserts a colon after every two: "A1B2C3D4E5F6" becomes
	 * "A1:B2:C3:D4:E5:F6". Characters past the twelfth are dropped, and a shorter array makes
	 * substring throw StringIndexOutOfBoundsException.
	 */
	private String getAddress(char[] chrAddr) {
		String strAddr = new String(chrAddr);
		String originalStrAddr = "";
		originalStrAddr = "" + strAddr.substring(0, 2) + ":" + strAddr.subSequence(2, 4) + ":" + strAddr.substring(4, 6) + ":"
				+ strAddr.subSequence(6, 8) + ":" + strAddr.substring(8, 10) + ":" + strAddr.subSequence(10, 12);
		return originalStrAddr;
	}
	
	/**
	 * Writes one sensor file named after the enum constant, such as accel_<time>.txt, in the
	 * survey folder, and returns false on any I/O error or close failure. Text is encoded with
	 * getBytes(), meaning the platform default charset; the content is only ids and numbers.
	 */
	private boolean writeSensorData(long[] sensorT, float[] sensorX,
			float[] sensorY, float[] sensorZ, int size, String pathId,
			String mStrUuId, String strFolderPath,
			CollectFingerprintServiceN.E_COL_TYPE sensor) {
		boolean result = true;
		
		File dir = new File(strFolderPath);
		if (! dir.isDirectory()) {
			if (dir.mkdirs() == false) {
				Log.e(FileManagerN.class.getName(), "makeBinarySensorFile(). fail to make dir. ALREADY exists");
			}
		}
		
		BufferedOutputStream bufferedOut = null;
        try {
        	bufferedOut = new BufferedOutputStream(new FileOutputStream(strFolderPath + sensor.name() + "_" + getStrCurTime() + ".txt"));
        
        	result = writeSensorInJson(bufferedOut, pathId, mStrUuId, sensorT, sensorX, sensorY, sensorZ, size, sensor);
        	
		} catch (FileNotFoundException e) {
			Log.e(FileManagerN.class.getName(), "makeBinarySensorFile(). Error FileNotFoundException. Message : " + e.getMessage());
			result = false;
		} catch (IOException e) {
			Log.e(FileManagerN.class.getName(), "makeBinarySensorFile(). Error IOException. Message : " + e.getMessage());
			result = false;
		} finally {
        	if( bufferedOut != null) {
        		try {
        			// close() would flush as well; a failure during either call returns false.
        			bufferedOut.flush();
        			bufferedOut.close();
        		} catch (IOException e) {
        			Log.e(FileManagerN.class.getName(), "makeBinarySensorFile(). Error while flushing or closeing bufferedOut. Message : " + e.getMessage());
        			return false;
        		}
        	}
        }
		
		return result;
	}
	
	/**
	 * Streams {"pathId":…,"uuId":…,"data":[{"v":[x,y,z],"t":time},…]}, with "v":[x] for pressure.
	 * size bounds the loop, so sensorT and sensorX, and for three-axis sensors also sensorY and
	 * sensorZ, need at least size entries; size 0 gives "data":[].
	 */
	private boolean writeSensorInJson(BufferedOutputStream bufferedOut,
				String mStrPathId, String mStrUuId, long[] sensorT, float[] sensorX, float[] sensorY, float[] sensorZ, int size,
				CollectFingerprintServiceN.E_COL_TYPE sensor) throws IOException {
		boolean result = false;
	
		String text = "";
		
		text = text + "{";
		text = text + "\"pathId\":\"" + mStrPathId + "\",";
		text = text + "\"uuId\":\"" + mStrUuId + "\",";
		text = text + "\"data\":[";
		
		for(int i = 0; i < size; i++) {
			text = text + "{";
			
			text = text + "\"v\":[";
			text = text + sensorX[i];
			// Only pressure is single-valued; every other type, including any unexpected one,
			// reads the Y and Z arrays.
			if(sensor != CollectFingerprintServiceN.E_COL_TYPE.press) {
				text = text + ",";
				text = text + sensorY[i] + ",";
				text = text + sensorZ[i];
			}
			text = text + "],";
			
			text = text + "\"t\":" + sensorT[i];
			
			if(i+1 == size)
				text = text + "}";
			else
				text = text + "},";
			

			bufferedOut.write(text.getBytes());
			text = "";
			
			// The count is raised after each sample is written, keeping it equal to the samples
			// already handed to the stream.
			updateCntOfSavedSensor(sensor, i);
		}
		
		text = text + "]";
		text = text + "}";
		
		bufferedOut.write(text.getBytes());
		result = true;
		
		return result;
	}
	
	/**
	 * Builds a local-time stamp in the form year, month, day, underscore, hour, minute, second.
	 * Calendar months start at 0, so month index 2 becomes "03"; hour 14, minute 5 and second 7
	 * give "_140507". Two files with the same prefix created in the same folder within one second
	 * get the same name, and FileOutputStream overwrites the first.
	 */
	private String getStrCurTime() {
		String strCurTime = "";
		Calendar calendar = Calendar.getInstance();
		
		strCurTime = strCurTime + calendar.get(Calendar.YEAR) +  String.format("%02d", calendar.get(Calendar.MONTH)+1) 
							+ String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
		strCurTime = strCurTime + "_" + String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY))
							+ String.format("%02d", calendar.get(Calendar.MINUTE)) 
							+ String.format("%02d", calendar.get(Calendar.SECOND));
		
		return strCurTime;
	}
	
	/**
	 * Stores i + 1, the number of samples written so far, in the counter for the given sensor;
	 * wifi and ble reach the default branch and change nothing.
	 */
	private void updateCntOfSavedSensor(CollectFingerprintServiceN.E_COL_TYPE sensor, int i) {
		switch(sensor) {
		case accel:
			savedAccel = i + 1;
			break;
		case magne:
			savedMagne = i + 1;
			break;
		case orien:
			savedOrien = i + 1;
			break;
		case gyro:
			savedGyro = i + 1;
			break;
		case gravi:
			savedGravi = i + 1;
			break;
		case press:
			savedPress = i + 1;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Fills an array of length numOfType, using each E_COL_TYPE constant's ordinal as its slot.
	 * Each listed slot holds -1 (not written), -2 (failed) or a record count; any other slot stays
	 * 0. It must be read before the next write call resets the counters.
	 */
	public int[] getSavedCntInfo() {
		int[] cntInfo = new int[numOfType];
		
		cntInfo[CollectFingerprintServiceN.E_COL_TYPE.wifi.ordinal()] = savedWiFiFp;
		cntInfo[CollectFingerprintServiceN.E_COL_TYPE.accel.ordinal()] = savedAccel;
		cntInfo[CollectFingerprintServiceN.E_COL_TYPE.magne.ordinal()] = savedMagne;
		cntInfo[CollectFingerprintServiceN.E_COL_TYPE.orien.ordinal()] = savedOrien;
		cntInfo[CollectFingerprintServiceN.E_COL_TYPE.gyro.ordinal()] = savedGyro;
		cntInfo[CollectFingerprintServiceN.E_COL_TYPE.gravi.ordinal()] = savedGravi;
		cntInfo[CollectFingerprintServiceN.E_COL_TYPE.press.ordinal()] = savedPress;
		cntInfo[CollectFingerprintServiceN.E_COL_TYPE.ble.ordinal()] = savedBleFp;
		
		return cntInfo;
	}
	
	/**
	 * Returns the parsed JSON, or null when the file cannot be read or the text is not a JSON
	 * object; a JSONException is dropped without logging.
	 */
	@Deprecated
	public JSONObject readFile(String filePath) {
		JSONObject object = null;
		try {
			StringBuilder strBldr = readToStrBldr(filePath);
			if(strBldr != null)
				object = new JSONObject(strBldr.toString());
		} catch (JSONException e) {

		}
		
		return object;
	}
	
	/**
	 * Like readFile(String), but it also puts uuId into the parsed object, replacing any "uuId"
	 * already present, and logs parse errors before returning null.
	 */
	@Deprecated
	public JSONObject readFile(String filePath, String uuId) {
		JSONObject object = null;
		try {
			StringBuilder strBldr = readToStrBldr(filePath);
			if(strBldr == null) // 파일 읽기 실패.
				return object;
				
			object = new JSONObject(strBldr.toString());
			object.put("uuId", uuId);
		} catch (JSONException e) {
			Log.e(FileManagerN.class.getName(), "readFile() file Path : " + filePath + " JSONException : " + e.getMessage());
			object = null;
		}
		
		return object;
	}
	    
	/**
	 * Reads the whole file into a StringBuilder in 1024-byte chunks, decoding each chunk with the
	 * platform default charset. It returns null when the file cannot be opened, a read fails or
	 * closing fails.
	 */
	private static StringBuilder readToStrBldr(String mStrFileName) {
	    File file = new File(mStrFileName);
	    BufferedInputStream bis;
	    StringBuilder strBuf = null;
	    try {
	        bis = new BufferedInputStream(new FileInputStream (file));
	    } catch (FileNotFoundException e) {
	        return strBuf;
	    }
	    
	    strBuf = new StringBuilder();
	    byte[] byteBuf = new byte[1024];
	    int len = 0;
	    try {
	        while ((len = bis.read(byteBuf)) != -1) {
	         strBuf.append(new String(byteBuf, 0, len));
	        }
	    } catch (IOException e) {
	        strBuf = null;
	    } finally {
	        try {
				bis.close();
			} catch (IOException e) {
				strBuf = null;
			}
	    }
	    
	    return strBuf;
	}
	
	/**
	 * <pre>삭제할 경로를 입력받아 해당 폴더 하위의 파일과 폴더들을 모두 삭제한다.</pre>
	 * @param folder  : 비울 폴더의 경로.
	 * @return	지울 여부
	 */
	private boolean removeFiles(String folder) {
		// Deletes everything inside the folder but keeps the folder itself. It returns false when
		// the folder is missing or is not a directory, and stops at the first entry that cannot be
		// removed, so earlier entries may already be gone. An empty folder returns true.
		boolean ok = false;
		
		File rootFolder = new File(folder);
		if(!rootFolder.exists() || ! rootFolder.isDirectory()) {
			Log.i("FileManager","root folder does NOT exist, or root folder is NOT directory");
			return ok;
		}
		
		String[] innerList = rootFolder.list();
		for(String innerPath : innerList) {
			// Child paths are joined without a separator, so folder must end with "/"; every
			// caller in this class passes a path that does.
			File innerFile = new File(folder + innerPath);
			if(innerFile.isDirectory()) {
				// A subfolder that cannot be emptied or deleted stops the whole removal too.
				ok = removeFiles(folder + "/" + innerPath + "/");
				if(! ok || ! innerFile.delete()) // fail to delete
					return false;
			} else {
				if(!innerFile.delete()) {
					return false;
				}
			}
				
		}
		
		return true;
	}
	
	/**
	 * <pre>층 별 특정 Path들의 파일들을 삭제한다.</pre>
	 * @param floorId   : 해당 파일들이 저장된 층.
	 * @param pathId	: 해당 파일들이 저장된 Path. 
	 * @param index		: 해당 파일들이 저장된 Path의 식별 번호.
	 * @return	성공에 대한 여부.
	 */
	public boolean removeFiles(String floorId, String pathId, int index) {
		// Empties and then deletes WSvyed/<floorId>/<pathId>/<index>/ itself. The floor and path
		// folders above it stay, even when they become empty.
		boolean ok = false;
		String folderPath = getRootFolderPath() + FOLD_NAME_WS + "/" + floorId + "/" + pathId + "/" + index + "/";
		if(!removeFiles(folderPath))
			return ok;
		
		File rootFolder = new File(folderPath);
		return rootFolder.delete();
	}
	
	/**
	 * <pre>해당 App에서 사용했던 Data 폴더의 내용을 모두 삭제한다.</pre>
	 * @return	삭제 성공여부
	 */
	public boolean removeAllFiles() {
		// Empties the whole "walking survey" folder, including images and every survey subtree,
		// but leaves the root folder in place.
		return removeFiles(getRootFolderPath());
	}

	/**
	 * <pre>ssid에서 출력 가능한 ASCII 문자와 공백만 남기고, JSON 문자열이 되도록 \ 와 " 를 escape 한다.</pre>
	 * @param ssid   : 와이파이 신호의 이름.
	 * @return	새로 만든 ssid.
	 */
	public String filterSsid(String ssid) {
		// Keeps printable ASCII from '!' to '~' plus whitespace, and drops everything else. For
		// example, "Cafe™ 5G" becomes "Cafe 5G", and a name made only of non-ASCII characters
		// becomes an empty string. A backslash or quote is escaped, so the name stays a valid
		// JSON string.
		String regex = "[!-~]|\\s";
		// The pattern is compiled on each call. ssid must not be null, since the matcher needs a
		// character sequence.
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(ssid);
		
		String newSsid = "";
		while (matcher.find())
			newSsid = newSsid + matcher.group();
		
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again: a"b\ becomes a\"b\\.
		return newSsid.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
