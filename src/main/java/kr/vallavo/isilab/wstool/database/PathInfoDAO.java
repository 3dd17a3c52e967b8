/*
 * Stores and queries PATH_INFO rows, each recording one survey of a path: floor id, path id, a
 * uuid, the survey index and eight count columns. insertCollectedInfo writes a row. The readers
 * return a path's survey indexes as a sorted array, every distinct floor/path/uuid/index tuple,
 * the full records of a path's surveys, or counts for a path or a floor. Deletion works on the
 * whole table, on one path, or on one survey index of a path. Readers that look up columns by name
 * return null when one is missing, and each cursor is closed before returning.
 */
package kr.vallavo.isilab.wstool.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import kr.vallavo.isilab.wstool.database.models.PathIdPathSvyIdx;
import kr.vallavo.isilab.wstool.database.models.WSvyedInfo;

public class PathInfoDAO {

    /**
     * Returns the survey path indexes stored for a path, in ascending order.
     */
    public int[] getListPathSurveyIndexForPathId(SQLiteDatabase db, String pathId) {

        // With distinct set and a single selected column, repeated survey indexes collapse; stored
        // indexes 2, 0, 2 give the array [0, 2].
        Cursor cursor = db.query(true, DatabaseHelper.TABLE_PATH_INFO,
                new String[]{DatabaseHelper.COL_PATH_INFO_PATH_SUR_INDEX},
                "pathId=?",
                new String[]{String.valueOf(pathId)}, null, null, "surveyPathIndex ASC", null);

        int rowCount = cursor.getCount();
        Log.i("CollectedInfoDAO", "getListPathSurveyIndexForPathId : rowCount : " + rowCount);

        if (rowCount < 0) {
            Log.e("CollectedInfoDAO", "getListPathSurveyIndexForPathId : row count should be positive or zero. rowCount : " + rowCount);
            cursor.close();
            return null;
        }
        // The array is sized from the cursor count before reading, which matches the loop because
        // both come from the same distinct query.
        int[] arSurveyPathIndex = new int[rowCount];
        int i = 0;
        while (cursor.moveToNext()) {
            arSurveyPathIndex[i++] = cursor.getInt(0);
        }
        cursor.close();
        return arSurveyPathIndex;
    }

    /**
     * 'getAllCollectedPathIdPathSurveyIdx()' queries the database to get CollectedInfoModel.
     */
    public List<PathIdPathSvyIdx> getAllCollectedPathIdPathSurveyIdx(SQLiteDatabase db) {
        // Distinct applies to the four columns together, so rows that differ only in their count
        // columns appear once.
        Cursor cursor = db.query(true, DatabaseHelper.TABLE_PATH_INFO,
                new String[]{DatabaseHelper.COL_PATH_INFO_FLOOR_ID,
                        DatabaseHelper.COL_PATH_INFO_PATH_ID,
                        DatabaseHelper.COL_PATH_INFO_UU_ID,
                        DatabaseHelper.COL_PATH_INFO_PATH_SUR_INDEX},
                null, null, null, null, null, null);

        List<PathIdPathSvyIdx> listCollectedInfo = new ArrayList<>();

        int columnFloorId = cursor.getColumnIndex(DatabaseHelper.COL_PATH_INFO_FLOOR_ID);
        int columnPathId = cursor.getColumnIndex(DatabaseHelper.COL_PATH_INFO_PATH_ID);
        int columnUuid = cursor.getColumnIndex(DatabaseHelper.COL_PATH_INFO_UU_ID);
        int columnPathIndex = cursor.getColumnIndex(DatabaseHelper.COL_PATH_INFO_PATH_SUR_INDEX);

        // If any of the four columns is missing the result is null; a table with no rows gives an
        // empty list instead.
        if (columnFloorId == -1 || columnPathId == -1 || columnUuid == -1 || columnPathIndex == -1) {
            cursor.close();
            Log.e("CollectedInfoDAO", "getCollectedInfoDb : Column names don't exist ");
            return null;
        }

        PathIdPathSvyIdx collectedInfoModel;

        // Each row becomes a PathIdPathSvyIdx built from floor id, path id, uuid and survey index,
        // in that order.
        while (cursor.moveToNext()) {

            collectedInfoModel = new PathIdPathSvyIdx(cursor.getString(columnFloorId),
                    cursor.getString(columnPathId),
                    cursor.getString(columnUuid),
                    cursor.getInt(columnPathIndex));
            listCollectedInfo.add(collectedInfoModel);
        }
        cursor.close();
        return listCollectedInfo;
    }


