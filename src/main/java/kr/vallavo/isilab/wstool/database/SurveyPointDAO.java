/*
 * Reads and writes the SURVEY_POINT table, where each row ties a point id and its longitude and
 * latitude to a floor id. insert writes one row per DrawablePoint, and getPoints rebuilds that
 * list for a floor. hasSurveyPoint reports whether a floor has any points, and delete and
 * deleteAll remove them per floor or entirely.
 */
package kr.vallavo.isilab.wstool.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.vallavo.isilab.wstool.models.DrawablePoint;

/**
 * Data access object (DAO) for SURVEY_POINT table in database
 */

public class SurveyPointDAO {

    /**
     * Insert survey point
     *
     * @param db
     * @param points
     * @param floorId
     * @return
     */
    public boolean insert(SQLiteDatabase db, List<DrawablePoint> points, String floorId) {
        // Each point becomes one row tagged with floorId; the first failed insert returns false,
        // and rows inserted before it are not removed here.
        for (DrawablePoint point : points) {
            // -- Create ContentValues to add key "column"/value
            ContentValues values = new ContentValues();
            values.put(DatabaseHelper.COL_SURVEY_POINT_FLOOR_ID, floorId);
            values.put(DatabaseHelper.COL_SURVEY_POINT_POINT_ID, point.getPid());
            values.put(DatabaseHelper.COL_SURVEY_POINT_LNG, point.getLng());
            values.put(DatabaseHelper.COL_SURVEY_POINT_LAT, point.getLat());

            long insertId = db.insert(DatabaseHelper.TABLE_SURVEY_POINT, null,
                    values);
            if (insertId == -1)
                return false;
        }
        return true;
    }

    /**
     * Returns of existence of survey points in database.
     *
     * @param db
     * @param floorId
     * @return
     */
    public int hasSurveyPoint(SQLiteDatabase db, String floorId) {
        Cursor cursor = db.query(DatabaseHelper.TABLE_SURVEY_POINT, null,
                "(floorId=?)",
                new String[]{String.valueOf(floorId)}, null, null, null);
        int rowCnt = cursor.getCount();
        cursor.close();
        // Maps the row count to a tri-state: -1 for a negative count, 0 when the floor has no
        // points, 1 when it has any, so 7 rows give 1.
        return rowCnt < 0 ? -1 : (rowCnt == 0 ? 0 : 1);
    }

    /**
     * Returns survey points for a specific floor.
     *
     * @param db
     * @return
     */
    public List<DrawablePoint> getPoints(SQLiteDatabase db, String floorId) {
        List<DrawablePoint> lPoint = null;

        int nRowCnt;
        Cursor cursor = db.query(DatabaseHelper.TABLE_SURVEY_POINT, null,
                "(floorId=?)",
                new String[]{String.valueOf(floorId)}, null, null, null);

        nRowCnt = cursor.getCount();

        // A negative count or a missing column gives null, while zero rows give an immutable empty
        // list, so callers must handle both results.
        if (nRowCnt < 0) {
            Log.e(SurveyPointDAO.class.getName(), "number of selected rows with floorId is equalt to or less than 0");
            cursor.close();
            return lPoint;
        } else if (nRowCnt == 0) {
            cursor.close();
            return Collections.emptyList();
        }

        int nColLng = cursor.getColumnIndex(DatabaseHelper.COL_SURVEY_POINT_LNG);
        int nColLat = cursor.getColumnIndex(DatabaseHelper.COL_SURVEY_POINT_LAT);
        int nColPid = cursor.getColumnIndex(DatabaseHelper.COL_SURVEY_POINT_POINT_ID);

        if (nColLng == -1 || nColLat == -1 || nColPid == -1) {
            Log.e(SurveyPointDAO.class.getName(), "unvalid index in getPoints method");
            cursor.close();
            return lPoint;
        }

        lPoint = new ArrayList<>();
        while (cursor.moveToNext()) {
            // DrawablePoint takes the point id first, then longitude and latitude.
            lPoint.add(new DrawablePoint(cursor.getString(nColPid),
                    cursor.getDouble(nColLng),
                    cursor.getDouble(nColLat)));
        }
        cursor.close();
        return lPoint;
    }

    /**
     * Delete survey points for a specific floor.
     *
     * @param db
     * @param floorId
     * @return
     */
    public boolean delete(SQLiteDatabase db, String floorId) {
        int nRowCnt = db.delete(DatabaseHelper.TABLE_SURVEY_POINT, "floorId=?", new String[]{String.valueOf(floorId)});

        // Unlike deleteAll, a floor with no points returns false here, because zero removed rows
        // counts as failure.
        if (nRowCnt <= 0) {
            Log.e(SurveyPointDAO.class.getName(), "number of deleted rows is equalt to or less than 0");
            return false;
        }
        return true;
    }

    /**
     * Delete all survey points in database.
     *
     * @param db
     * @return
     */
    public boolean deleteAll(SQLiteDatabase db) {

        // "1" matches every row; zero deleted rows still counts as success.
        int nRowCnt = db.delete(DatabaseHelper.TABLE_SURVEY_POINT, "1", null);

        if (nRowCnt < 0) {
            Log.e(SurveyPointDAO.class.getName(), "deletePathIndexTableAllRows : # of deleted rows : " + nRowCnt);
            return false;
        }
        return true;
    }
}
