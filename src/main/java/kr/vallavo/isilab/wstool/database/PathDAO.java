/*
 * Reads and writes the PATH table, where each row is one point (longitude, latitude) of a path,
 * keyed by floor id and path id. insertPaths flattens a Floor's paths into one row per point,
 * getPointsOfPath reads one path's points back, and getPathIdOfFloor lists the distinct path ids
 * stored for a floor. The delete methods remove rows for one floor or for the whole table. Every
 * method works on an SQLiteDatabase passed in by the caller and closes any cursor it opens before
 * returning.
 */
package kr.vallavo.isilab.wstool.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import kr.vallavo.isilab.wstool.models.Floor;
import kr.vallavo.isilab.wstool.models.Path;
import kr.vallavo.isilab.wstool.models.Point;

/**
 * Data access object (DAO) for PATH table in database
 */

public class PathDAO {

    /**
     * Returns lnglat points of path.
     *
     * @param db
     * @param floorId
     * @param pathId
     * @return lnglat data
     */
    public List<Point> getPointsOfPath(SQLiteDatabase db, String floorId, String pathId) {
        // Stays null on both early returns, so callers get null rather than an empty list when the
        // path has no rows or a column is missing.
        List<Point> listLngLat = null;
        // Only the longitude and latitude columns are selected, filtered by floor id and path id
        // together; no ORDER BY is given, so points come back in whatever order SQLite returns
        // them.
        Cursor cursor = db.query(DatabaseHelper.TABLE_PATH,
                new String[]{DatabaseHelper.COL_PATH_LNG, DatabaseHelper.COL_PATH_LAT},
                "(floorId=?) AND(pathId=?)",
                new String[]{String.valueOf(floorId), String.valueOf(pathId)}, null, null, null);
        if (cursor.getCount() <= 0) {
            Log.e(PathDAO.class.getName(), "getPointIdOfPath(). There is no point infos which its floor id is "
                    + floorId + ", and its path id is " + pathId);
            cursor.close();
            return listLngLat;
        }

        int columnIndexLng = cursor.getColumnIndex(DatabaseHelper.COL_PATH_LNG);
        int columnIndexLat = cursor.getColumnIndex(DatabaseHelper.COL_PATH_LAT);

        if (columnIndexLng == -1 || columnIndexLat == -1) {
            Log.e(PathDAO.class.getName(), "getPointIdOfPath(). Error while getting column index");
            cursor.close();
            return listLngLat;
        }

        listLngLat = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Point is built with longitude first and latitude second, matching the order of the
            // two getDouble calls.
            listLngLat.add(new Point(cursor.getDouble(columnIndexLng), cursor.getDouble(columnIndexLat)));
        }
        cursor.close();
        return listLngLat;
    }

    /**
     * Inserts the points of every path on a specific floor into database.
     *
     * @param db
     * @param floor
     * @return 0 on success, -1 if an insert failed
     */
    public long insertPaths(SQLiteDatabase db, Floor floor) {
        // Holds the result of the latest insert; the only value of it that ever leaves the method
        // is the -1 failure code.
        long insertId = 0;
        String floorId = floor.get_id();

        // Each Point of each Path becomes its own row carrying the floor id and path id, so a
        // floor with 2 paths of 5 points adds 10 rows.
        for (Path path : floor.getPaths()) {
            String pathId = path.getPathId();
            for (Point point:path.getPoints()){
                ContentValues values = new ContentValues();
                values.put(DatabaseHelper.COL_PATH_FLOOR_ID, floorId);
                values.put(DatabaseHelper.COL_PATH_PATH_ID, pathId);
                values.put(DatabaseHelper.COL_PATH_LAT, point.getLat());
                values.put(DatabaseHelper.COL_PATH_LNG, point.getLng());
                insertId = db.insert(DatabaseHelper.TABLE_PATH, null, values);
                // The loop stops at the first failed insert; this method opens no transaction, so
                // rows written before the failure are not removed here.
                if (insertId == -1) {
                    Log.e(PathDAO.class.getName(), "insertPaths(). Error occured while inserting new row to PATH table");
                    return insertId;
                }
            }
        }
        return 0;
    }

    /**
     * Returns path ids for specific floor
     *
     * @param db
     * @param floorId
     * @return
     */
    public List<String> getPathIdOfFloor(SQLiteDatabase db, String floorId) {
        // Grouping by pathId gives one row per distinct path id, sorted ascending; for example,
        // point rows for paths B, A, A give [A, B].
        Cursor cursor = db.query(DatabaseHelper.TABLE_PATH,
                new String[]{DatabaseHelper.COL_PATH_PATH_ID},
                "floorId=?",
                new String[]{String.valueOf(floorId)}, "pathId",
                null, "pathId ASC");

        int nCount = cursor.getCount();
        if (nCount < 0) {
            Log.e(PathDAO.class.getName(), "getPathIdOfFloor(). There is no patt infos which its floor id is " + floorId);
            cursor.close();
            return null;
        }

        List<String> listPathId = new ArrayList<>();
        while (cursor.moveToNext()) {
            listPathId.add(cursor.getString(0));
        }
        cursor.close();
        return listPathId;
    }

    /**
     * Deletes all path infos in a database.
     *
     * @param db
     * @return
     */
    public boolean deletePathTableAllRows(SQLiteDatabase db) {
        // A where clause of "1" matches every row, and delete then returns the number of rows
        // removed.
        int deleteRowsCnt = db.delete(DatabaseHelper.TABLE_PATH, "1", null);
        if (deleteRowsCnt < 0)
            return false;
        else
            return true;
    }

    /**
     * Deletes all path infos for specific floor.
     *
     * @param db
     * @param floorId
     * @return
     */
    public boolean deletePath(SQLiteDatabase db, String floorId) {
        // Removes every point of every path on the given floor; a floor with no matching rows
        // still returns true.
        int deleteRowsCnt = db.delete(DatabaseHelper.TABLE_PATH, "floorId=?",
                new String[]{String.valueOf(floorId)});
        if (deleteRowsCnt < 0) {
            Log.e(PathDAO.class.getName(), "deletePathIndexTableAllRows : deleteRowsCnt : " + deleteRowsCnt);
            return false;
        } else
            return true;
    }
}
