/*
 * A Point that also carries whether it has been collected and whether it is currently selected.
 * The three-argument constructor starts both flags as false.
 */
package kr.vallavo.isilab.wstool.models;

public class DrawablePoint extends Point {
    private boolean isCollected;
    private boolean isSelected;

    public DrawablePoint(String pointId, double lng, double lat) {
        super(pointId, lng, lat);
        this.isCollected = false;
        this.isSelected = false;
    }

    public DrawablePoint(String pointId, double lng, double lat, boolean isCollected, boolean isSelected) {
        super(pointId, lng, lat);
        this.isCollected = isCollected;
        this.isSelected = isSelected;
    }

    public boolean isCollected() {
        return isCollected;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setCollected(boolean isCollected) {
        this.isCollected = isCollected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
