/*
 * Holds the results of one WiFi scan together with the time the scan started and the time its
 * results came in, both as given to the constructor or setters.
 */
package kr.vallavo.isilab.wstool.models;

import android.net.wifi.ScanResult;

import java.util.List;

/**
 * 측정된 WiFi 스캔 데이터를 기록하기 위한 객체
 */
public class WifiData {

	private long scanStartTime;
	private long scanResultTime;
	private List<ScanResult> listsScanResult;

	/**
	 * The third argument is stored as scanResultTime.
	 */
	public WifiData(List<ScanResult> listsScanResult, long scanStartTime, long scanEndTime) {
		this.listsScanResult = listsScanResult;
		this.scanStartTime = scanStartTime;
		this.scanResultTime = scanEndTime;
	}

	/**
	 * Returns null when the list is null or index is past its end; only the upper bound is
	 * checked, so a negative index goes to the list as is.
	 */
	public ScanResult get(int index){
		if(listsScanResult!=null && listsScanResult.size()>index){
			return listsScanResult.get(index);
		}else{
			return null;
		}
	}

	// access methods
	public List<ScanResult> getListsScanResult() {
		return listsScanResult;
	}

	public long getScanStartTime() {
		return scanStartTime;
	}

	public long getScanResultTime() {
		return scanResultTime;
	}

	public void setListsScanResult(List<ScanResult> listsScanResult) {
		this.listsScanResult = listsScanResult;
	}

	public void setScanStartTime(long scanStartTime) {
		this.scanStartTime = scanStartTime;
	}

	/**
	 * Sets the result time; the parameter name scanEndTime refers to the same field.
	 */
	public void setScanResultTime(long scanEndTime) {
		this.scanResultTime = scanEndTime;
	}
}
