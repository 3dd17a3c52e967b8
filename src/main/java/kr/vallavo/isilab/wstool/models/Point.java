package kr.vallavo.isilab.wstool.models;

/**
 * A WGS84 location, longitude first, with the id it has on the survey server; points of a survey
 * line have no id.
 */
public class Point {
    private String pointId;
    private double lng;
    private double lat;

    /**
     * For survey-line points; pointId stays null, so getPid returns null.
     */
    public Point(double lng, double lat) {
        this(null, lng, lat);
    }

    public Point(String pointId, double lng, double lat) {
        this.pointId = pointId;
        this.lng = lng;
        this.lat = lat;
    }

    public String getPid() {
        return pointId;
    }

    public double getLng() {
        return lng;
    }

    public double getLat() {
        return lat;
    }
}