    /**
     * 'getSvyedInfoForPath' queries the database to get collected information model.
     *
     * @param db
     * @param pathId
     * @return the collected information of the path, or null if the table columns are missing
     */
    public List<WSvyedInfo> getSvyedInfoForPath(SQLiteDatabase db, String pathId) {
        // A null column list selects every column, so distinct applies to whole rows; results are
        // ordered by survey index ascending.
        Cursor cursor = db.query(true, DatabaseHelper.TABLE_PATH_INFO,
                null,
                "pathId=?",
                new String[]{String.valueOf(pathId)}, null, null, "surveyPathIndex ASC", null);

        List<WSvyedInfo> listCollectedInfo = new ArrayList<>();

        int columnFloorId = cursor.getColumnIndex(DatabaseHelper.COL_PATH_INFO_FLOOR_ID);
        int columnPathIndex = cursor.getColumnIndex(DatabaseHelper.COL_PATH_INFO_PATH_SUR_INDEX);

        int columnWifi = cursor.getColumnIndex(DatabaseHelper.COL_PATH_INFO_COUNT_WIFI);
        int columnAccel = cursor.getColumnIndex(DatabaseHelper.COL_PATH_INFO_COUNT_ACCEL);
        int columnMagne = cursor.getColumnIndex(DatabaseHelper.COL_PATH_INFO_COUNT_MAGNE);
        int columnOrien = cursor.getColumnIndex(DatabaseHelper.COL_PATH_INFO_COUNT_ORIEN);
        int columnGyro = cursor.getColumnIndex(DatabaseHelper.COL_PATH_INFO_COUNT_GYRO);
        int columnGravi = cursor.getColumnIndex(DatabaseHelper.COL_PATH_INFO_COUNT_GRAVI);
        int columnPress = cursor.getColumnIndex(DatabaseHelper.COL_PATH_INFO_COUNT_PRESS);
        int columnBle = cursor.getColumnIndex(DatabaseHelper.COL_PATH_INFO_COUNT_BLE);

        // All eight count columns plus floor id and survey index must exist or null is returned;
        // with no matching rows the result is still an empty list.
        if (columnFloorId == -1 || columnPathIndex == -1
                || columnWifi == -1 || columnAccel == -1 || columnMagne == -1
                || columnOrien == -1 || columnGyro == -1 || columnGravi == -1 || columnPress == -1
                || columnBle == -1) {
            cursor.close();
            Log.e("CollectedInfoDAO", "getCollectedInfoDb : Column names don't exist ");
            return null;
        }

        while (cursor.moveToNext()) {

            // The path id is taken from the argument rather than the cursor, since the where
            // clause already fixes it; the uuid column is not read here.
            WSvyedInfo collectedInfoModel = new WSvyedInfo(
                    cursor.getString(columnFloorId),
                    pathId,
                    cursor.getInt(columnPathIndex),
                    cursor.getInt(columnWifi),
                    cursor.getInt(columnAccel),
                    cursor.getInt(columnMagne),
                    cursor.getInt(columnOrien),
                    cursor.getInt(columnGyro),
                    cursor.getInt(columnGravi),
                    cursor.getInt(columnPress),
                    cursor.getInt(columnBle));
            listCollectedInfo.add(collectedInfoModel);
        }
        cursor.close();
        return listCollectedInfo;
    }

    /**
     * Number of surveyed path data for a specific path.
     *
     * @param db
     * @param pathId
     * @return
     */
    public int getNumOfSvyForPath(SQLiteDatabase db, String pathId) {
        // Counts distinct full rows for the path, so exact duplicate rows count once; the cursor
        // is used only for its count.
        Cursor cursor = db.query(true, DatabaseHelper.TABLE_PATH_INFO,
                null,
                "pathId=?",
                new String[]{String.valueOf(pathId)}, null, null, null, null);

        int rowCnt = cursor.getCount();
        cursor.close();
        return rowCnt;
    }

