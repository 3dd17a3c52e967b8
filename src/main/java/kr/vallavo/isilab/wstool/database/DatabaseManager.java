package kr.vallavo.isilab.wstool.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.List;

import kr.vallavo.isilab.wstool.database.models.FloorSurveyed;
import kr.vallavo.isilab.wstool.database.models.PSvyedInfo;
import kr.vallavo.isilab.wstool.database.models.PathIdPathSvyIdx;
import kr.vallavo.isilab.wstool.database.models.WSvyedInfo;
import kr.vallavo.isilab.wstool.models.DrawablePoint;
import kr.vallavo.isilab.wstool.models.Floor;
import kr.vallavo.isilab.wstool.models.Path;
import kr.vallavo.isilab.wstool.models.Point;

// It is a class that manages database (SQLite)
public class DatabaseManager {
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;
	// use these objects for querying the database
	private FloorDAO floorDao;
	private PathDAO pathDao;
	private PathIndexDAO pathIndexDao;
	private PathInfoDAO pathInfoDao;
	private SurveyPointDAO surveyPointDao;
	private SurveyPointIndexDAO surveyPointIndexDao;
	private SurveyPointInfoDAO surveyPointInfoDao;
	private TestPointDAO testPointDao;
	private TestPointIndexDAO testPointIndexDao;

	/**
	 * constructor. do these things.. - 1) create DatabaseHelper instance 2)
	 * initialize all data access objects
	 * 
	 * @param context
	 */

	public DatabaseManager(Context context) {
		dbHelper = new DatabaseHelper(context);
		floorDao = new FloorDAO();
		pathDao = new PathDAO();
		pathIndexDao = new PathIndexDAO();
		pathInfoDao = new PathInfoDAO();
		surveyPointDao = new SurveyPointDAO();
		surveyPointIndexDao = new SurveyPointIndexDAO();
		surveyPointInfoDao = new SurveyPointInfoDAO();
		testPointDao = new TestPointDAO();
		testPointIndexDao = new TestPointIndexDAO();
	}

	/**
	 * open the database get writable permission to database
	 * 
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		db = dbHelper.getWritableDatabase();
	}

	/**
	 * close the database. in android application. whenever we change data in
	 * database, we must close the database
	 */
	public void close() {
		dbHelper.close();
	}
	
