/*
 * Holds one floor's metadata and its rectangular geographic extent, given as north-east and
 * south-west latitude/longitude corners. The constructor converts both corners to UTM
 * easting/northing once with jcoord, and the X/Y fields keep those metre values. The lat/lng
 * setters and the X/Y setters are independent, so changing one set leaves the other as it was. The
 * image URL and image type are derived on demand from planBinary, _id and floorPlanType.
 */
package kr.vallavo.isilab.wstool.models;

import kr.vallavo.isilab.wstool.controller.Controller;

import uk.me.jstott.jcoord.LatLng;
import uk.me.jstott.jcoord.UTMRef;

public class BaseFloor {
    private String _id;
    private String buildingId;
    private String buildingName;
    private String name;
    private String description;
    private String floorPlan;
    private String floorPlanType;
    private String floorNumber;
    private double angle;
    private double neLng;
    private double neLat;
    private double swLng;
    private double swLat;
    /**
     * UTM easting (X) and northing (Y) in metres for the two corners, filled only by the
     * constructor or by their own setters.
     */
    private double neX;
    private double neY;
    private double swX;
    private double swY;
    /**
     * Starts as null and is only set through setImgUrlInSDcard.
     */
    private String imgUrlInSDcard;
    /**
     * When true, the plan image is fetched from the server endpoint and its type comes from
     * floorPlanType; when false, no URL is produced and the type is reported as png.
     */
    private boolean planBinary;

    public BaseFloor(String _id, String buildingId, String name, String description,
                     String floorPlan, String floorPlanType, String floorNumber,
                     double angle, double neLng, double neLat,
                     double swLng, double swLat, boolean planBinary) {
        this._id = _id;
        this.buildingId = buildingId;
        this.name = name;
        this.description = description;
        this.floorPlan = floorPlan;
        this.floorPlanType = floorPlanType;
        this.floorNumber = floorNumber;
        this.angle = angle;
        this.neLng = neLng;
        this.neLat = neLat;
        this.swLng = swLng;
        this.swLat = swLat;
        this.planBinary = planBinary;
        this.imgUrlInSDcard = null;
        
        // Each corner is converted on its own, so if the corners fall in different UTM zones their
        // eastings are measured in different zones and cannot be subtracted directly.
        LatLng ne = new LatLng(neLat, neLng);
        LatLng sw = new LatLng(swLat, swLng);
        UTMRef neUTM = ne.toUTMRef();
        UTMRef swUTM = sw.toUTMRef();
        this.neX = neUTM.getEasting();
        this.neY = neUTM.getNorthing();
        this.swX = swUTM.getEasting();
        this.swY = swUTM.getNorthing();
    }

    public String get_id() {
        return _id;
    }

    public String getBuildingId() {
        return buildingId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getFloorPlan() {
        return floorPlan;
    }

    public String getFloorPlanType() {
        return floorPlanType;
    }

    public String getFloorNumber() {
        return floorNumber;
    }

    public double getAngle() {
        return angle;
    }

    public double getNeLng() {
        return neLng;
    }

    public double getNeLat() {
        return neLat;
    }

    public double getSwLng() {
        return swLng;
    }

    public double getSwLat() {
        return swLat;
    }

    public boolean isPlanBinary() {
        return planBinary;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public void setBuildingId(String buildingId) {
        this.buildingId = buildingId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFloorPlanType(String floorPlanType) {
        this.floorPlanType = floorPlanType;
    }

    public void setFloorNumber(String floorNumber) {
        this.floorNumber = floorNumber;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    /**
     * Changing a corner's lat/lng here does not recompute neX/neY/swX/swY; call the matching X/Y
     * setters as well if those values must follow.
     */
    public void setNeLng(double neLng) {
        this.neLng = neLng;
    }

    public void setNeLat(double neLat) {
        this.neLat = neLat;
    }

    public void setSwLng(double swLng) {
        this.swLng = swLng;
    }

    public void setSwLat(double swLat) {
        this.swLat = swLat;
    }

    public void setPlanBinary(boolean planBinary) {
        this.planBinary = planBinary;
    }
    
    public String getImgAbsUrl() {
        // For example, _id "f1" yields Controller.URL_IP + "floors/f1/image"; a non-binary plan
        // yields null.
        return planBinary ? Controller.URL_IP + "floors/" + _id + "/image" : null;
    }
    
    public String getImgType() {
        String imgType = "no";
        if(planBinary) {
            // Takes the part after the first slash, e.g. "image/jpeg" gives "jpeg", and a type
            // with no slash gives "no"; floorPlanType must be non-null on this branch.
            int idx = floorPlanType.indexOf("/");
            imgType = idx == -1 ? "no" : floorPlanType.substring(idx + 1);
        } else {
            imgType = "png";
        }
        return imgType;
    }

	public String getImgUrlInSDcard() {
		return imgUrlInSDcard;
	}

	public void setImgUrlInSDcard(String imgUrlInSDcard) {
		this.imgUrlInSDcard = imgUrlInSDcard;
	}

    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    public double getNeX() {
        return neX;
    }

    public double getNeY() {
        return neY;
    }

    public double getSwX() {
        return swX;
    }

    public double getSwY() {
        return swY;
    }

    public void setNeX(double neX) {
        this.neX = neX;
    }

    public void setNeY(double neY) {
        this.neY = neY;
    }

    public void setSwX(double swX) {
        this.swX = swX;
    }

    public void setSwY(double swY) {
        this.swY = swY;
    }
    
    public double getCenterLng() {
        // Plain mean of the two corners, e.g. swLng 127.0 and neLng 127.2 give 127.1.
        return (this.swLng + this.neLng) / 2;
    }
    
    public double getCenterLat() {
        return (this.swLat + this.neLat) / 2;
    }
}
