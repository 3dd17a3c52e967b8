/*
 * Persists and reads test points per floor in the test point table. Each row holds a floor id, a
 * point id, a longitude and a latitude. getPoints turns those rows back into DrawablePoint
 * objects, and hasTestPoint selects rows by the same floor id.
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
import kr.vallavo.isilab.wstool.models.Point;

public class TestPointDAO {
    /**
     * Writes one row per point, all with the given floor id, and stops at the first insert that
     * returns -1. Rows written before that failure are not undone here, so a caller that needs
     * all-or-nothing must wrap this in a transaction. An empty list returns true and writes
     * nothing.
     */
    public boolean insert(SQLiteDatabase db, List<DrawablePoint> points, String floorId) {
        boolean success = true;
        for (Point point: points) {
            ContentValues values = new ContentValues();
            values.put(DatabaseHelper.COL_TEST_POINT_FLOOR_ID, floorId);
            values.put(DatabaseHelper.COL_TEST_POINT_POINT_ID, point.getPid());
            values.put(DatabaseHelper.COL_TEST_POINT_LNG, point.getLng());
            values.put(DatabaseHelper.COL_TEST_POINT_LAT, point.getLat());
            if(db.insert(DatabaseHelper.TABLE_TEST_POINT, null, values) == -1) {
                success = false;
                break;
            }
        }
        return success;
    }

    /**
     * Reduces the row count to a flag: for example, 3 matching rows give 1 and no rows give 0.
     */
    public int hasTestPoint(SQLiteDatabase db, String floorId) {
        Cursor cursor = db.query(DatabaseHelper.TABLE_TEST_POINT, null, "(floorId=?)", new String[] {String.valueOf(floorId)}, null, null, null);
        int tmp = cursor.getCount();
        cursor.close();
        if (tmp < 0) {
            return -1;
        }
        else if (tmp == 0) {
            return 0;
        }
        else {
            return 1;
        }
    }

    /**
     * Returns null when a needed column is missing. With no rows it returns
     * Collections.emptyList(), which is immutable, so adding to it throws
     * UnsupportedOperationException. Otherwise it returns a new ArrayList in cursor order.
     */
    public List<DrawablePoint> getPoints(SQLiteDatabase db, String floorId) {
        List<DrawablePoint> lPoint;
        Cursor cursor = db.query(DatabaseHelper.TABLE_TEST_POINT, null, "(floorId=?)", new String[] {String.valueOf(floorId)}, null, null, null);
        int tmp = cursor.getCount();
        if (tmp < 0) {
            Log.e(TestPointDAO.class.getName(), "number of selected rows with floorId is equalt to or less than 0");
            cursor.close();
            lPoint = null;
        }
        else if (tmp == 0) {
            cursor.close();
            lPoint = Collections.emptyList();
        }
        else {
            int lngColIdx = cursor.getColumnIndex(DatabaseHelper.COL_TEST_POINT_LNG);
            int latColIdx = cursor.getColumnIndex(DatabaseHelper.COL_TEST_POINT_LAT);
            int pointIdIdx = cursor.getColumnIndex(DatabaseHelper.COL_TEST_POINT_POINT_ID);
            if (lngColIdx == -1 || latColIdx == -1 || pointIdIdx == -1) {
                Log.e(TestPointDAO.class.getName(), "unvalid index in getPoints method");
                cursor.close();
                lPoint = null;
            }
            else {
                lPoint = new ArrayList<>();
                // Starting from the before-first position, moveToNext visits every row once and
                // returns false after the last one.
                while (cursor.moveToNext()) {
                    lPoint.add(new DrawablePoint(cursor.getString(pointIdIdx), cursor.getDouble(lngColIdx), cursor.getDouble(latColIdx)));
                }
                cursor.close();
            }
        }
        return lPoint;
    }

    /**
     * No deleted rows gives false, the same rule as SurveyPointInfoDAO.delete.
     */
    public boolean delete(SQLiteDatabase db, String floorId) {
        int tmp = db.delete(DatabaseHelper.TABLE_TEST_POINT, "floorId=?", new String[] {String.valueOf(floorId)});
        if (tmp <= 0) {
            Log.e(SurveyPointDAO.class.getName(), "number of deleted rows is equalt to or less than 0");
            return false;
        } else {
            return true;
        }
    }

    public boolean deleteAll(SQLiteDatabase db) {
        // The "1" clause matches all rows, so the table is emptied.
        int tmp = db.delete(DatabaseHelper.TABLE_TEST_POINT, "1", null);
        return tmp >= 0;
    }
}
