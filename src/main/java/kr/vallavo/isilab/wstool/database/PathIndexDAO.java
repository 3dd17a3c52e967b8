/*
 * Keeps a per-path counter in the PATH_INDEX table, normally one row per path id holding the last
 * survey index used. getNextPathSurveyIndex returns the stored value plus one. When the path has
 * no row yet, it creates one holding 0 and returns 0. updatePathSurveyIndex overwrites the stored
 * value, so the counter changes only when that method is called. The remaining methods list the
 * path ids that have a counter, count a path's counter rows, and delete one or all counters.
 */
package kr.vallavo.isilab.wstool.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PathIndexDAO {
    /*
    * Get every pathId collected data in database.
     */
    public List<String> getListCollectedPathId(SQLiteDatabase db) throws Exception {
        // No filter is applied, so every path id present in the index table is returned.
        Cursor cursor = db.query(DatabaseHelper.TABLE_PATH_INDEX,
                new String[]{DatabaseHelper.COL_PATH_INDEX_PATH_ID},
                null, null, null, null, null);

        int nCount = cursor.getCount();

        // Zero rows gives null rather than an empty list; one or more rows fall through to the
        // read loop, and only a negative count throws.
        switch (nCount) {
            case 0: {
                cursor.close();
                return null;
            }
            case 1: {
                //Do nothing
                break;
            }
            default: {

                if (nCount < 0) {
                    Log.e("WifiDao", "WifiDao.getListPathId(). getPathSurveyIndex. Selected Row SHOULD be 1.\nThere is some problem");
                    cursor.close();
                    throw new Exception("cursor.getCount() returns negative values.");
                }
            }

        }
        // A missing column raises an exception here instead of returning null as the zero-row case
        // does.
        int columnIndex = cursor.getColumnIndex(DatabaseHelper.COL_PATH_INDEX_PATH_ID);
        if (columnIndex == -1) {
            Log.e("WifiDao", "getPathSurveyIndex. Specified column 'lastIndex' don't exist");
            cursor.close();
            throw new Exception("WifiDao.getListPathId(). cursor.getColumnIndex(DatabaseHelper.COL_PATH_INDEX_PATH_ID) error ocurrs");
        }

        List<String> listPatId = new ArrayList<>();
        while (cursor.moveToNext())
            listPatId.add(cursor.getString(columnIndex));
        cursor.close();

        return listPatId;
    }

    /*
    * Get the next SurveyIndex of pathId
     */
    public int getNextPathSurveyIndex(SQLiteDatabase db, String pathId) {
        // Starts at -1, which is what comes back when the column is missing or more than one row
        // matches the path id.
        int nextPathSureryIndex = -1;
        Cursor cursor = db.query(DatabaseHelper.TABLE_PATH_INDEX,
                new String[]{DatabaseHelper.COL_PATH_INDEX_LAST_INDEX},
                "pathId = ?", new String[]{String.valueOf(pathId)}, null, null, null);

        int nCount = cursor.getCount();

        // First use of a path: a row with last index 0 is created and the helper's result is
        // returned, 0 on success or -1 on failure, so a path's first survey index is 0.
        if (nCount == 0) {
            nextPathSureryIndex = (int) insertPathSurveyIndex(db, pathId);
        } else if (nCount == 1) {
            // Single row: the next index is the stored last index plus one, so a stored 3 yields
            // 4.
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(DatabaseHelper.COL_PATH_INDEX_LAST_INDEX);
            if (columnIndex == -1) {
                Log.e("WifiDao", "getPathSurveyIndex. Specified column 'lastIndex' don't exist");
            } else
                nextPathSureryIndex = cursor.getInt(columnIndex) + 1;
        } else {
            Log.e("WifiDao", "getPathSurveyIndex. Selected Row SHOULD be 1.\nThere is some problem");
            nextPathSureryIndex = -1;
        }
        cursor.close();

        return nextPathSureryIndex;

    }

    /**
     * Returns the number of counter rows for the path rather than a boolean: 0 when none exists, 1
     * in the normal case, and more if several rows share the id.
     */
    public int isCollectedForThePath(SQLiteDatabase db, String pathId) {
        Cursor cursor = db.query(DatabaseHelper.TABLE_PATH_INDEX,
                new String[]{DatabaseHelper.COL_PATH_INDEX_LAST_INDEX},
                "pathId = ?", new String[]{String.valueOf(pathId)}, null, null, null);
        int nCount = cursor.getCount();
        if (nCount < 0)
            nCount = -1;
        cursor.close();
        return nCount;
    }

    /*
    * Insert new surveyIndex for pathId
    */
    private long insertPathSurveyIndex(SQLiteDatabase db, String pathId) {
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COL_PATH_INDEX_PATH_ID, pathId);
        // The counter starts at 0, which getNextPathSurveyIndex passes back unchanged for a new
        // path.
        values.put(DatabaseHelper.COL_PATH_INDEX_LAST_INDEX, 0);

        long inserId = db.insert(DatabaseHelper.TABLE_PATH_INDEX, null, values);
        Log.i("WifiDao", "insertPathSurveyIndex. long inserId = db.insert(DatabaseHelper.TABLE_PATH_INDEX, null, values); inserId : " + inserId);
        if (inserId == -1) {
            Log.e("WifiDao", "insertPathSurveyIndex. Error occured while inserting new row to PathIndexTable");
            return inserId;
        }
        // Any successful insert returns 0 regardless of the new row id, and getNextPathSurveyIndex
        // uses that value as the first index.
        return 0;
    }

    /*
    * Update SurveyIndex
     */
    public boolean updatePathSurveyIndex(SQLiteDatabase db, String pathId, int updatedPathIdx) {

        ContentValues values = new ContentValues();
        // The given value replaces the stored last index and is not incremented here; storing the
        // index just used makes the next getNextPathSurveyIndex call return one more.
        values.put(DatabaseHelper.COL_PATH_INDEX_LAST_INDEX, updatedPathIdx);

        int updatedRow = db.update(DatabaseHelper.TABLE_PATH_INDEX,
                values,
                "pathId = ?",
                new String[]{String.valueOf(pathId)});
        if (updatedRow == 1) {
            Log.i("WifiDao", "updatePathSurveyIndex. Updated Row is 1.");
        } else {
            Log.e("WifiDao", "updatePathSurveyIndex. Updated Row SHOULD be 1.\nThere is some problem");
        }

        // The result is true whatever number of rows changed; only the log shows whether exactly
        // one row was updated.
        return true;
    }

    /*
    * Delete all rows on PathIndexTable
    */
    public boolean deletePathIndexTableAllRows(SQLiteDatabase db) {
        int deleteRowsCnt = db.delete(DatabaseHelper.TABLE_PATH_INDEX, "1", null);
        if (deleteRowsCnt < 0) {
            Log.e("WifiDao", "deletePathIndexTableAllRows : deleteRowsCnt : " + deleteRowsCnt);
            return false;
        } else
            return true;
    }
    public boolean deletePathIndex(SQLiteDatabase db, String pathId) {
        // Removes the counter row for one path, so a later getNextPathSurveyIndex for that path
        // starts again from 0.
        int deleteRowsCnt = db.delete(DatabaseHelper.TABLE_PATH_INDEX, "pathId=?", new String[]{String.valueOf(pathId)});
        if (deleteRowsCnt < 0) {
            Log.e(PathIndexDAO.class.getName(), "deletePathIndexTableAllRows : deleteRowsCnt : " + deleteRowsCnt);
            return false;
        } else {
            Log.e(PathIndexDAO.class.getName(), "deleteFloor : deleteRowsCnt : " + deleteRowsCnt);
            return true;
        }
    }

}
