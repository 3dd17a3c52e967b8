/*
 * Extends Floor with two path counters. pathCount is set by the constructor. collectedPathCount
 * starts at 0 and changes only through its setter.
 */
package kr.vallavo.isilab.wstool.database.models;

import kr.vallavo.isilab.wstool.models.Floor;

public class FloorSurveyed extends Floor {
    private int collectedPathCount;

    public FloorSurveyed(String _id, String buildingId, String name, String description, String floorPlan, String floorPlanType, String floorNumber, double angle, double neLng, double neLat, double swLng, double swLat, boolean planBinary, int pathCount) {
        super(_id, buildingId, name, description, floorPlan, floorPlanType, floorNumber, angle, neLng, neLat, swLng, swLat, planBinary);
        this.pathCount = pathCount;
    }

    /**
     * Declared after the constructor but with no initializer, so the value the constructor assigns
     * is kept.
     */
    private int pathCount;

    public int getPathCount() {
        return pathCount;
    }

    public int getCollectedPathCount() {
        return collectedPathCount;
    }

    public void setPathCount(int pathCount) {
        this.pathCount = pathCount;
    }

    public void setCollectedPathCount(int collectedPathCount) {
        this.collectedPathCount = collectedPathCount;
    }
}
