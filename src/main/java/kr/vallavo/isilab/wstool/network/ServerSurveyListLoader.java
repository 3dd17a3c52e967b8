package kr.vallavo.isilab.wstool.network;

import android.content.Context;
import android.util.Log;

import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.List;

import kr.vallavo.isilab.wstool.activities.interfaces.ModelHandler;
import kr.vallavo.isilab.wstool.controller.Controller;
import kr.vallavo.isilab.wstool.models.Floor;
import kr.vallavo.isilab.wstool.network.interfaces.AjaxCallbackHandler;
import kr.vallavo.isilab.wstool.views.constants.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class returns floor info. list from server.
 */
public class ServerSurveyListLoader implements AjaxCallbackHandler {

	/** request url */
	private String url;
	/** AQuery handler */
	private MyAQuery aq;
	/** request callback */
	private GenericAjaxCallback<String> callback;
	/** handler for result messages */
	private ModelHandler modelHandler;

	/** relative path */
	private static final String ULR_RLTV_PATH = "floors/user/";

	/**
	 * construct the object and initialize instances
	 * 
	 * @param modelHandler	handler for messages
	 */
	public ServerSurveyListLoader(Context context, ModelHandler modelHandler) {
		this.url = Controller.URL_IP + ULR_RLTV_PATH;
		this.modelHandler = modelHandler;
		this.aq = new MyAQuery(context);
		this.callback = new GenericAjaxCallback<String>(this,
				Constants.E_REQ_TYPE.GET_SURVEY_LIST);
	}

	/**
	 * try to load floor info list from server. result messages are
	 * asynchronously received via ModelHandler.
	 * 
	 * @return	result of request
	 */
	public boolean loadSurveyList() {
		Log.i(ServerSurveyListLoader.class.getName(), "loadSurveyListInfo()");

		// newUrl is always reassigned below, so the empty initial value is never sent.
		String newUrl = "";
		// In service mode only the current user's floors are requested, by appending the user id
		// to floors/user/; otherwise every floor is requested from floors/.
		if(Controller.getInstace().isForService()){
            newUrl = url+(Controller.getInstace().getId());
		}else{
			newUrl = Controller.URL_IP+"floors/";
		}

        // A null return from ajax means the request was not started; the result itself arrives
        // later in handleSuccess or handleFailure.
        if (aq.ajax(newUrl, String.class, callback) != null)
			return true;
		else
			return false;
    }

	/** AjaxCallbackHandler::handleFailure */
	@Override
	public void handleFailure(String url, String msg) {
		Log.i(ServerSurveyListLoader.class.getName(), "failedCallbackHandler()");
		// Code -1 marks a failure of the floor list request, as distinct from the -2 used by the
		// other loaders.
		modelHandler.handleFailedModel(ModelHandler.FAILURE_GET_SURVEY_FLOOR,
                msg);
	}

	/** AjaxCallbackHandler::handleSuccess */
	@Override
	public void handleSuccess(String url, JSONObject json,
                              AjaxStatus status) throws JSONException {
		Log.i(ServerSurveyListLoader.class.getName(), "handleSuccess()");

		List<Floor> lNewSurveyFloor = parseSurveyList(json);

		// A null list and an empty list are both reported as failures, each with its own message,
		// so callers only get a success with at least one floor.
		if (lNewSurveyFloor == null || lNewSurveyFloor.isEmpty()) {
			if (lNewSurveyFloor == null) {
				handleFailure(
						url,
						"수집 층 정보를 List 로 만들던 중 오류가 발생했습니다.\n로그를 확인해 주세요.");
			} else {
				handleFailure(url, "등록한 수집 층이 없습니다.");
			}

		} else {
			// Code 1 carries the parsed List of Floor, while the other loaders pass a status
			// string with code 2.
			modelHandler.handleSucceededModel(
                    ModelHandler.SUCCESS_GET_SURVEY_FLOOR, lNewSurveyFloor);
		}
	}

	/**
	 * parse json array to creat list. return a list of crowdsourcing floors.
	 * 
	 * @throws JSONException 
	 */
	private List<Floor> parseSurveyList(JSONObject json) throws JSONException {

		// A missing floorList key throws JSONException to the caller instead of returning null.
		JSONArray jsonSurveyList = json.getJSONArray("floorList");
		int size = jsonSurveyList.length();
		List<Floor> floorList = null;

		if (size < 0) {
			Log.e(ServerSurveyListLoader.class.getName(),
					"makeSurveyList(). json array's size is negative");
			return null;
		}

		// create floorList
        floorList = new ArrayList<Floor>();
		// Element 0 of coordinates is read as the north-east corner and element 1 as the
		// south-west, each as a two-number array.
		for (int i = 0; i < size; ++i) {
			JSONObject obj = jsonSurveyList.getJSONObject(i);
			JSONObject geometry = obj.getJSONObject("geometry");
			JSONArray coordinates = geometry.getJSONArray("coordinates");
			JSONArray ne = coordinates.getJSONArray(0);
			JSONArray sw = coordinates.getJSONArray(1);

			// if some floor data is not sent, add floor object with "no data"
			String description = null;
			// isNull is true both for an absent key and for a JSON null, so either case becomes
			// "no data".
			if (obj.isNull("description"))
				description = "no data";
			else
				description = obj.getString("description");

			String floorPlan = null;
			if (obj.isNull("floorPlan"))
				floorPlan = "no data";
			else
				floorPlan = obj.getString("floorPlan");

			String floorPlanType = null;
			if (obj.isNull("floorPlanType"))
				floorPlanType = "no data";
			else
				floorPlanType = obj.getString("floorPlanType");

			// true when a floor plan type is present
			boolean floorPlanTypeIsNull = false;
			// Despite its name the flag is true when floorPlanType has a value and false when it
			// is absent or null.
			if (obj.isNull("floorPlanType")) {
				floorPlanTypeIsNull = false;
			} else {
				floorPlanTypeIsNull = true;
			}

			// _id, buildingId, name, floorNumber and geometry.angle are required; any one missing
			// throws and aborts the whole list.
			Floor floor = new Floor(obj.getString("_id"),
					obj.getString("buildingId"), obj.getString("name"),
					description, floorPlan, floorPlanType,
					obj.getString("floorNumber"), geometry.getDouble("angle"),
 ne.getDouble(0),
 ne.getDouble(1), sw.getDouble(0), sw.getDouble(1), floorPlanTypeIsNull);
			floorList.add(floor);
		}

		return floorList;
	}
}
