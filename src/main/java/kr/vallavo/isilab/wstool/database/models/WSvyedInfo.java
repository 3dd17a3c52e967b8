/*
 * A path survey summary that adds a path id and a path survey index to the sensor counts. It can
 * be sent through an Android Parcel. writeToParcel and readFromParcel move the same eleven fields
 * in the same order. Parcel values are read by position, not by name, so changing the order in one
 * method without the other shifts every later field into the wrong member.
 */
package kr.vallavo.isilab.wstool.database.models;

import android.os.Parcel;
import android.os.Parcelable;

public class WSvyedInfo extends SvyedInfo implements Parcelable {
    private String pathId;
    private int pathSurveyIndex;

    public WSvyedInfo(String floorId, String pathId, int pathSurveyIndex, int countWifi, int countAccel, int countMagne, int countOrien, int countGyro, int countGravi, int countPress, int countBle) {
        super(floorId, countWifi, countAccel, countMagne, countOrien, countGyro, countGravi, countPress, countBle);
        this.pathId = pathId;
        this.pathSurveyIndex = pathSurveyIndex;
    }

    /**
     * Runs the no-argument SvyedInfo constructor first, then fills every field from the parcel.
     */
    public WSvyedInfo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Must mirror writeToParcel exactly: the floorId and pathId strings, then pathSurveyIndex,
     * then the eight counts from Wifi to Ble.
     */
    private void readFromParcel(Parcel in) {
        floorId = in.readString();
        pathId = in.readString();
        pathSurveyIndex = in.readInt();
        countWifi = in.readInt();
        countAccel = in.readInt();
        countMagne = in.readInt();
        countOrien = in.readInt();
        countGyro = in.readInt();
        countGravi = in.readInt();
        countPress = in.readInt();
        countBle = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(floorId);
        dest.writeString(pathId);
        dest.writeInt(pathSurveyIndex);
        dest.writeInt(countWifi);
        dest.writeInt(countAccel);
        dest.writeInt(countMagne);
        dest.writeInt(countOrien);
        dest.writeInt(countGyro);
        dest.writeInt(countGravi);
        dest.writeInt(countPress);
        dest.writeInt(countBle);
    }

    @Override
    public int describeContents() {
        // 0 means the flattened contents carry no file descriptors.
        return 0;
    }

    /**
     * Android finds this public static final field by name to rebuild instances. createFromParcel
     * calls the Parcel constructor, and newArray returns an array of the requested size filled
     * with nulls.
     */
    public static final Parcelable.Creator<WSvyedInfo> CREATOR = new Parcelable.Creator<WSvyedInfo>() {
        @Override
        public WSvyedInfo createFromParcel(Parcel in) {
            return new WSvyedInfo(in);
        }

        @Override
        public WSvyedInfo[] newArray(int size) {
            return new WSvyedInfo[size];
        }
    };

    public String getPathId() {
        return pathId;
    }

    public int getPathSurveyIndex() {
        return pathSurveyIndex;
    }
}
