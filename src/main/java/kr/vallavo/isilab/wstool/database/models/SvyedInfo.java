/*
 * Base for survey summaries: a floor id plus one integer count for each source named in the fields
 * (Wifi, Accel, Magne, Orien, Gyro, Gravi, Press, Ble). The fields are protected and have getters
 * but no setters, so after construction only subclasses change them, as WSvyedInfo does when it
 * reads a Parcel.
 */
package kr.vallavo.isilab.wstool.database.models;

public class SvyedInfo {
    protected String floorId;

    protected int countWifi;
    protected int countAccel;
    protected int countMagne;
    protected int countOrien;
    protected int countGyro;
    protected int countGravi;
    protected int countPress;
    protected int countBle;

    public SvyedInfo(String floorId, int countWifi, int countAccel, int countMagne, int countOrien, int countGyro, int countGravi, int countPress, int countBle) {
        this.floorId = floorId;
        this.countWifi = countWifi;
        this.countAccel = countAccel;
        this.countMagne = countMagne;
        this.countOrien = countOrien;
        this.countGyro = countGyro;
        this.countGravi = countGravi;
        this.countPress = countPress;
        this.countBle = countBle;
    }

    /**
     * Leaves floorId null and every count 0. PSvyedInfo(String) and WSvyedInfo(Parcel) rely on
     * this and set their fields afterwards.
     */
    public SvyedInfo() {}

    public String getFloorId() {
        return floorId;
    }

    public int getCountWifi() {
        return countWifi;
    }

    public int getCountAccel() {
        return countAccel;
    }

    public int getCountMagne() {
        return countMagne;
    }

    public int getCountOrien() {
        return countOrien;
    }

    public int getCountGyro() {
        return countGyro;
    }

    public int getCountGravi() {
        return countGravi;
    }

    public int getCountPress() {
        return countPress;
    }

    public int getCountBle() {
        return countBle;
    }
}
