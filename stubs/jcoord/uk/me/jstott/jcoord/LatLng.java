/*
 * Stand-in for the jcoord library's LatLng, which no registry here serves: only the members this
 * app calls. The WGS84 -> UTM conversion is done by proj4j.
 */
package uk.me.jstott.jcoord;

import org.locationtech.proj4j.ProjCoordinate;

public class LatLng {
    private final double lat;
    private final double lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    /** The UTM reference in the zone that holds this point (bands C to X, 8 degrees each). */
    public UTMRef toUTMRef() {
        int lngZone = (int) Math.floor((lng + 180) / 6) % 60 + 1;
        int band = (int) Math.floor((Math.max(-80, Math.min(lat, 84)) + 80) / 8);
        char latZone = "CDEFGHJKLMNPQRSTUVWXX".charAt(band);
        ProjCoordinate utm = new ProjCoordinate();
        UTMRef.transform(lngZone, latZone, true).transform(new ProjCoordinate(lng, lat), utm);
        return new UTMRef(utm.x, utm.y, latZone, lngZone);
    }
}
