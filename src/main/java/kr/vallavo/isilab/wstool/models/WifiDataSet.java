/*
 * Pairs a point identifier with the WiFi scan records taken at that point; both are stored as
 * given, with no checks.
 */
package kr.vallavo.isilab.wstool.models;

import java.util.List;

/**
 * 포인트별 WiFi 데이터를 저장하기 위한 객체
 */
public class WifiDataSet {

	private String pointId;
	private List<WifiData> lWifiData;
	
	public WifiDataSet(String id, List<WifiData> lWifiData){
		this.pointId = id;
		this.lWifiData = lWifiData;
	}
	
	// access methods
	public String getPointId(){
		return pointId;
	}
	
	public List<WifiData> getlWifiData(){
		return lWifiData;
	}
	
	public void setPointId(String id){
		pointId = id;
	}
	
	public void setlWifiData(List<WifiData> lWifiData){
		this.lWifiData = lWifiData;
	}
}
