/*
 * Counts and clears rows of the test point index table. isCollectedTestPoint returns how many rows
 * carry a point id, asking only for the last-index column, and deleteAll empties the table.
 */
package kr.vallavo.isilab.wstool.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TestPointIndexDAO {
    /**
     * The result is a count, not a yes or no: no rows give 0 and two rows give 2.
     */
    public int isCollectedTestPoint(SQLiteDatabase db, String pointId) {
        Cursor cursor = db.query(DatabaseHelper.TABLE_TEST_POINT_INDEX, new String[] {DatabaseHelper.COL_TEST_POINT_INDEX_LAST_INDEX},
                "pointId = ?", new String[] {String.valueOf(pointId)}, null, null, null);
        int tmp = cursor.getCount();
        tmp = tmp < 0 ? -1 : tmp;
        cursor.close();
        return tmp;
    }

    public boolean deleteAll(SQLiteDatabase db) {
        int tmp = db.delete(DatabaseHelper.TABLE_TEST_POINT_INDEX, "1", null);
        return tmp >= 0;
    }
}
