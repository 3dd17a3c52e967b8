package kr.vallavo.isilab.wstool.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Data access object (DAO) for SURVEY_POINT_INDEX table in database
 */

public class SurveyPointIndexDAO {

    /**
     * Returns if survey already collected at the point.
     * @param db
     * @param pointId
     * @return
     */
    public int isCollectedSurveyPoint(SQLiteDatabase db, String pointId) {
        // Returns the row count, so 0 means not collected and any positive count means collected;
        // -1 stands for an error.
        Cursor cursor = db.query(DatabaseHelper.TABLE_SURVEY_POINT_INDEX,
                new String[]{DatabaseHelper.COL_SURVEY_POINT_INDEX_LAST_INDEX},
                "pointId = ?", new String[]{String.valueOf(pointId)}, null, null, null);
        int nCount = cursor.getCount();
        if (nCount < 0)
            nCount = -1;
        cursor.close();
        return nCount;
    }

    /**
     * Deletes all survey point indexes.
     * @param db
     * @return
     */
    public boolean deleteAll(SQLiteDatabase db){
        int deleteRowsCnt = db.delete(DatabaseHelper.TABLE_SURVEY_POINT_INDEX, "1", null);
        if (deleteRowsCnt < 0)
            return false;
        else
            return true;
    }

}
