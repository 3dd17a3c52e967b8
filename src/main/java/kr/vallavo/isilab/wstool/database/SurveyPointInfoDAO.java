/*
 * Stores and reads per-floor survey summary rows in the survey point info table. insert flattens a
 * PSvyedInfo into column values, and getPointCollectedInfo rebuilds one from the first row that
 * matches a floor id. The delete methods remove the rows for one floor or every row. Each method
 * uses the SQLiteDatabase the caller passes in and opens none of its own, so opening, closing and
 * transactions are up to the caller. The standard column holds the Wi-Fi flag inverted: 0 when
 * isWifiStandard is true and 1 otherwise, and the reader maps it back the same way.
 */
package kr.vallavo.isilab.wstool.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import kr.vallavo.isilab.wstool.database.models.PSvyedInfo;

public class SurveyPointInfoDAO {
    /**
     * SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing, so that
     * value is turned into a logged false result.
     */
    public boolean insert(SQLiteDatabase db, PSvyedInfo pointCollectInfo) {
        ContentValues values = new ContentValues();

        values.put(DatabaseHelper.COL_SURVEY_POINT_INFO_FLOOR_ID, pointCollectInfo.getFloorId());

        values.put(DatabaseHelper.COL_SURVEY_POINT_INFO_COUNT_WIFI, pointCollectInfo.getCountWifi());
        values.put(DatabaseHelper.COL_SURVEY_POINT_INFO_COUNT_ACCEL, pointCollectInfo.getCountAccel());
        values.put(DatabaseHelper.COL_SURVEY_POINT_INFO_COUNT_MAGNE, pointCollectInfo.getCountMagne());
        values.put(DatabaseHelper.COL_SURVEY_POINT_INFO_COUNT_ORIEN, pointCollectInfo.getCountOrien());
        values.put(DatabaseHelper.COL_SURVEY_POINT_INFO_COUNT_GYRO, pointCollectInfo.getCountGyro());
        values.put(DatabaseHelper.COL_SURVEY_POINT_INFO_COUNT_GRAVI, pointCollectInfo.getCountGravi());
        values.put(DatabaseHelper.COL_SURVEY_POINT_INFO_COUNT_PRESS, pointCollectInfo.getCountPress());
        values.put(DatabaseHelper.COL_SURVEY_POINT_INFO_COUNT_BLE, pointCollectInfo.getCountBle());

        values.put(DatabaseHelper.COL_SURVEY_POINT_INFO_POINT_ID, pointCollectInfo.getPointId());

        values.put(DatabaseHelper.COL_SURVEY_POINT_INFO_FLUSHED, pointCollectInfo.getFlushed());
        values.put(DatabaseHelper.COL_SURVEY_POINT_INFO_COLLECTED, pointCollectInfo.getCollected());

        // True maps to 0 and false to 1. The reader treats 0 as true, so both places must change
        // together or every stored flag reads back flipped.
        int standard = pointCollectInfo.isWifiStandard() ? 0 : 1;
        values.put(DatabaseHelper.COL_SURVEY_POINT_INFO_STANDARD, standard);

        if (db.insert(DatabaseHelper.TABLE_SURVEY_POINT_INFO, null, values) == -1) {
            Log.e(SurveyPointInfoDAO.class.getName(), "error while inserting point based collected data");
            return false;
        }
        return true;
    }

