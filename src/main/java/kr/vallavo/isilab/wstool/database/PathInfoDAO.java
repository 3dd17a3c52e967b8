package kr.vallavo.isilab.wstool.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import kr.vallavo.isilab.wstool.database.models.PathIdPathSvyIdx;
import kr.vallavo.isilab.wstool.database.models.WSvyedInfo;

/**
 * Each row records one survey of a path, with per-sensor sample counts.
 */
public class PathInfoDAO {

    /**
     * Returns the survey path indexes stored for a path, in ascending order.
     */
    public int[] getListPathSurveyIndexForPathId(SQLiteDatabase db, String pathId) {

        // The distinct query collapses repeated indexes, so each survey index appears once.
        Cursor cursor = db.query(true, "walkingSurveyPathInfo",
                new String[]{"surveyPathIndex"},
                "pathId=?",
                new String[]{String.valueOf(pathId)}, null, null, "surveyPathIndex ASC", null);

        int rowCount = cursor.getCount();
        Log.i("CollectedInfoDAO", "getListPathSurveyIndexForPathId : rowCount : " + rowCount);

        if (rowCount < 0) {
            Log.e("CollectedInfoDAO", "getListPathSurveyIndexForPathId : row count should be positive or zero. rowCount : " + rowCount);
            cursor.close();
            return null;
        }
        // Sized from the row count, so the array exactly matches the rows read; no rows yields an
        // empty array, not null.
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
        // Distinct over these four columns returns one entry per survey, even if sensor counts
        // differ between rows.
        Cursor cursor = db.query(true, "walkingSurveyPathInfo",
                new String[]{"floorId",
                        "pathId",
                        "uuId",
                        "surveyPathIndex"},
                null, null, null, null, null, null);

        List<PathIdPathSvyIdx> listCollectedInfo = new ArrayList<>();

        int columnFloorId = cursor.getColumnIndex("floorId");
        int columnPathId = cursor.getColumnIndex("pathId");
        int columnUuid = cursor.getColumnIndex("uuId");
        int columnPathIndex = cursor.getColumnIndex("surveyPathIndex");

        // Any missing column gives null instead of a partial list.
        if (columnFloorId == -1 || columnPathId == -1 || columnUuid == -1 || columnPathIndex == -1) {
            cursor.close();
            Log.e("CollectedInfoDAO", "getCollectedInfoDb : Column names don't exist ");
            return null;
        }

        PathIdPathSvyIdx collectedInfoModel;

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
        // Distinct applies to every column here, so only rows identical in all columns are merged.
        Cursor cursor = db.query(true, "walkingSurveyPathInfo",
                null,
                "pathId=?",
                new String[]{String.valueOf(pathId)}, null, null, "surveyPathIndex ASC", null);

        List<WSvyedInfo> listCollectedInfo = new ArrayList<>();

        int columnFloorId = cursor.getColumnIndex("floorId");
        int columnPathIndex = cursor.getColumnIndex("surveyPathIndex");

        int columnWifi = cursor.getColumnIndex("cntWifi");
        int columnAccel = cursor.getColumnIndex("cntAccel");
        int columnMagne = cursor.getColumnIndex("cntMagne");
        int columnOrien = cursor.getColumnIndex("cntOrien");
        int columnGyro = cursor.getColumnIndex("cntGyro");
        int columnGravi = cursor.getColumnIndex("cntGravi");
        int columnPress = cursor.getColumnIndex("cntPress");
        int columnBle = cursor.getColumnIndex("cntBle");

        if (columnFloorId == -1 || columnPathIndex == -1
                || columnWifi == -1 || columnAccel == -1 || columnMagne == -1
                || columnOrien == -1 || columnGyro == -1 || columnGravi == -1 || columnPress == -1
                || columnBle == -1) {
            cursor.close();
            Log.e("CollectedInfoDAO", "getCollectedInfoDb : Column names don't exist ");
            return null;
        }

        while (cursor.moveToNext()) {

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
        // Distinct over all columns counts unique rows, so exact duplicate rows count once.
        Cursor cursor = db.query(true, "walkingSurveyPathInfo",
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
        values.put("floorId", floorId);
        values.put("pathId", pathId);
        values.put("uuId", uuId);
        values.put("surveyPathIndex", pathSurveyIndex);
        values.put("cntWifi", countWifi);
        values.put("cntAccel", countAccel);
        values.put("cntMagne", countMagne);
        values.put("cntOrien", countOrien);
        values.put("cntGyro", countGyro);
        values.put("cntGravi", countGravi);
        values.put("cntPress", countPress);
        values.put("cntBle", countBle);

        // -- Insert the row into your table
        long insertId = db.insert("walkingSurveyPathInfo", null,
                values);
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
        int deleteRowsCnt = db.delete("walkingSurveyPathInfo", "1", null);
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
        return db.delete("walkingSurveyPathInfo", "pathId=?", new String[]{String.valueOf(pathId)}) >= 0;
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

        int deleteRowsCnt = db.delete("walkingSurveyPathInfo",
                "pathId=? AND surveyPathIndex"
                        + "=" + svyIdx, new String[]{String.valueOf(pathId)});

        // Deleting zero rows still reports success.
        if (deleteRowsCnt < 0) {
            return false;
        } else
            return true;
    }

    /**
     * 해당 FloorId에 해당하는 Pathnodes의 개수를 반환한다.
     */
    public int countCollectedPathsOfFloor(SQLiteDatabase db, String floorId) {

        // Grouping by pathId makes the count equal the number of distinct paths surveyed on the
        // floor.
        Cursor cursor = db.query("walkingSurveyPathInfo",
                new String[]{"pathId"},
                "floorId=?",
                new String[]{String.valueOf(floorId)}, "pathId",
                null, null);
        int selectedRowCount = cursor.getCount();
        cursor.close();
        // Maps any negative count to -1 so callers can test for a single error value.
        return selectedRowCount < 0 ? -1 : selectedRowCount;
    }
}