    /**
     * 'insertCollectedInfo' inserts collected sensor information model.
     *
     * @param db
     * @param floorId
     * @param pathId
     * @param uuId
     * @param pathSurveyIndex
     * @param countWifi
     * @param countAccel
     * @param countMagne
     * @param countOrien
     * @param countGyro
     * @param countGravi
     * @param countPress
     * @param countBle
     * @return
     */
    public boolean insertCollectedInfo(SQLiteDatabase db, String floorId,
                                       String pathId, String uuId, int pathSurveyIndex,
                                       int countWifi, int countAccel, int countMagne, int countOrien,
                                       int countGyro, int countGravi, int countPress, int countBle) {

        // -- Create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COL_PATH_INFO_FLOOR_ID, floorId);
        values.put(DatabaseHelper.COL_PATH_INFO_PATH_ID, pathId);
        values.put(DatabaseHelper.COL_PATH_INFO_UU_ID, uuId);
        // The survey index is stored as given; this method does not check whether the same path
        // and index already have a row.
        values.put(DatabaseHelper.COL_PATH_INFO_PATH_SUR_INDEX, pathSurveyIndex);
        values.put(DatabaseHelper.COL_PATH_INFO_COUNT_WIFI, countWifi);
        values.put(DatabaseHelper.COL_PATH_INFO_COUNT_ACCEL, countAccel);
        values.put(DatabaseHelper.COL_PATH_INFO_COUNT_MAGNE, countMagne);
        values.put(DatabaseHelper.COL_PATH_INFO_COUNT_ORIEN, countOrien);
        values.put(DatabaseHelper.COL_PATH_INFO_COUNT_GYRO, countGyro);
        values.put(DatabaseHelper.COL_PATH_INFO_COUNT_GRAVI, countGravi);
        values.put(DatabaseHelper.COL_PATH_INFO_COUNT_PRESS, countPress);
        values.put(DatabaseHelper.COL_PATH_INFO_COUNT_BLE, countBle);

        // -- Insert the row into your table
        long insertId = db.insert(DatabaseHelper.TABLE_PATH_INFO, null,
                values);
        // db.insert reports failure as -1, which becomes false here.
        if (insertId == -1) {
            Log.e("CollectedInfoDAO", "insertWifiData : Error occured while inserting new row to Wifi table");
            return false;
        } else {
            return true;
        }
    }

    /**
     * 'deleteCollectedInfoTableAllRows()' deletes all of the records from the Collected
     * Information table. This can be useful :-)
     *
     * @param db
     * @return true if it successfully deletes or not
     */
    public boolean deleteCollectedInfoTableAllRows(SQLiteDatabase db) {
        // "1" as the where clause matches every row, so delete returns the removed count; the
        // result is true unless that count is negative.
        int deleteRowsCnt = db.delete(DatabaseHelper.TABLE_PATH_INFO, "1", null);
        if (deleteRowsCnt < 0)
            return false;
        else
            return true;
    }

    /**
     * for delete every surveyed information of the path.
     *
     * @param db
     * @param pathId
     * @return
     */
    public boolean deleteCollectedPathInfo(SQLiteDatabase db, String pathId) {
        // Removes every survey row of the path, and is true even when no row matched.
        return db.delete(DatabaseHelper.TABLE_PATH_INFO, "pathId=?", new String[]{String.valueOf(pathId)}) >= 0;
    }

    /**
     * for delete surveyed path information.
     *
     * @param db
     * @param pathId
     * @param svyIdx specific survey index
     * @return
     */
    public boolean deleteCollectedPathInfo(SQLiteDatabase db, String pathId, int svyIdx) {

        // Matches only the rows of the path whose survey index equals svyIdx, leaving the other
        // surveys of that path in place.
        int deleteRowsCnt = db.delete(DatabaseHelper.TABLE_PATH_INFO,
                "pathId=? AND surveyPathIndex"
                        + "=" + svyIdx, new String[]{String.valueOf(pathId)});

        if (deleteRowsCnt < 0) {
            return false;
        } else
            return true;
    }

    /**
     * 해당 FloorId에 해당하는 Pathnodes의 개수를 반환한다.
     */
    public int countCollectedPathsOfFloor(SQLiteDatabase db, String floorId) {

        // Grouping by pathId yields one row per distinct path with data on the floor, so three
        // rows for paths 1, 1, 2 give a count of 2.
        Cursor cursor = db.query(DatabaseHelper.TABLE_PATH_INFO,
                new String[]{DatabaseHelper.COL_PATH_INFO_PATH_ID},
                "floorId=?",
                new String[]{String.valueOf(floorId)}, "pathId",
                null, null);
        int selectedRowCount = cursor.getCount();
        cursor.close();
        // A negative count becomes -1; otherwise 0 means no path on the floor has survey data.
        return selectedRowCount < 0 ? -1 : selectedRowCount;
    }
}
