/*
 * Requests the survey points of one floor and keeps them both on the Controller's current floor
 * and in SQLite. loadSurveyPoint only queues the request; handleSuccess later parses the
 * "surveyPoint" array, replaces the floor's points and saves them, and reports the outcome to the
 * ModelHandler. The floor read in handleSuccess is whatever Controller holds when the response
 * arrives.
 */
package kr.vallavo.isilab.wstool.network;

import android.content.Context;

import com.androidquery.callback.AjaxStatus;

import kr.vallavo.isilab.wstool.activities.interfaces.ModelHandler;
import kr.vallavo.isilab.wstool.controller.Controller;
import kr.vallavo.isilab.wstool.database.DatabaseManager;
import kr.vallavo.isilab.wstool.models.DrawablePoint;
import kr.vallavo.isilab.wstool.models.Floor;
import kr.vallavo.isilab.wstool.network.interfaces.AjaxCallbackHandler;
import kr.vallavo.isilab.wstool.views.constants.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class request survey point to server.
 * - load survey points from server
 * - save it in SQLite
 */
public class ServerSurveyPointLoader implements AjaxCallbackHandler {
	private static final String ULR_RLTV_PATH = "surveyPoints/floor/";
	private Context context;
	private String url;
	private MyAQuery aq;
	private GenericAjaxCallback<String> callback;
	private ModelHandler modelHandler;
	
	public ServerSurveyPointLoader(Context context, ModelHandler modelHandler){
		this.context = context;
		this.url = Controller.URL_IP + ULR_RLTV_PATH;
		this.modelHandler = modelHandler;
		this.aq = new MyAQuery(context);
		this.callback = new GenericAjaxCallback<String>(this, Constants.E_REQ_TYPE.GET_SURVEY_POINT);
	}

	/**
	 * Returns true when the request was queued; the parsed result arrives later through
	 * handleSuccess.
	 */
	public boolean loadSurveyPoint(String floorId) {
		
		if (aq.ajax(this.url + floorId, String.class, 
				callback) != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void handleSuccess(String url, JSONObject json, AjaxStatus status)
			throws JSONException {

		Floor floor = Controller.getInstace().getFloor();
		JSONArray array = json.getJSONArray("surveyPoint");
		
		// An empty array leaves the floor's points and the database untouched, yet success is
		// still reported.
		if (array.length() > 0) {
			if(floor.getSurveyPoints().size() > 0){
				floor.getSurveyPoints().clear();
			}
			
			int length = array.length();
			for(int i = 0; i < length; i++) {
				JSONObject jPoint = array.getJSONObject(i);
				JSONObject objGeom = jPoint.getJSONObject("geometry");
				JSONArray jCoor = objGeom.getJSONArray("coordinates");
				
				// Coordinates may come either flat or nested. [[127.1, 37.5]] is unwrapped to
				// [127.1, 37.5], and only the first inner pair is used.
				if(jCoor.get(0) instanceof JSONArray){	// if coordinates is [[x, y]] type
					jCoor = jCoor.getJSONArray(0);
				}
				
				DrawablePoint point = new DrawablePoint(jPoint.getString("_id"), jCoor.getDouble(0), jCoor.getDouble(1));
				floor.addSurveyPoint(point);
			}
			
			// save it in db
			DatabaseManager dbManager = new DatabaseManager(context);
			dbManager.open();
			
			// When the insert fails, the parsed points stay on the floor in memory and only the
			// failure is reported.
			if(!dbManager.insertSurveyPoint(floor.getSurveyPoints(), floor.get_id())){
				dbManager.close();
				handleFailure(url, "FAIL to insert survey point into SQLite");
				return;
			}
			
			dbManager.close();

		}

		modelHandler.handleSucceededModel(
				ModelHandler.SUCCESS_GET_SURVEY_PATH,
				"Survey Point 를 등록하였습니다.");
	}

	@Override
	public void handleFailure(final String url, String msg) {
		modelHandler.handleFailedModel(ModelHandler.FAILURE_GET_SURVEY_PATH,
				msg);
	}
}
