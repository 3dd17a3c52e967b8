/*
 * Collects repeated RSSI readings with timestamps for one Bluetooth device, keeping its name,
 * colon-free address and type label as char arrays. Each add appends to parallel rssi/time arrays
 * that grow by half when full and updates a running sum used for the average. Only the first cnt
 * entries of either array are valid.
 */
package kr.vallavo.isilab.wstool.models;

import java.util.Arrays;

import android.bluetooth.BluetoothDevice;

public class BleAP {
	private static final int INIT_SIZE = 10;
	private char[] name;
	/**
	 * This 12-char array is always replaced by the constructor's converted address.
	 */
	private char[] address = new char[12];
	private char[] type;
	private int[] arrRssi;
	private long[] arrTime;
	/**
	 * Number of valid readings; also the next write index and the divisor for the average.
	 */
	private int cnt;
	private int sumRssi;
	
	public BleAP(String name, String address, int type, int rssi, long time) {
		// A null name is stored as "Unknown".
		if(name == null) this.name = "Unknown".toCharArray();
		else this.name = name.toCharArray();
		this.address = convertAddress(address);
		this.type = convertType(type);		
		this.arrRssi = new int[INIT_SIZE];
		this.arrRssi[0] = rssi;
		this.arrTime = new long[INIT_SIZE];
		this.arrTime[0] = time;
		this.cnt = 1;
		this.sumRssi = rssi;
	}
	
	public void add(int rssi, long time) {
		if(this.cnt == this.arrRssi.length) {
			// Grows by 50 percent, e.g. 10 becomes 15, then 22, then 33; both arrays keep the same
			// capacity.
			int newCap = this.cnt + (this.cnt >> 1);
			this.arrRssi = Arrays.copyOf(this.arrRssi, newCap);
			this.arrTime = Arrays.copyOf(this.arrTime, newCap);
		}
		this.arrRssi[this.cnt] = rssi;
		this.arrTime[this.cnt] = time;
		this.cnt++;
		this.sumRssi += rssi;
	}
	
	private char[] convertType(int type) {
		char[] chrType; 
		switch(type) {
	    case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
	        chrType = "UNKNOWN".toCharArray();
	        break;
	    case BluetoothDevice.DEVICE_TYPE_DUAL:
	        chrType = "DUAL".toCharArray();
	        break;
	    case BluetoothDevice.DEVICE_TYPE_CLASSIC:
	        chrType = "CLASSIC".toCharArray();
	        break;
	    case BluetoothDevice.DEVICE_TYPE_LE:
	        chrType = "LE".toCharArray();
	        break;
        default:
        	chrType = "NO TYPE".toCharArray();
		}
		return chrType;
	}
	
	private char[] convertAddress(String address) {
		// For example "AA:BB:CC:DD:EE:FF" becomes the 12 chars "AABBCCDDEEFF"; address must be
		// non-null.
		String trimAddr = address.replaceAll(":","");
		return trimAddr.toCharArray();
	}

	public char[] getName() {
		return name;
	}

	public char[] getAddress() {
		return address;
	}

	public char[] getType() {
		return type;
	}

	/**
	 * Returns the backing array, whose length can exceed cnt; entries past cnt are zero.
	 */
	public int[] getArrRssi() {
		return arrRssi;
	}
	
	public long[] getArrTime() {
		return arrTime;
	}

	public int getCnt() {
		return cnt;
	}

	public void setName(char[] name) {
		this.name = name;
	}

	public void setAddress(char[] address) {
		this.address = address;
	}

	public void setType(char[] type) {
		this.type = type;
	}

	public void setArrRssi(int[] arrRssi) {
		this.arrRssi = arrRssi;
	}

	public void setArrTime(long[] arrTime) {
		this.arrTime = arrTime;
	}

	/**
	 * Changes the divisor used by getAvgRssi while sumRssi stays unchanged.
	 */
	public void setCnt(int cnt) {
		this.cnt = cnt;
	}
	
	public float getAvgRssi() {
		// For example readings -70 and -80 give sumRssi -150 and cnt 2, so -75.0; cnt starts at 1,
		// so the division is never by zero unless setCnt sets it.
		return (float)this.sumRssi / this.cnt;
	}
}
