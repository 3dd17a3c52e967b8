/*
 * Turns an AQuery response into a call on an AjaxCallbackHandler, doing the work on a new thread.
 * For the four survey and test request types the raw response string is wrapped under one key, so
 * a GET_SURVEY_LIST body [a,b] becomes {"floorList":[a,b]} before parsing; any other type expects
 * the response to already be a JSONObject. A non-null response goes to handleSuccess with the URL,
 * JSON and status. A null response, a parse error or any other exception goes to handleFailure
 * with a message for the user, so handler methods run on that worker thread.
 */
package kr.vallavo.isilab.wstool.network;

import android.util.Log;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import kr.vallavo.isilab.wstool.network.interfaces.AjaxCallbackHandler;
import kr.vallavo.isilab.wstool.views.constants.Constants.E_REQ_TYPE;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericAjaxCallback<T> extends AjaxCallback<T>{

	
	/**
	 * Receives the outcome of each response on the worker thread.
	 */
	private AjaxCallbackHandler handler;
	/**
	 * Chooses the wrapping key; T must be String for the four wrapped types and JSONObject for the
	 * rest, or the cast fails and is reported through the generic catch.
	 */
	private E_REQ_TYPE networkType;
        
	public GenericAjaxCallback(AjaxCallbackHandler handler, E_REQ_TYPE networkType) {
		this.handler = handler;
		this.networkType = networkType;
	}

	@Override
	public void callback(final String url, final T object, final AjaxStatus status) {
            // A new thread is started for every response, so parsing and the handler calls run off
            // the thread that called callback.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        // 응답을 요청 종류에 맞게 JSONObject로 감싸서 변환한다.
                        if(object != null){
                            
                                Log.i(GenericAjaxCallback.class.getName(), "network success");
                                JSONObject json;
                                if(networkType == E_REQ_TYPE.GET_SURVEY_LIST){	
                                    
                                    // The body must be JSON value text such as an array, so
                                    // wrapping it as {"floorList":body} gives a valid object.
                                    String object_str = "{\"floorList\":" + (String)object + "}";
                                    json = new JSONObject(object_str);

                                }else if(networkType == E_REQ_TYPE.GET_SURVEY_PATH){
                                    
                                    String object_str = "{\"surveyList\":" + (String)object + "}";
                                    json = new JSONObject(object_str);
                                    
                                }else if(networkType == E_REQ_TYPE.GET_SURVEY_POINT){
                                        
                                    String object_str = "{\"surveyPoint\":" + (String)object + "}";
                                    json = new JSONObject(object_str);

                                }else if(networkType == E_REQ_TYPE.GET_TEST_POINT){

                                    String object_str = "{\"testPoint\":" + (String)object + "}";
                                    json = new JSONObject(object_str);

                                }else{
                                    // For other request types no wrapping is done, and a response
                                    // that is not a JSONObject throws ClassCastException here.
                                    json = (JSONObject)object;
                                }
                                Log.d(GenericAjaxCallback.class.getName(), "Success to convert string to JSONObject");
                                
                                handler.handleSuccess(url,json,status);
                        }else{

                                Log.e(GenericAjaxCallback.class.getName(), "callback(). returned json is null");

                                // NETWORK_ERROR and 404 share one message, TRANSFORM_ERROR has its
                                // own, and any other code gets a message that includes the numeric
                                // code.
                                String reason = null;
                                // object가 null일 때 원인을 찾아준다. 
                                if(status.getCode() == AjaxStatus.NETWORK_ERROR){
                                    reason = "층 정보를 불러오는데 실패했습니다.\n개발자는 유효한 URL 인지 확인 바랍니다.";
                                    Log.e(GenericAjaxCallback.class.getName(), "callback(). error code = -101. url : " + url );
                                }else if(status.getCode() == AjaxStatus.TRANSFORM_ERROR){
                                    reason = "url 주소에 문제가 있습니다.\n개발자에게 해당 url로 접속해 보라고 알려주세요.";
                                    Log.e(GenericAjaxCallback.class.getName(), "callback(). error code = -103. url : " + url );
                                }else if(status.getCode() == 404){
                                    reason = "층 정보를 불러오는데 실패했습니다.\n개발자는 유효한 URL 인지 확인 바랍니다.";
                                    Log.e(GenericAjaxCallback.class.getName(), "callback(). error code = 404. url : " + url );
                                }else{
                                    reason = "error code : " + status.getCode() + "\n개발자에게 문의 부탁드립니다.\nadmin@lab.example";
                                }

                                // The handler is told of the failure before the detailed status
                                // fields are logged.
                                handler.handleFailure(url,reason);

                                Log.e(GenericAjaxCallback.class.getName(), "network fail");
                                Log.e(GenericAjaxCallback.class.getName(), "network fail. AjaxStatus : " + status);
                                Log.e(GenericAjaxCallback.class.getName(), "network fail. status.getMessage() : " + status.getMessage());
                                Log.e(GenericAjaxCallback.class.getName(), "network fail. status.getCode() : " + status.getCode());
                                Log.e(GenericAjaxCallback.class.getName(), "network fail. status.getError() : " + status.getError());
                        }
                    }catch (JSONException e) {
                            handler.handleFailure(url,"JSON 포맷이 맞지 않습니다.\n개발자에 연락 바랍니다.");
                            Log.e(GenericAjaxCallback.class.getName(), "callback(). error from converting string to json object. " + e.getMessage());
                    }catch (Exception e) {
                            handler.handleFailure(url,"Error : " + e.getMessage() + "\n개발자에 연락 바랍니다.");
                    }
                    Log.d(GenericAjaxCallback.class.getName(), "callback(). END");
                }
            });
            // callback returns right away; the handler is called later from this thread.
            t.start();
	}
}
