/*
 * Holds a floor id, a path id, a uuId string and an integer path survey index as one mutable value
 * with a getter and setter for each. It overrides neither equals nor hashCode, so two instances
 * with the same fields are still distinct keys in hash collections.
 */
package kr.vallavo.isilab.wstool.database.models;

public class PathIdPathSvyIdx {
    private String floorId;
    private String pathId;
    private String uuId;
    private int pathSvyIdx;

    public PathIdPathSvyIdx(String floorId, String pathId, String uuId, int pathSvyIdx) {
        this.floorId = floorId;
        this.pathId = pathId;
        this.uuId = uuId;
        this.pathSvyIdx = pathSvyIdx;
    }

    public String getPathId() {
        return pathId;
    }

    public int getPathSvyIdx() {
        return pathSvyIdx;
    }

    public void setPathId(String pathId) {
        this.pathId = pathId;
    }

    public void setPathSvyIdx(int pathSvyIdx) {
        this.pathSvyIdx = pathSvyIdx;
    }

    public String getFloorId() {
        return floorId;
    }

    public void setFloorId(String floorId) {
        this.floorId = floorId;
    }

    public String getUuId() {
        return uuId;
    }

    public void setUuId(String uuId) {
        this.uuId = uuId;
    }
}