    /**
     * Returns null when no row has the floor id and throws when any expected column is missing.
     * When several rows share the floor id, only the first cursor row is used.
     */
    public PSvyedInfo getPointCollectedInfo(SQLiteDatabase db, String floorId) throws Exception {
        PSvyedInfo pSvyedInfo;
        Cursor cursor = db.query(DatabaseHelper.TABLE_SURVEY_POINT_INFO, null, "(floorId=?)",
                new String[] {String.valueOf(floorId)}, null, null, null);
        int tmp = cursor.getCount();
        if (tmp < 0) {
            Log.e(SurveyPointDAO.class.getName(), "number of selected rows with floorId is equalt to or less than 0");
            cursor.close();
            throw new Exception("number of selected rows with floorId is equalt to or less than 0");
        }
        // With no matching row the result is null rather than an empty object, so callers must
        // check for null before use.
        if (tmp == 0) {
            cursor.close();
            pSvyedInfo = null;
        } else {
            int floorIdColIdx = cursor.getColumnIndex(DatabaseHelper.COL_SURVEY_POINT_INFO_FLOOR_ID);
            int cntWifiColIdx = cursor.getColumnIndex(DatabaseHelper.COL_SURVEY_POINT_INFO_COUNT_WIFI);
            int cntAccelColIdx = cursor.getColumnIndex(DatabaseHelper.COL_SURVEY_POINT_INFO_COUNT_ACCEL);
            int cntMagneColIdx = cursor.getColumnIndex(DatabaseHelper.COL_SURVEY_POINT_INFO_COUNT_MAGNE);
            int cntOrienColIdx = cursor.getColumnIndex(DatabaseHelper.COL_SURVEY_POINT_INFO_COUNT_ORIEN);
            int cntGyroColIdx = cursor.getColumnIndex(DatabaseHelper.COL_SURVEY_POINT_INFO_COUNT_GYRO);
            int cntGraviColIdx = cursor.getColumnIndex(DatabaseHelper.COL_SURVEY_POINT_INFO_COUNT_GRAVI);
            int cntPressColIdx = cursor.getColumnIndex(DatabaseHelper.COL_SURVEY_POINT_INFO_COUNT_PRESS);
            int cntBleColIdx = cursor.getColumnIndex(DatabaseHelper.COL_SURVEY_POINT_INFO_COUNT_BLE);
            int pointIdColIdx = cursor.getColumnIndex(DatabaseHelper.COL_SURVEY_POINT_INFO_POINT_ID);
            int flushedColIdx = cursor.getColumnIndex(DatabaseHelper.COL_SURVEY_POINT_INFO_FLUSHED);
            int collectedIdIdx = cursor.getColumnIndex(DatabaseHelper.COL_SURVEY_POINT_INFO_COLLECTED);
            int standardColIdx = cursor.getColumnIndex(DatabaseHelper.COL_SURVEY_POINT_INFO_STANDARD);
            // If any column index is -1, the cursor is closed before the exception is thrown so it
            // does not stay open.
            if (floorIdColIdx == -1 || cntWifiColIdx == -1 ||
                    cntAccelColIdx == -1 || cntMagneColIdx == -1 || cntOrienColIdx == -1 || cntGyroColIdx == -1 || cntGraviColIdx == -1 || cntPressColIdx == -1 || cntBleColIdx == -1
                    || pointIdColIdx == -1 || flushedColIdx == -1 || collectedIdIdx == -1 || standardColIdx == -1) {
                cursor.close();
                throw new Exception("unvalid index in getPointCollectedInfo method");
            } else {
                // A new cursor sits before its first row, so this move is needed before any getInt
                // or getString call.
                cursor.moveToFirst();
                // This is the inverse of the mapping in insert: a stored 0 gives true and a stored
                // 1 gives false.
                boolean isWifiStandard = (cursor.getInt(standardColIdx) == 0);
                // The floor id comes from the argument, not from the row. The floor id column is
                // only checked for presence above.
                pSvyedInfo = new PSvyedInfo(floorId,
                        cursor.getInt(cntWifiColIdx),
                        cursor.getInt(cntAccelColIdx),
                        cursor.getInt(cntMagneColIdx),
                        cursor.getInt(cntOrienColIdx),
                        cursor.getInt(cntGyroColIdx),
                        cursor.getInt(cntGraviColIdx),
                        cursor.getInt(cntPressColIdx),
                        cursor.getInt(cntBleColIdx),
                        cursor.getString(pointIdColIdx),
                        cursor.getInt(flushedColIdx),
                        cursor.getInt(collectedIdIdx),
                        isWifiStandard
                );
                cursor.close();
            }
        }
        return pSvyedInfo;
    }

    /**
     * Returns false when no row matched, so deleting a floor that has no stored info counts as a
     * failure.
     */
    public boolean delete(SQLiteDatabase db, String floorId) {
        int tmp = db.delete(DatabaseHelper.TABLE_SURVEY_POINT_INFO, "floorId=?", new String[] {String.valueOf(floorId)});
        if (tmp <= 0) {
            Log.e(SurveyPointInfoDAO.class.getName(), "number of deleted rows is equal to or less than 0");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Passing "1" as the where clause deletes every row and still returns the number removed. Zero
     * removed rows still gives true here.
     */
    public boolean deleteAll(SQLiteDatabase db) {
        int tmp = db.delete(DatabaseHelper.TABLE_SURVEY_POINT_INFO, "1", null);
        return tmp >= 0;
    }
}
