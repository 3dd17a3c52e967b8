/*
 * Reads, inserts and deletes rows of the floor table through a SQLiteDatabase that the caller
 * passes in on each call. The class keeps no connection or state of its own, so transactions are
 * left to the caller, as DatabaseManager does when it wraps these calls. Lookups filter on floorId
 * with a bound argument, resolve every column index before reading any value, and close the cursor
 * on each early return. Failure is reported as null, -1 or false, except in getListFloorDb, which
 * throws. Reads rebuild Floor or FloorSurveyed objects from the same columns that insertFloor
 * writes.
 */
package kr.vallavo.isilab.wstool.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import kr.vallavo.isilab.wstool.database.models.FloorSurveyed;
import kr.vallavo.isilab.wstool.models.Floor;

/**
 * DAO(Data Access Object) for the FLOOR table
 * 
 */
class FloorDAO {

	public FloorDAO() {}

	/**
	 * retrieve Floor info from the table
	 * 
	 * @param db
	 * @param floorId
	 * @return Floor(obj) - success	//	null - db error
	 */
	public Floor getFloor(SQLiteDatabase db, String floorId) {
		// query syntax - db.query(table, columns, selection, selectionArgs,
		// groupBy, having, orderBy);
		Cursor cursor = null;
		Floor floor = null;
		// get cursor
		cursor = db.query(DatabaseHelper.TABLE_FLOOR, null,
				  "floorId=?", 
				  new String[] { String.valueOf(floorId) }, null, null, null);
		// Zero rows and a negative count both give null, so a caller cannot tell a missing floor
		// from a failed query; if several rows match, only the first is used.
		int rowCnt = cursor.getCount();
		if (rowCnt <= 0) {
			Log.e(FloorDAO.class.getName(),	"getFloor(). There is no info about floor which its id is " + floorId);
			cursor.close();
			return null;
		}
		
		// get column index
		int _buildingIdIdx 		= cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_BUILDING_ID);
		int _codeIdx 			= cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_FLOOR_ID);
		int _codeNameIdx 		= cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_FLOOR_NAME);
		int _descriptionIdx		= cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_DESCRIPTION);	
		int _imgUrlIdx 			= cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_IMAGE_URL);
		int _floorPlanTypeIdx	= cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_FLOOR_PLAN_TYPE);
		int _floorNumberIdx		= cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_FLOOR_NUMBER);
		int _angleIdx 			= cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_ANGLE);
		int _neLatIdx 			= cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_NE_LAT);
		int _neLngIdx 			= cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_NE_LNG);
		int _swLatIdx 			= cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_SW_LAT);
		int _swLngIdx 			= cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_SW_LNG);
		int _plainBinaryIdx 	= cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_PLAN_BINARY);
		int _pathCountIdx 		= cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_PATH_COUNT);
		// A missing column makes getColumnIndex return -1, so the method stops here before any
		// getter is called with that index.
		if (	   _buildingIdIdx == -1	|| _codeIdx == -1		|| _codeNameIdx == -1		|| _descriptionIdx == -1
				|| _imgUrlIdx == -1 	|| _floorPlanTypeIdx == -1			|| _floorNumberIdx == -1
				|| _angleIdx == -1		|| _neLatIdx == -1 	|| _neLngIdx == -1
				|| _swLatIdx == -1		|| _swLngIdx == -1		|| _plainBinaryIdx == -1	|| _pathCountIdx == -1)			{
			//  column not found -> close cursor and return 
			Log.e(FloorDAO.class.getName(),	"getFloor(). Error while getting column index");
			cursor.close();
			return null;	
		}
		// The cursor starts before the first row, so it must be moved before any value is read.
		if (! cursor.moveToFirst() ) {
			Log.e(FloorDAO.class.getName(),"getFloor(). Error while calling moveToFirst()");
			cursor.close();
			return null;	
		}
		
		// convert columnVal (Int) to Boolean
		boolean plainBinary = cursor.getInt( _plainBinaryIdx ) == 1 ? true : false;
		// make a Floor variable using the values		
		floor = new Floor(	cursor.getString(_codeIdx), 	cursor.getString(_buildingIdIdx), cursor.getString(_codeNameIdx), 
				cursor.getString(_descriptionIdx),	cursor.getString(_imgUrlIdx),  cursor.getString(_floorPlanTypeIdx),
				cursor.getString(_floorNumberIdx),	cursor.getDouble(_angleIdx),   cursor.getDouble(_neLngIdx),
				cursor.getDouble(_neLatIdx),		cursor.getDouble(_swLngIdx),   cursor.getDouble(_swLatIdx),
				plainBinary);
		
		// The image column also feeds the constructor; it is set again as the SD card path because
		// insertFloor writes getImgUrlInSDcard into that column.
		floor.setImgUrlInSDcard( cursor.getString( _imgUrlIdx ) );
		cursor.close();
		
		return floor;
	}

	/**
	 * check if there is floor info which has same floorId<br>
	 * @param floorId
	 * @return 1 : there is a floor info 0 : there is not a floor info -1 error 
	 */
	public int hasFloorInfo(SQLiteDatabase db, String floorId) {
		// Only the id column is projected because just the row count is needed.
		Cursor cursor = db.query(DatabaseHelper.TABLE_FLOOR, new String[] {	DatabaseHelper.COL_FLOOR_FLOOR_ID },
								 "floorId=?",
								 new String[] { String.valueOf(floorId) }, null, null, null);
		int rowCnt = cursor.getCount();
		// A count of 0 or 1 is returned as is. Two or more rows with one id count as an error, so
		// insertFloorWithPath deletes and reinserts only when the result is exactly 1.
		if (rowCnt != 0 && rowCnt != 1) {
			Log.e(FloorDAO.class.getName(), "hasFloorInfo(). rowCnt : " + rowCnt + ". This value is not valid!");
			cursor.close();
			return -1;
		}
		cursor.close();
		return rowCnt;
	}

	/**
	 * insert Floor info into FLOOR table<br>
	 * @param floor
	 * @return row id(Long) -1 : failed, others : success
	 */
	public long insertFloor(SQLiteDatabase db, Floor floor) {
		// Each key is a column constant, so a row written here matches the columns getFloor and
		// getListFloorDb look up.
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.COL_FLOOR_FLOOR_ID, 	 floor.get_id());
		values.put(DatabaseHelper.COL_FLOOR_BUILDING_ID, 	 floor.getBuildingId());
		values.put(DatabaseHelper.COL_FLOOR_FLOOR_NAME, 	 floor.getName());
		values.put(DatabaseHelper.COL_FLOOR_DESCRIPTION, 	 floor.getDescription());
		values.put(DatabaseHelper.COL_FLOOR_IMAGE_URL, 	 floor.getImgUrlInSDcard());
		values.put(DatabaseHelper.COL_FLOOR_FLOOR_PLAN_TYPE, floor.getFloorPlanType());
		values.put(DatabaseHelper.COL_FLOOR_FLOOR_NUMBER, 	 floor.getFloorNumber());
		values.put(DatabaseHelper.COL_FLOOR_ANGLE, 	 	 floor.getAngle());
		values.put(DatabaseHelper.COL_FLOOR_NE_LAT, 	 	 floor.getNeLat());
		values.put(DatabaseHelper.COL_FLOOR_NE_LNG, 	 	 floor.getNeLng());
		values.put(DatabaseHelper.COL_FLOOR_SW_LAT, 	 	 floor.getSwLat());
		values.put(DatabaseHelper.COL_FLOOR_SW_LNG, 	 	 floor.getSwLng());
		// The boolean is stored as an integer that getFloor compares with 1.
		values.put(DatabaseHelper.COL_FLOOR_PLAN_BINARY,	 floor.isPlanBinary() ? 1 : 0);
		// A floor with no paths stores 0; getPaths() is dereferenced, so it must not be null.
		values.put(DatabaseHelper.COL_FLOOR_PATH_COUNT, 	 floor.getPaths().size());	// the number of paths of the floor
		// SQLiteDatabase.insert returns the new row id, or -1 on failure, which is the value
		// passed back to the caller.
		long insertId = 
				db.insert(DatabaseHelper.TABLE_FLOOR, null, values);
		Log.i("FloorDAO", "insertFloor. long insertId = db.insert(DatabaseHelper.TABLE_FLOOR, null, values); inserId : " + insertId);
		if (insertId == -1) {
			Log.e("FloorDAO", "insertPathSurveyIndex. Error occured while inserting new row to FLOOR table");
		}
		return insertId;
	}
	
	
	/**
	 * Collect All the data of the table TABLE_FLOOR.<br>
	 * Make and Return list of FloorDbModel<br>
	 * 
	 * @return List of FloorDbModel - success
	 * @return null - there is no row in TABLE_FLOOR
	 * @throws Exception - db error
	 */
	public List<FloorSurveyed> getListFloorDb(SQLiteDatabase db) throws Exception {
		// Rows come back ordered by floorId ascending, so the returned list follows that order.
		Cursor cursor = db.query(DatabaseHelper.TABLE_FLOOR, null, null, null, null, null, "floorId ASC");
		int rowCnt = cursor.getCount();
		List<FloorSurveyed> listFloorDbModels;

		// An empty table gives null, not an empty list, and getSvyedPaths passes that null on to
		// its caller.
		if (rowCnt == 0) {
			cursor.close();
			return null;
		} else if (rowCnt < 0) {
			cursor.close(); 	// Close Cursor
			throw new Exception("The number of the rows in the FLOOR table is NEGATIVE");
		}
		
		// get column index
		int _buildingIdIdx = cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_BUILDING_ID);
		int _codeIdx 	   = cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_FLOOR_ID);
		int _codeNameIdx   = cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_FLOOR_NAME);
		int _descriptionIdx = cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_DESCRIPTION);
		
		int _floorPlanTypeIdx = cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_FLOOR_PLAN_TYPE);
		int _floorNumberIdx	  = cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_FLOOR_NUMBER);
		int _imgUrlIdx     = cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_IMAGE_URL);
		int _angleIdx 	   = cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_ANGLE);
		int _neLatIdx 	   = cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_NE_LAT);
		int _neLngIdx 	   = cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_NE_LNG);
		int _swLatIdx 	   = cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_SW_LAT);
		int _swLngIdx 	   = cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_SW_LNG);
		int _plainBinaryIdx = cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_PLAN_BINARY);
		int _pathCountIdx 	= cursor.getColumnIndex(DatabaseHelper.COL_FLOOR_PATH_COUNT); 
		// Unlike getFloor, a missing column here throws instead of returning null.
		if (	_buildingIdIdx == -1	|| _codeIdx == -1		|| _codeNameIdx == -1		|| _descriptionIdx == -1		|| _imgUrlIdx == -1
			 || _floorPlanTypeIdx == -1 || _floorNumberIdx == -1	|| _angleIdx == -1	|| _neLatIdx == -1 	|| _neLngIdx == -1 || _swLatIdx == -1
			 || _swLngIdx == -1		|| _plainBinaryIdx == -1	|| _pathCountIdx == -1)	 {
			cursor.close(); 	// Close Cursor
			Log.e("FloorDAO", "getListFloorDb : Column names don't exist ");
			throw new Exception("FloorDAO. getListFloorDb : Column names don't exist");
		}

		// Make listFloorDbModels
		listFloorDbModels = new ArrayList<FloorSurveyed>();
		// moveToNext from the start position visits each row exactly once, so no moveToFirst is
		// needed.
		while (cursor.moveToNext()) {
			boolean plainBinary = cursor.getInt( _plainBinaryIdx ) == 1 ? true : false;
			// The stored path count is the last argument; getSvyedPaths later adds each floor's
			// collected path count.
			FloorSurveyed floorDb = new FloorSurveyed(	cursor.getString(_codeIdx), 	cursor.getString(_buildingIdIdx), cursor.getString(_codeNameIdx), 
					cursor.getString(_descriptionIdx),	cursor.getString(_imgUrlIdx),  cursor.getString(_floorPlanTypeIdx),
					cursor.getString(_floorNumberIdx),	cursor.getDouble(_angleIdx),   cursor.getDouble(_neLngIdx),
					cursor.getDouble(_neLatIdx),		cursor.getDouble(_swLngIdx),   cursor.getDouble(_swLatIdx),
					plainBinary,				cursor.getInt(_pathCountIdx) );
			listFloorDbModels.add(floorDb);
		}
		cursor.close(); 	// Close Cursor
		return listFloorDbModels;
	}
	
	public boolean deleteFloorTableAllRows(SQLiteDatabase db) {
		// A where clause of "1" matches every row and makes delete return the number of rows
		// removed.
		int deleteRowsCnt = db.delete(DatabaseHelper.TABLE_FLOOR, "1", null);
		if (deleteRowsCnt < 0) {
			Log.e("WifiDao", "deletePathIndexTableAllRows : deleteRowsCnt : " + deleteRowsCnt);
			return false;
		}
		
		return true;
	}
	
	/**
	 * 
	 * @return TRUE: success 		FALSE: failed
	 */
	public boolean deleteFloor(SQLiteDatabase db, String floorId) {
		
		// Deleting zero rows still returns true, so removing a floor that does not exist counts as
		// success.
		int deleteRowsCnt = db.delete(DatabaseHelper.TABLE_FLOOR,
				  			"floorId=?", new String[] { String.valueOf(floorId) });
		if (deleteRowsCnt < 0) {  // DB error happens
			Log.e("WifiDao", "deletePathIndexTableAllRows : deleteRowsCnt : " + deleteRowsCnt);
			return false;
		}
		Log.i("WifiDao", "deleteFloor : deleteRowsCnt : " + deleteRowsCnt);
		return true;
	}
	
	
}
