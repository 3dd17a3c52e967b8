/*
 * Stand-in for the jcoord library's UTMRef, which no registry here serves: only the members this
 * app calls. The UTM -> WGS84 conversion is done by proj4j.
 */
package uk.me.jstott.jcoord;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class UTMRef {
    private final double easting;
    private final double northing;
    private final char latZone;
    private final int lngZone;

    public UTMRef(double easting, double northing, char latZone, int lngZone) {
        this.easting = easting;
        this.northing = northing;
        this.latZone = latZone;
        this.lngZone = lngZone;
    }

    public double getEasting() {
        return easting;
    }

    public double getNorthing() {
        return northing;
    }

    public char getLatZone() {
        return latZone;
    }

    public int getLngZone() {
        return lngZone;
    }

    public LatLng toLatLng() {
        ProjCoordinate lngLat = new ProjCoordinate();
        transform(lngZone, latZone, false).transform(new ProjCoordinate(easting, northing), lngLat);
        return new LatLng(lngLat.y, lngLat.x);
    }

    /** WGS84 to the zone's UTM (toUtm) or back; bands below N are south of the equator. */
    static CoordinateTransform transform(int lngZone, char latZone, boolean toUtm) {
        CRSFactory crsFactory = new CRSFactory();
        CoordinateReferenceSystem wgs84 = crsFactory.createFromParameters("WGS84", "+proj=longlat +datum=WGS84 +no_defs");
        CoordinateReferenceSystem utm = crsFactory.createFromParameters("UTM",
                "+proj=utm +zone=" + lngZone + (latZone < 'N' ? " +south" : "") + " +datum=WGS84 +units=m +no_defs");
        CoordinateTransformFactory factory = new CoordinateTransformFactory();
        return toUtm ? factory.createTransform(wgs84, utm) : factory.createTransform(utm, wgs84);
    }
}
