/*
 * Fetches the survey lines of one floor and stores them, but only after checking that the floor's
 * image can be downloaded. loadSurveyPath checks connectivity, probes the image URL with hasImage,
 * saves the image on the device and only then sends the asynchronous request; every failure goes
 * to the ModelHandler through handleFailure. handleSuccess then rebuilds the paths of the
 * Controller's current floor, marks those already collected according to SQLite, and writes the
 * floor with its paths to the database.
 */
package kr.vallavo.isilab.wstool.network;

import android.content.Context;
import android.util.Log;

import com.androidquery.callback.AjaxStatus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import kr.vallavo.isilab.wstool.activities.interfaces.ModelHandler;
import kr.vallavo.isilab.wstool.controller.Controller;
import kr.vallavo.isilab.wstool.database.DatabaseManager;
import kr.vallavo.isilab.wstool.files.FileManagerN;
import kr.vallavo.isilab.wstool.models.Floor;
import kr.vallavo.isilab.wstool.models.Path;
import kr.vallavo.isilab.wstool.models.Point;
import kr.vallavo.isilab.wstool.network.interfaces.AjaxCallbackHandler;
import kr.vallavo.isilab.wstool.views.constants.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class loads survey line data for survey from server. <br>
 * and record them in Sqlite
 */
public class ServerSurveyPathLoader implements AjaxCallbackHandler {
	private static final String ULR_RLTV_PATH = "surveylines/floor/";
	private Context context;
	private String url;
	private MyAQuery aq;
	private GenericAjaxCallback<String> callback;
	private ModelHandler modelHandler;

	/**
	 * The base URL is fixed here and loadSurveyPath appends the floor id; one callback, built with
	 * this object and the GET_SURVEY_PATH tag, serves every request.
	 */
	public ServerSurveyPathLoader(Context context, ModelHandler modelHandler) {
		this.context = context;
		this.url = Controller.URL_IP + ULR_RLTV_PATH;
		this.modelHandler = modelHandler;
		this.aq = new MyAQuery(context);
		this.callback = new GenericAjaxCallback<String>(this,
				Constants.E_REQ_TYPE.GET_SURVEY_PATH);
	}

	/**
	 * Returns true only when the image checks pass, the image is saved and the request is queued;
	 * every other branch reports a failure first. The floorId should be the Controller floor's id,
	 * because handleSuccess rejects paths for any other floor.
	 */
	public boolean loadSurveyPath(String floorId) {
		boolean result = false;

		Log.i(ServerSurveyPathLoader.class.getName(), "loadSurveyFloorInfo()");

		Floor floor = Controller.getInstace().getFloor();

		if (!Network.isNetworkAvailable(context)) {
			handleFailure(this.url,
					"인터넷에 연결되어 있지 않습니다. \n인터넷에 연결해 주세요.");
		} else {
			// hasImage runs on the calling thread and blocks until the headers arrive or the
			// connect timeout passes.
			Constants.E_RETURN_MSG msg = hasImage(floor.getImgAbsUrl());
			if (msg == Constants.E_RETURN_MSG.NEGT) {
				handleFailure(this.url,
						"해당 층의 이미지가 서버에 업습니다..\n이미지를 등록해 주세요.");
			} else if (msg == Constants.E_RETURN_MSG.ERR) {
                handleFailure(
                        this.url,
                        "내부 문제로 인하여 이미지를 불러오지 못했습니다.\n같은 현상이 지속될 경우 개발자에게 연락 부탁드립니다.\nsupport@devteam.example");
            } else {
				final FileManagerN fileManager = new FileManagerN();
				// A null path means the image was not saved, and the request is then not sent.
				String sdCardPath = fileManager.writeImageInDevice(
                        floor.getImgAbsUrl(), floor.get_id(),
                        floor.getImgType());

				if (sdCardPath != null) {
					floor.setImgUrlInSDcard(sdCardPath);

					if (aq.ajax(this.url + floorId, String.class, callback) == null)
						handleFailure(
								this.url,
								"인터넷에 연결되어 있지 않습니다. \n인터넷에 연결해 주세요.");
					else
						result = true;
				} else {
                    handleFailure(
                            this.url,
                            "해당 층 이미지를 저장하는데 실패했습니다.\n개발자에게 연락 바랍니다.\nsupport@devteam.example");
                }
			}
		}

		return result;
	}

	@Override
	public void handleFailure(final String url, String msg) {
		modelHandler.handleFailedModel(ModelHandler.FAILURE_GET_SURVEY_PATH,
				msg);
	}