	/**
	 *  Collect total number of points in given floorId
	 * @param floorId
	 * @return
	 * @throws Exception 
	 */
	public PSvyedInfo getPointCollectedInfo(String floorId) throws Exception {
		return surveyPointInfoDao.getPointCollectedInfo(db, floorId);
	}
	/**
	 * insert collected info to TABLE_PATH_INFO table.
	 * - 1) get next available survey index for the path
	 * - 2) save the information into the TABLE_PATH_INFO
	 * - 3) update the survey index of the path
	 * All steps are performed within a transaction.
	 * @param floorId
	 * @param pathId
	 * @param uuId
	 * @param cntWifi
	 * @param cntAccel
	 * @param cntMagne
	 * @param cntOrien
	 * @param cntGyro
	 * @param cntGravi
	 * @param cntPress
	 * @param cntBle
	 * @return pathSurveyIndex :	success
	 *                      -1 	: failed
	 */
	public int insertCollectedPathInfo(String floorId, String pathId, String uuId, int cntWifi, int cntAccel, 
			int cntMagne, int cntOrien, int cntGyro, int cntGravi, int cntPress, int cntBle) {
		// Every step below runs inside one transaction. If any step throws,
		// setTransactionSuccessful is skipped and endTransaction rolls back, so no info row is
		// stored without the survey index also being advanced, and the reverse.
		db.beginTransaction();
		int pathSvyIdx = 0;
		try {
			
			// 1) search next available survey index
			pathSvyIdx = pathIndexDao.getNextPathSurveyIndex(db, pathId);
			// -1 is the DAO's error signal rather than a real index. Throwing here sends control
			// to the catch, which leaves the transaction unmarked so it rolls back.
			if (pathSvyIdx == -1) 	throw new Exception("Error occures while working with SQLite. It occures when calls getNextPathSurveyIndex. Plz see error log"); 

			// 2) insert collected info into the TABLE_PATH_INFO
			if (!pathInfoDao.insertCollectedInfo(db, floorId, pathId, uuId, pathSvyIdx, cntWifi, cntAccel, cntMagne,
					cntOrien, cntGyro, cntGravi, cntPress, cntBle)) {
				throw new Exception("Error occures while working with SQLite. It occures when calls insertCollectedInfo. Plz see error log");
			}
			
			// 3) update the survey index of the path
			if (!pathIndexDao.updatePathSurveyIndex(db, pathId, pathSvyIdx)) {
				throw new Exception("Error occures while working with SQLite. It occures when calls updatePathSurveyIndex. Plz see error log");
			}
			
			// *. all steps are successfully passed
			db.setTransactionSuccessful();
			Log.i("WifiDao", "insertCollectedInfo : transaction success. pathId : " + pathId);
		} catch (Exception e) {
			Log.e("WifiDao", "insertCollectedInfo : " + e.getMessage());
			// The caller cannot tell which step failed; it only sees -1, the same value the DAO
			// uses for an error.
			pathSvyIdx = -1;
		} finally {
			// This runs on every path, so the transaction opened above is always closed, whether
			// it commits or rolls back.
			db.endTransaction();
		}
		return pathSvyIdx;
	}
	/**
	 * get floor and paths from given floor, insert floor then insert
	 * paths. an existing floor with the same id is deleted first.
	 * all insert processes are performed within a transaction.
	 * 
	 * @param floor
	 * @return -1 : failed 1 : success
	 */
	public int insertFloorWithPath(Floor floor) {
		// The floor and its paths are deleted and reinserted as one unit. An early return inside
		// the try skips setTransactionSuccessful, so finally rolls back every change, including a
		// delete that already succeeded.
		db.beginTransaction();
		try {
			String floorId = floor.get_id();
			// check whether the floor info exists
			int resultCode = floorDao.hasFloorInfo(db, floorId);
			// if there is floor info
			if (resultCode == 1) {
				// delete the floor
				if (!floorDao.deleteFloor(db, floorId))
					return -1;
				// delete paths
				if (!pathDao.deletePath(db, floorId))
					return -1;

			} else if (resultCode == -1) {
				// -1 means the existence check itself failed, for example more than one row with
				// this floorId. Nothing has been changed at that point.
				return -1;
			}
			// insert floor info into FLOOR table
			long insertId = floorDao.insertFloor(db, floor);
			if (insertId == -1) {
				Log.e(DatabaseManager.class.getName(), "insertFloorWithPath() fail to insert info to FLOOR table");
				return -1;
			}
			// insert paths info into the PATH table
			insertId = pathDao.insertPaths(db, floor);
			if (insertId == -1) {
				Log.e(DatabaseManager.class.getName(),
						"insertFloorWithPath() fail to insert info to PATH table");
				return -1;
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(DatabaseManager.class.getName(), "insertFloorWithPath() " + e.getMessage());
			return -1;
		} finally {
			db.endTransaction();
		}
		// This is reached only when the try finishes without returning, which means after
		// setTransactionSuccessful.
		return 1;
	}
	/**
	 * Replaces all survey points of the floor. Any old points are deleted first, then the new list
	 * is inserted in the same transaction. The deletion is kept only if the insert reports
	 * success.
	 */
	public boolean insertSurveyPoint(List<DrawablePoint> lSurveyPoints, String floorId) {
		db.beginTransaction();
		boolean isFinished = false;
		try {
			int resultCode = surveyPointDao.hasSurveyPoint(db, floorId);
			// An early return leaves isFinished false, so finally rolls back without committing.
			if (resultCode == -1)	return false;
			if (resultCode == 1) {
				if (surveyPointDao.delete(db, floorId) == false) {
					return isFinished;
				}
			}
			isFinished = surveyPointDao.insert(db, lSurveyPoints, floorId);
		} finally {
			// A commit depends only on isFinished. An exception thrown by a DAO skips this line,
			// rolls back, and reaches the caller.
			if (isFinished) { db.setTransactionSuccessful();	}
			db.endTransaction();
		}
		return isFinished;
	}
	
	
	/**
	 * Same replace-in-one-transaction rule as insertSurveyPoint, applied to test points.
	 */
	public boolean insertTestPoint(List<DrawablePoint> lTestPoints, String floorId) {
		db.beginTransaction();
		boolean isFinished = false;
		try {
			int resultCode = testPointDao.hasTestPoint(db, floorId);
			if (resultCode == -1)	return false;
			if (resultCode == 1) {
				if (testPointDao.delete(db, floorId) == false) {
					return isFinished;
				}
			}
			isFinished = testPointDao.insert(db, lTestPoints, floorId);
		} finally {
			if (isFinished) { db.setTransactionSuccessful();	}
			db.endTransaction();
		}
		return isFinished;
	}
	
	
	/**
	 * Collect pathId and collected survey index of the table TABLE_PATH_INFO
	 * @return
	 */
	public List<PathIdPathSvyIdx> getAllCollectedPathIdPathSurveyIdx() {
		return pathInfoDao.getAllCollectedPathIdPathSurveyIdx(db);
	}

	/**
	 * collect whole floor info from the FLOOR table
	 * - 1) get all the list of FLOOR object in the database
	 * - 2) get the number of collected paths of the FLOOR object
	 * @return list of floors, null if there is no floor
	 */
	public List<FloorSurveyed> getSvyedPaths() throws Exception {
		// 1) get all the list of FLOOR object in the database
		List<FloorSurveyed> listFloorDbModels = floorDao.getListFloorDb(db);
		// null means the table has no floors. Callers must handle null as well as a list.
		if (listFloorDbModels == null)	return null;

		// 2) get the number of collected paths of the FLOOR object
		for (int i=0; i<listFloorDbModels.size(); i++) {
			FloorSurveyed floorDbModel = listFloorDbModels.get(i);
			
			// Count the number of collected paths for each floor
			int collectedPathCnt = pathInfoDao.countCollectedPathsOfFloor(db, floorDbModel.get_id());
			// A single failed count aborts the whole listing. Floors already updated in the loop
			// are never returned.
			if (collectedPathCnt == -1) throw new Exception("DatabaseManager. getListFloorDbModels() : countCollectedPathsOfFloor() method return -1. SQLite has problems");
			
			floorDbModel.setCollectedPathCount(collectedPathCnt);
		}
		return listFloorDbModels;		
	}

	/**
	 * check so far the WifiScanInfo collected for the path
	 * @param pathId
	 * @return -1 : error
	 * @return 0 : pathId does not collected yet
	 *         1 : pathId is had been collected
	 */
	public int isCollectedForPath(String pathId) {
		return pathIndexDao.isCollectedForThePath(db, pathId);
	}

	/**
	 * 
	 * @param pathId
	 * @return -1 : error
	 * @return 0 : it is not collected yet
	 * @return n : the number of collected info
	 */
	public int getNumOfSvyForPath(String pathId) {
		// check whether collected so far
		int resultCode = pathIndexDao.isCollectedForThePath(db, pathId);
		// -1 and 0 both come from the index check and are passed through unchanged. The info table
		// is read only once the path is known to have been collected.
		if (resultCode == -1)	return -1;
		if (resultCode == 0)	return 0;
		
		// get number of survey measurement
		return pathInfoDao.getNumOfSvyForPath(db, pathId);
	}

	/**
	 * get survey info of the path.<br>
	 * on error the database helper is closed
	 * 
	 * @param pathId
	 * @return null : error, list : success
	 */
	public List<WSvyedInfo> getSvyedInfoForPath(String pathId) {
		List<WSvyedInfo> resultList = null;
		try {
			resultList = pathInfoDao.getSvyedInfoForPath(db, pathId);
		} catch (Exception e) {
			// The exception is swallowed and the helper is closed. The caller gets null and must
			// call open() again before any further use, because db belongs to the helper.
			dbHelper.close();
		}
		return resultList;
	}

	/**
	 * delete Collected data for the @floorId
	 *  - fail to delete any data, then stop the whole progress
	 *  - return : true - success to delete, false - failed to delete
	 * @param floorId
	 * @return
	 */
	public boolean deleteCollectedFloorInfo(String floorId) {
		// The path ids are read before the transaction begins. null means a DB error, and nothing
		// has been deleted yet.
		List<String> lPathId = pathDao.getPathIdOfFloor(db, floorId);
		if (lPathId == null)	return false;	// DB error happens 
		// Stays false until every delete below has run, so an exception from a DAO rolls back.
		boolean isSuccess = false;
		try {
			// open with Transaction	
			db.beginTransaction();
			// 1) TABLE_PATH_INDEX - delete
			for (String pathId : lPathId) {
				if (pathIndexDao.deletePathIndex(db, pathId) == false) {
					isSuccess = false;
					return isSuccess;
				}
			}
			// 2) TABLE_FLOOR - delete the row
			// 3) TABLE_PATH - delete the paths of the floor
			if (floorDao.deleteFloor(db, floorId) == false) {  // to roll back the transaction when failed to delete the row
				isSuccess = false;
				return isSuccess;
			}
			if (pathDao.deletePath(db, floorId)   == false) {
				isSuccess = false;
				return isSuccess;
			}
			isSuccess = true;
		} finally {
			if (isSuccess)	db.setTransactionSuccessful();			
			db.endTransaction();
		}
		return isSuccess;

	}


	/**
	 * delete all collected info of the path
	 * @param pathId
	 * @return
	 */
	public boolean deleteCollectedPathInfo(String pathId) {
		return pathInfoDao.deleteCollectedPathInfo(db, pathId);
	}	

	/**
	 * delete the collected info of specific survey index of the path
	 * @param pathId
	 * @param svyIdx
	 * @return
	 */
	public boolean deleteCollectedPathInfo(String pathId, int svyIdx) {
		return pathInfoDao.deleteCollectedPathInfo(db, pathId, svyIdx);
	}
	
	
	/**
	 * Delete all table tuples
	 * @return
	 */
	public boolean deleteAllTableRows() {
		// result stays false on every early return and on the swallowed exception. In all of those
		// cases the transaction rolls back, so either all the tables are emptied or none are.
		boolean result = false;
		db.beginTransaction();
		try {
			if (!floorDao.deleteFloorTableAllRows(db)) return result;
			if (!pathDao.deletePathTableAllRows(db))   return result;
			if (!pathIndexDao.deletePathIndexTableAllRows(db))   return result;
			if (!pathInfoDao.deleteCollectedInfoTableAllRows(db))   return result;
			if (!surveyPointDao.deleteAll(db))   return result;
			if (!surveyPointIndexDao.deleteAll(db))   return result;
			if (!surveyPointInfoDao.deleteAll(db))   return result;
			if (!testPointDao.deleteAll(db))   return result;
			if (!testPointIndexDao.deleteAll(db))   return result;
			db.setTransactionSuccessful();
			return true;
		} catch (Exception ex) {
		} finally {
			db.endTransaction();
		}
		return result;
	}
	
	/**
	 * retrieve floor info from the database
	 * @param floorId
	 * @return (null : db error)
	 * @return Floor(obj) : success
	 */
	public Floor getFloor(String floorId) {
		// get a floor info
		Floor floor = floorDao.getFloor(db, floorId);
		if (floor == null) return null;
		// get paths of this floor
		List<String> listPathId = pathDao.getPathIdOfFloor(db, floorId);
		// If the floor has no path list, the whole floor is rejected, even though its FLOOR row
		// exists.
		if (listPathId != null) {
			for (String pathId : listPathId) {
				// get list of point from path table
				List<Point> points = pathDao.getPointsOfPath(db, floorId, pathId);
				// One failed point lookup discards the whole floor, including the paths already
				// added.
				if (points == null)	return null;
				boolean isCollected = false;
				int cntOfSvyed = pathInfoDao.getNumOfSvyForPath(db, pathId);
				// A DB error (-1) from this count is treated as not collected instead of failing
				// the load.
				if (cntOfSvyed > 0) {
					isCollected = true;
				}
				Path path = new Path(pathId, points, isCollected);
				floor.addPath(path);
			}	
		} else {
			Log.e(DatabaseManager.class.getName(), "getFloor(). There is no path infos which its floor id is "+floorId);
			return null;
		}
	
		// get survey point - lSurveyPoints
		List<DrawablePoint> lSurveyPoints = surveyPointDao.getPoints(db, floorId);
		if (lSurveyPoints == null)	return null;
		
		for (DrawablePoint p : lSurveyPoints) {
			int resultCode = surveyPointIndexDao.isCollectedSurveyPoint(db, p.getPid());	// 0: not-collected >0: collected -1: DB Error
			// Any -1 aborts the load and returns null, so a Floor is returned only when every
			// lookup succeeded.
			if (resultCode == -1)	return null;
			if (resultCode > 0) {
				p.setCollected(true);
			}
		}
		
		floor.setSurveyPoints(lSurveyPoints);
		
		// get test point
		
		List<DrawablePoint> lTestPoints = testPointDao.getPoints(db, floorId);
		if (lTestPoints == null)
			return null;
		
		for (DrawablePoint p : lTestPoints) {
			int resultCode = testPointIndexDao.isCollectedTestPoint(db, p.getPid());	// 0: not-collected >0: collected -1: DB Error
			if (resultCode == -1)	return null;
			if (resultCode > 0) {
				p.setCollected(true);
			}
		}
		
		floor.setTestPoints(lTestPoints);
		
		return floor;
	}	

}
