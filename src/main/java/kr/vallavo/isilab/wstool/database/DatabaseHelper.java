/*
 * Defines the local SQLite schema for survey data: one floor table, and for each of paths, survey
 * points and test points three tables, one of lat/lng rows, one holding a single lastIndex integer
 * per id, and one of per-index sensor count rows. SQLiteOpenHelper runs onCreate when the database
 * file does not yet exist, issuing the ten create statements. It runs onUpgrade when the stored
 * version is below DB_VERSION; that drops all ten tables and calls onCreate again, so every stored
 * row is lost. The table and column name constants are public so that code elsewhere can build
 * queries and ContentValues with the same names the schema was created with.
 */
package kr.vallavo.isilab.wstool.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database helper for sqlite connection that only accessing the database
 * <pre>
 * {@code
 * DatabaseHelper dbHelper = new DatabaseHelper(context);
 * SQLiteDatabase db = dbHelper.getWritableDatabase();
 * }
 * </pre>
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Database name and version
	 */
	public static final String DB_NAME = "walking_survey.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that already have
	 * version 1, and onUpgrade here drops and recreates every table, wiping stored data, so no
	 * migration path is kept between versions.
	 */
	private static final int DB_VERSION = 1;
	
	/**
	 * Tables Name
	 */
	public static final String TABLE_FLOOR = "walkingSurveyFloor";
	/**
	 * Each of paths, survey points and test points has a table of coordinates, a table of last
	 * indexes and a table of info rows; the three groups are parallel in shape.
	 */
	public static final String TABLE_PATH = "walkingSurveyPath";
	public static final String TABLE_PATH_INDEX = "walkingSurveyPathIndex";
	public static final String TABLE_PATH_INFO = "walkingSurveyPathInfo";
	public static final String TABLE_SURVEY_POINT = "walkingSurveySurveyPoint";
	public static final String TABLE_SURVEY_POINT_INDEX = "walkingSurveySurveyPointIndex";
	/**
	 * The stored names do not all follow the pattern of their constants (this one and the test
	 * point info table drop a word), so always refer to tables through these constants rather than
	 * retyping the string.
	 */
	public static final String TABLE_SURVEY_POINT_INFO = "walkingSurveyPointInfo";
	public static final String TABLE_TEST_POINT = "walkingSurveyTestPoint";
	public static final String TABLE_TEST_POINT_INDEX = "walkingSurveyTestPointIndex";
	public static final String TABLE_TEST_POINT_INFO = "walkingSurveyTestInfo";

	/**
	 * Floor table's column
	 */
	public static final String COL_FLOOR_FLOOR_ID = "floorId";
	/**
	 * Several column names repeat across tables ("floorId", "pathId", "pointId", "lat", "lng", the
	 * "cnt" counts), so any query that joins two of these tables must qualify columns with the
	 * table name to avoid ambiguity.
	 */
	public static final String COL_FLOOR_BUILDING_ID = "buildingId";
	public static final String COL_FLOOR_FLOOR_NAME = "floorName";
	public static final String COL_FLOOR_DESCRIPTION = "description";
	public static final String COL_FLOOR_IMAGE_URL = "imageUrl";
	/**
	 * In CREATE_TABLE_FLOOR every floor column except the key is declared not null, so an insert
	 * must supply all thirteen of the other values or it fails.
	 */
	public static final String COL_FLOOR_FLOOR_PLAN_TYPE = "floorPlanType"; 
	public static final String COL_FLOOR_FLOOR_NUMBER = "floorNumber";
	public static final String COL_FLOOR_ANGLE = "angle"; 
	public static final String COL_FLOOR_NE_LAT = "neLat";
	public static final String COL_FLOOR_NE_LNG = "neLng";
	public static final String COL_FLOOR_SW_LAT = "swLat";
	public static final String COL_FLOOR_SW_LNG = "swLng"; 
	/**
	 * CREATE_TABLE_FLOOR declares this column as integer not null, not as a blob, so it holds a
	 * number rather than image bytes.
	 */
	public static final String COL_FLOOR_PLAN_BINARY = "plainBinary";
	/**
	 * Declared integer not null; nothing in this schema keeps it in step with the number of rows
	 * in the path table, so whoever writes paths must update it.
	 */
	public static final String COL_FLOOR_PATH_COUNT = "pathCount";
	
	/**
	 * Path index table's column
	 */
	public static final String COL_PATH_INDEX_LAST_INDEX = "lastIndex"; 
	/**
	 * pathId is the primary key of the path index table, so each path has at most one lastIndex
	 * row; writing a new value for an existing path needs an update or a replace, since a plain
	 * insert of the same pathId fails.
	 */
	public static final String COL_PATH_INDEX_PATH_ID = "pathId";
	
	/**
	 * Path information table's column
	 */
	public static final String COL_PATH_INFO_FLOOR_ID = "floorId";
	public static final String COL_PATH_INFO_PATH_ID = "pathId";
	public static final String COL_PATH_INFO_UU_ID = "uuId";
	/**
	 * This index and pathId together form the primary key of the path info table, so there is one
	 * row per (path, index) pair; for example path "A" may have rows for index 0 and index 1, but
	 * a second insert of ("A", 1) violates the key.
	 */
	public static final String COL_PATH_INFO_PATH_SUR_INDEX = "surveyPathIndex";
	/**
	 * The eight count columns are nullable, so a row may be inserted before any sensor count is
	 * known and read back as null rather than zero.
	 */
	public static final String COL_PATH_INFO_COUNT_WIFI = "cntWifi";
	public static final String COL_PATH_INFO_COUNT_ACCEL = "cntAccel";
	public static final String COL_PATH_INFO_COUNT_MAGNE = "cntMagne";
	public static final String COL_PATH_INFO_COUNT_ORIEN = "cntOrien";
	public static final String COL_PATH_INFO_COUNT_GYRO = "cntGyro";
	public static final String COL_PATH_INFO_COUNT_GRAVI = "cntGravi";
	public static final String COL_PATH_INFO_COUNT_PRESS = "cntPress";
	public static final String COL_PATH_INFO_COUNT_BLE = "cntBle";
	
	/**
	 * Path table's column
	 */
	public static final String COL_PATH_FLOOR_ID = "floorId";
	/**
	 * The path table declares no primary key, so one pathId may own many lat/lng rows and
	 * identical rows are not rejected; deleting a path must remove all rows with that pathId.
	 */
	public static final String COL_PATH_PATH_ID = "pathId";
	public static final String COL_PATH_LAT = "lat";
	public static final String COL_PATH_LNG = "lng";
	
	/**
	 * Survey point index table's column
	 */
	public static final String COL_SURVEY_POINT_INDEX_LAST_INDEX = "lastIndex";
	/**
	 * Survey point index mirrors the path index: pointId is its primary key, so one lastIndex per
	 * survey point.
	 */
	public static final String COL_SURVEY_POINT_INDEX_POINT_ID = "pointId";

	
	/**
	 * Survey point information table's column
	 */
	public static final String COL_SURVEY_POINT_INFO_FLOOR_ID = "floorId";
	public static final String COL_SURVEY_POINT_INFO_POINT_ID = "pointId";
	public static final String COL_SURVEY_POINT_INFO_INDEX = "surveyPointIndex";
	public static final String COL_SURVEY_POINT_INFO_COUNT_WIFI = "cntWifi";
	public static final String COL_SURVEY_POINT_INFO_COUNT_ACCEL = "cntAccel";
	public static final String COL_SURVEY_POINT_INFO_COUNT_MAGNE = "cntMagne";
	public static final String COL_SURVEY_POINT_INFO_COUNT_ORIEN = "cntOrien";
	public static final String COL_SURVEY_POINT_INFO_COUNT_GYRO = "cntGyro";
	public static final String COL_SURVEY_POINT_INFO_COUNT_GRAVI = "cntGravi";
	public static final String COL_SURVEY_POINT_INFO_COUNT_PRESS = "cntPress";
	public static final String COL_SURVEY_POINT_INFO_COUNT_BLE = "cntBle";
	/**
	 * Point info tables carry three columns the path info table lacks, flushed, collected and
	 * standard, all nullable integers.
	 */
	public static final String COL_SURVEY_POINT_INFO_FLUSHED = "cntFlushed";
	public static final String COL_SURVEY_POINT_INFO_COLLECTED = "cntCollected";
	/**
	 * The survey point info key is (pointId, surveyPointIndex), so the same point can have many
	 * info rows, one per index value.
	 */
	public static final String COL_SURVEY_POINT_INFO_STANDARD = "standard";
	
	
	/**
	 * Test point index table's column
	 */
	public static final String COL_TEST_POINT_INDEX_LAST_INDEX = "lastIndex";
	/**
	 * Test point index also keys on pointId alone, allowing one lastIndex row per test point.
	 */
	public static final String COL_TEST_POINT_INDEX_POINT_ID = "pointId";
	
	
	/**
	 * Survey point table's column
	 */
	public static final String COL_SURVEY_POINT_FLOOR_ID = "floorId";
	/**
	 * Unlike the test point table, the survey point table makes pointId its primary key, so each
	 * survey point has exactly one coordinate row and a duplicate insert fails.
	 */
	public static final String COL_SURVEY_POINT_POINT_ID = "pointId";
	public static final String COL_SURVEY_POINT_LAT = "lat";
	public static final String COL_SURVEY_POINT_LNG = "lng";
	
	/**
	 * Test point information table's column
	 */
	public static final String COL_TEST_POINT_INFO_FLOOR_ID = "floorId";
	public static final String COL_TEST_POINT_INFO_POINT_ID = "pointId";
	public static final String COL_TEST_POINT_INFO_INDEX = "testPointIndex";
	public static final String COL_TEST_POINT_INFO_COUNT_WIFI = "cntWifi";
	public static final String COL_TEST_POINT_INFO_COUNT_ACCEL = "cntAccel";
	public static final String COL_TEST_POINT_INFO_COUNT_MAGNE = "cntMagne";
	public static final String COL_TEST_POINT_INFO_COUNT_ORIEN = "cntOrien";
	public static final String COL_TEST_POINT_INFO_COUNT_GYRO = "cntGyro";
	public static final String COL_TEST_POINT_INFO_COUNT_GRAVI = "cntGravi";
	public static final String COL_TEST_POINT_INFO_COUNT_PRESS = "cntPress";
	public static final String COL_TEST_POINT_INFO_COUNT_BLE = "cntBle";
	public static final String COL_TEST_POINT_INFO_FLUSHED = "cntFlushed";
	public static final String COL_TEST_POINT_INFO_COLLECTED = "cntCollected";
	/**
	 * The test point info key is (pointId, testPointIndex), matching the survey point info layout
	 * column for column apart from the index column name.
	 */
	public static final String COL_TEST_POINT_INFO_STANDARD = "standard";
	
	/**
	 * Test point table's column
	 */
	public static final String COL_TEST_POINT_FLOOR_ID = "floorId";
	/**
	 * The test point table declares no key, so a pointId may appear in several rows and duplicates
	 * are accepted, unlike survey points.
	 */
	public static final String COL_TEST_POINT_POINT_ID = "pointId";
	public static final String COL_TEST_POINT_LAT = "lat";
	public static final String COL_TEST_POINT_LNG = "lng";
	
	/**
	 * Sql query to create the Path Information table
	 */
	private static final String CREATE_TABLE_PATH_INFO = 
			"create table " + TABLE_PATH_INFO + "(" +
							COL_PATH_INFO_FLOOR_ID + " text not null, " +      
							COL_PATH_INFO_PATH_ID + " text not null, " +
							COL_PATH_INFO_UU_ID + " text not null, " +
							COL_PATH_INFO_PATH_SUR_INDEX + " integer not null, " +
							COL_PATH_INFO_COUNT_WIFI + " integer, " +
							COL_PATH_INFO_COUNT_ACCEL + " integer, " +
							COL_PATH_INFO_COUNT_MAGNE + " integer, " +
							COL_PATH_INFO_COUNT_ORIEN + " integer, " +
							COL_PATH_INFO_COUNT_GYRO + " integer, " +
							COL_PATH_INFO_COUNT_GRAVI + " integer, " +
							COL_PATH_INFO_COUNT_PRESS + " integer, " +
							COL_PATH_INFO_COUNT_BLE + " integer, " +
							"PRIMARY KEY (" + COL_PATH_INFO_PATH_ID + ", " + COL_PATH_INFO_PATH_SUR_INDEX + ")" + ")";
	
	/**
	 * Sql query to create the Survey Point information table
	 */
	private static final String CREATE_TABLE_SURVEY_POINT_INFO = 
			"create table " + TABLE_SURVEY_POINT_INFO + "(" +
							COL_SURVEY_POINT_INFO_FLOOR_ID + " text not null, " +      
							COL_SURVEY_POINT_INFO_POINT_ID + " text not null, " +
							COL_SURVEY_POINT_INFO_INDEX + " integer not null, " +
							COL_SURVEY_POINT_INFO_COUNT_WIFI + " integer, " +
							COL_SURVEY_POINT_INFO_COUNT_ACCEL + " integer, " +
							COL_SURVEY_POINT_INFO_COUNT_MAGNE + " integer, " +
							COL_SURVEY_POINT_INFO_COUNT_ORIEN + " integer, " +
							COL_SURVEY_POINT_INFO_COUNT_GYRO + " integer, " +
							COL_SURVEY_POINT_INFO_COUNT_GRAVI + " integer, " +
							COL_SURVEY_POINT_INFO_COUNT_PRESS + " integer, " +
							COL_SURVEY_POINT_INFO_COUNT_BLE + " integer, " +
							COL_SURVEY_POINT_INFO_FLUSHED + " integer, " +
							COL_SURVEY_POINT_INFO_COLLECTED + " integer, " +
							COL_SURVEY_POINT_INFO_STANDARD + " integer, " +
							"PRIMARY KEY (" + COL_SURVEY_POINT_INFO_POINT_ID + ", " + COL_SURVEY_POINT_INFO_INDEX + ")" + ")";
	
	/**
	 * Sql query to create the Test Point information table
	 */
	private static final String CREATE_TABLE_TEST_POINT_INFO = 
			"create table " + TABLE_TEST_POINT_INFO + "(" +
							COL_TEST_POINT_INFO_FLOOR_ID + " text not null, " +      
							COL_TEST_POINT_INFO_POINT_ID + " text not null, " +
							COL_TEST_POINT_INFO_INDEX + " integer not null, " +
							COL_TEST_POINT_INFO_COUNT_WIFI + " integer, " +
							COL_TEST_POINT_INFO_COUNT_ACCEL + " integer, " +
							COL_TEST_POINT_INFO_COUNT_MAGNE + " integer, " +
							COL_TEST_POINT_INFO_COUNT_ORIEN + " integer, " +
							COL_TEST_POINT_INFO_COUNT_GYRO + " integer, " +
							COL_TEST_POINT_INFO_COUNT_GRAVI + " integer, " +
							COL_TEST_POINT_INFO_COUNT_PRESS + " integer, " +
							COL_TEST_POINT_INFO_COUNT_BLE + " integer, " +
							COL_TEST_POINT_INFO_FLUSHED + " integer, " +
							COL_TEST_POINT_INFO_COLLECTED + " integer, " +
							COL_TEST_POINT_INFO_STANDARD + " integer, " +
							"PRIMARY KEY (" + COL_TEST_POINT_INFO_POINT_ID + ", " + COL_TEST_POINT_INFO_INDEX + ")" + ")";
	
	/**
	 * Sql query to create the Floor table
	 */
	private static final String CREATE_TABLE_FLOOR = 
			"create table " + TABLE_FLOOR + "(" +
							COL_FLOOR_FLOOR_ID + " text primary key, " +      
							COL_FLOOR_BUILDING_ID + " text not null, " +
							COL_FLOOR_FLOOR_NAME + " text not null, " +
							COL_FLOOR_DESCRIPTION + " text not null, " +
							COL_FLOOR_IMAGE_URL + " text not null, " +
							COL_FLOOR_FLOOR_PLAN_TYPE + " text not null, " +
							COL_FLOOR_FLOOR_NUMBER + " text not null, " +
							COL_FLOOR_ANGLE + " real not null, " +
							COL_FLOOR_NE_LAT + " real not null, " +
							COL_FLOOR_NE_LNG + " real not null, " +
							COL_FLOOR_SW_LAT + " real not null, " +
							COL_FLOOR_SW_LNG + " real not null, " + 
							COL_FLOOR_PLAN_BINARY + " integer not null, " +
							COL_FLOOR_PATH_COUNT + " integer not null)";

	/**
	 * Sql query to create the Path table
	 */
	private static final String CREATE_TABLE_PATH = 
			"create table " + TABLE_PATH + "(" +
							COL_PATH_FLOOR_ID + " text not null, " +
							COL_PATH_PATH_ID + " text not null" + ", " +
							COL_PATH_LAT + " real not null, " +
							COL_PATH_LNG + " real not null)";
	
	/**
	 * Sql query to create the Path Index table
	 */
	private static final String CREATE_TABLE_PATH_INDEX = 
			"create table " + TABLE_PATH_INDEX + "(" +
							COL_PATH_INDEX_PATH_ID + " text primary key, " +
							COL_PATH_INDEX_LAST_INDEX + " integer not null)";
	
	
	/**
	 * Sql query to create the Survey Point Index table
	 */
	private static final String CREATE_TABLE_SURVEY_POINT_INDEX = 
			"create table " + TABLE_SURVEY_POINT_INDEX + "(" +
							COL_SURVEY_POINT_INDEX_POINT_ID + " text primary key, " +
							COL_SURVEY_POINT_INDEX_LAST_INDEX + " integer not null)";
	
	
	/**
	 * Sql query to create the Test Point Index table
	 */
	private static final String CREATE_TABLE_TEST_POINT_INDEX = 
			"create table " + TABLE_TEST_POINT_INDEX + "(" +
							COL_TEST_POINT_INDEX_POINT_ID + " text primary key, " +
							COL_TEST_POINT_INDEX_LAST_INDEX + " integer not null)";
	
	/**
	 * Sql query to create the Survey Point Table
	 */
	private static final String CREATE_TABLE_SURVEY_POINT = 
			"create table " + TABLE_SURVEY_POINT + "(" +
							COL_SURVEY_POINT_FLOOR_ID + " text not null, " +
							COL_SURVEY_POINT_POINT_ID + " text not null primary key, " +
							COL_SURVEY_POINT_LAT + " real not null, " +
							COL_SURVEY_POINT_LNG + " real not null)";
	
	
	/**
	 * Sql query to create the Test Point Table
	 */
	private static final String CREATE_TABLE_TEST_POINT = 
			"create table " + TABLE_TEST_POINT + "(" +
							COL_TEST_POINT_FLOOR_ID + " text not null, " +
							COL_TEST_POINT_POINT_ID + " text not null, " +
							COL_TEST_POINT_LAT + " real not null, " +
							COL_TEST_POINT_LNG + " real not null)";
	
	/**
	 * IF EXISTS lets onUpgrade run even when some table was never created, instead of failing
	 * partway through the drop sequence.
	 */
	private static final String DROP_TABLE_PATH_INFO = "DROP TABLE IF EXISTS " + TABLE_PATH_INFO;
	private static final String DROP_TABLE_FLOOR = "DROP TABLE IF EXISTS " + TABLE_FLOOR;
	private static final String DROP_TABLE_PATH_INDEX = "DROP TABLE IF EXISTS " + TABLE_PATH_INDEX;
	private static final String DROP_TABLE_PATH = "DROP TABLE IF EXISTS " + TABLE_PATH;
	
	private static final String DROP_TABLE_TEST_POINT_INDEX = "DROP TABLE IF EXISTS " + TABLE_TEST_POINT_INDEX;
	private static final String DROP_TABLE_SURVEY_POINT_INDEX = "DROP TABLE IF EXISTS " + TABLE_SURVEY_POINT_INDEX;
	private static final String DROP_TABLE_TEST_POINT_INFO = "DROP TABLE IF EXISTS " + TABLE_TEST_POINT_INFO;
	private static final String DROP_TABLE_SURVEY_POINT_INFO = "DROP TABLE IF EXISTS " + TABLE_SURVEY_POINT_INFO;
	private static final String DROP_TABLE_TEST_POINT = "DROP TABLE IF EXISTS " + TABLE_TEST_POINT;
	private static final String DROP_TABLE_SURVEY_POINT = "DROP TABLE IF EXISTS " + TABLE_SURVEY_POINT;
	
	/**
	 * The null CursorFactory selects the default cursor; the database file is not opened here, it
	 * is created or upgraded on the first getWritableDatabase or getReadableDatabase call.
	 */
	public DatabaseHelper(Context context){
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// No table declares a foreign key, so the creation order has no effect on success; all ten
		// must succeed or opening the database fails.
		db.execSQL(CREATE_TABLE_FLOOR);
		db.execSQL(CREATE_TABLE_PATH);
		db.execSQL(CREATE_TABLE_PATH_INDEX);
		db.execSQL(CREATE_TABLE_PATH_INFO);
		db.execSQL(CREATE_TABLE_SURVEY_POINT);
		db.execSQL(CREATE_TABLE_SURVEY_POINT_INDEX);
		db.execSQL(CREATE_TABLE_SURVEY_POINT_INFO);
		db.execSQL(CREATE_TABLE_TEST_POINT);
		db.execSQL(CREATE_TABLE_TEST_POINT_INDEX);
		db.execSQL(CREATE_TABLE_TEST_POINT_INFO);
		// Logged only after all ten create statements have run without throwing.
		Log.i("DatabaseHandler", "Create table");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every one of the ten tables is dropped, so all floors, paths, points and their counts
		// are discarded; the recreated tables start empty.
		db.execSQL(DROP_TABLE_FLOOR);
		db.execSQL(DROP_TABLE_PATH);
		db.execSQL(DROP_TABLE_PATH_INDEX);
		db.execSQL(DROP_TABLE_PATH_INFO);
		db.execSQL(DROP_TABLE_SURVEY_POINT);
		db.execSQL(DROP_TABLE_SURVEY_POINT_INDEX);
		db.execSQL(DROP_TABLE_SURVEY_POINT_INFO);
		db.execSQL(DROP_TABLE_TEST_POINT);
		db.execSQL(DROP_TABLE_TEST_POINT_INDEX);
		db.execSQL(DROP_TABLE_TEST_POINT_INFO);
		// Create tables again
		onCreate(db);
		// The old and new version numbers come from SQLiteOpenHelper, which calls this only when
		// the stored version is lower than DB_VERSION.
		Log.i("DatabaseHandler",
				"Upgrade database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");

	}
	
}
