/*
 * Adds point-survey fields to the shared sensor counts: a point id, the flushed and collected
 * integers, and the Wi-Fi standard flag. SurveyPointInfoDAO writes each of these to its own column
 * and reads them back, storing the flag as 0 for true.
 */
package kr.vallavo.isilab.wstool.database.models;

public class PSvyedInfo extends SvyedInfo {

    private String pointId;
    private int flushed;
    private int collected;
    private boolean isWifiStandard;

    public PSvyedInfo(String floorId, int countWifi, int countAccel, int countMagne, int countOrien, int countGyro, int countGravi, int countPress, int countBle, String pointId, int flushed, int collected, boolean isWifiStandard) {
        super(floorId, countWifi, countAccel, countMagne, countOrien, countGyro, countGravi, countPress, countBle);
        this.pointId = pointId;
        this.flushed = flushed;
        this.collected = collected;
        this.isWifiStandard = isWifiStandard;
    }

    /**
     * Sets only the point id. Through SvyedInfo's no-argument constructor the floor id stays null,
     * every count, flushed and collected stay 0, and the flag stays false.
     */
    public PSvyedInfo(String pointId) {
        this.pointId = pointId;
    }

    public String getPointId() {
        return pointId;
    }

    public int getFlushed() {
        return flushed;
    }

    public int getCollected() {
        return collected;
    }

    public boolean isWifiStandard() {
        return isWifiStandard;
    }

    public void setPointId(String pointId) {
        this.pointId = pointId;
    }

    public void setFlushed(int flushed) {
        this.flushed = flushed;
    }

    public void setCollected(int collected) {
        this.collected = collected;
    }

    public void setWifiStandard(boolean wifiStandard) {
        isWifiStandard = wifiStandard;
    }
}