	@Override
	public void handleSuccess(final String url, JSONObject json,
			AjaxStatus status) throws JSONException, Exception {
		Log.i(ServerSurveyPathLoader.class.getName(),
				"succeededCallbackHandler. cur time : "
						+ System.currentTimeMillis());

		Floor floor = Controller.getInstace().getFloor();
		JSONArray array = json.getJSONArray("surveyList");

		if (array.length() >= 0) {
			// The old paths are cleared first, so a response replaces the floor's paths instead of
			// adding to them.
			if (floor.getPaths().size() > 0) {
				floor.getPaths().clear();
			}

			for (int i = 0; i < array.length(); ++i) {
				JSONObject jsonPath = array.getJSONObject(i);
				String floorId = floor.get_id();
				// On a mismatch, parsing stops. Paths added before it stay on the floor, and
				// nothing is written to the database.
				if (!jsonPath.getString("floorId").equals(floorId)) {
					handleFailure(
							url,
							"NOT matched floor id.\nPls report to developer.\nsupport@devteam.example");
					return;
				}
				JSONObject geometry = jsonPath.getJSONObject("geometry");
				JSONArray coordinates = geometry.getJSONArray("coordinates");

				String strTempPathId = jsonPath.getString("_id");

				Path surveyPath = new Path(strTempPathId);
				JSONArray pointLngLat = null;
				// Each entry is read in order as Point(first, second), so [[1.0, 2.0], [3.0, 4.0]]
				// gives a two-point path.
				for (int j = 0; j < coordinates.length(); ++j) {
					pointLngLat = coordinates.getJSONArray(j);
					Point p = new Point(pointLngLat.getDouble(0),
							pointLngLat.getDouble(1));
					surveyPath.addPoint(p);
				}
				// Check collection status
				DatabaseManager dbManager = new DatabaseManager(context);
				dbManager.open();
				// Only a result of 1 marks the path as collected.
				int isCollected = dbManager.isCollectedForPath(surveyPath
						.getPathId());
				if (isCollected == 1)
					surveyPath.setCollected(true);
				dbManager.close();

				floor.addPath(surveyPath);
			} // json coord. parsing end!

			// record sqlite
			DatabaseManager dbManager = new DatabaseManager(context);
			dbManager.open();
			// A result of -1 counts as a failed write. The database is closed before the failure
			// is reported.
			if (dbManager.insertFloorWithPath(floor) == -1) {
				dbManager.close();
				handleFailure(url,
						"DB에 저장하지 못했습니다. \n다시 실행해 주세요.");
				return;
			}
			dbManager.close();
		}

		modelHandler.handleSucceededModel(
				ModelHandler.SUCCESS_GET_SURVEY_PATH,
				"Survey Path 를 등록하였습니다.");
	}

	public void cancelAjaxCall() {
		this.aq.ajaxCancel();
	}

	/**
	 * Check whehter url has image data or not;
	 */
	private Constants.E_RETURN_MSG hasImage(String strUrl){
		// Returns POGT for any image/ Content-Type, NEGT for another type, and ERR when the header
		// is missing or the connection throws. For example, image/png gives POGT and text/html
		// gives NEGT.
		Constants.E_RETURN_MSG msg;
		try{
			URL    url;
            url = new URL(strUrl);
			URLConnection urlConn;
			urlConn = url.openConnection();
			urlConn.setConnectTimeout(100000);	// 100 sec.

			// Reading a header makes the connection connect and send the request, so network
			// errors are raised here.
			String contentType = urlConn.getHeaderField("Content-Type");
			// Only the header is needed, so the connection is let go at once.
			if(urlConn instanceof HttpURLConnection){
				((HttpURLConnection) urlConn).disconnect();
			}
			boolean isImg = false;
			if(contentType != null){
				isImg = contentType.startsWith("image/");
				if(isImg == true){
					msg = Constants.E_RETURN_MSG.POGT;
				}else{
					msg = Constants.E_RETURN_MSG.NEGT;
				}
			}else{
				msg = Constants.E_RETURN_MSG.ERR;
			}
		}catch(SocketTimeoutException e){
			Log.e(ServerSurveyPathLoader.class.getName(), "hasImage() SocketTimeoutException : " + e.toString());
			msg = Constants.E_RETURN_MSG.ERR;
		} catch (MalformedURLException e) {
			Log.e(ServerSurveyPathLoader.class.getName(), "hasImage() SocketTimeoutException : " + e.toString());
			msg = Constants.E_RETURN_MSG.ERR;
		} catch (IOException e) {
			Log.e(ServerSurveyPathLoader.class.getName(), "hasImage() IOException : " + e.toString());
			msg = Constants.E_RETURN_MSG.ERR;
		}
		return msg;
	}
}
