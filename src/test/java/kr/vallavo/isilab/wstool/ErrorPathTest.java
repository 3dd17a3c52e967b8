/*
 * Checks that loader and AJAX failures reach the user as their specific texts: floor loads that
 * fail on the server, a survey line answer for a floor other than the Controller's, and
 * GenericAjaxCallback's mapping of status codes and malformed JSON to messages.
 */
package kr.vallavo.isilab.wstool;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.androidquery.callback.AjaxStatus;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kr.vallavo.isilab.wstool.activities.MainTabActivity;
import kr.vallavo.isilab.wstool.controller.Controller;
import kr.vallavo.isilab.wstool.models.Floor;
import kr.vallavo.isilab.wstool.network.GenericAjaxCallback;
import kr.vallavo.isilab.wstool.network.ServerSurveyPathLoader;
import kr.vallavo.isilab.wstool.network.interfaces.AjaxCallbackHandler;
import kr.vallavo.isilab.wstool.views.constants.Constants.E_REQ_TYPE;
import kr.vallavo.isilab.wstool_v2.R;

@RunWith(RobolectricTestRunner.class)
public class ErrorPathTest {
    @Rule
    public SurveyServerRule rule = new SurveyServerRule();

    private static void openAndExpect(MainTabActivity main, int position, String message) throws Exception {
        // Reset first, so a toast left by an earlier step cannot satisfy the wait.
        ShadowToast.reset();
        ((ListView) main.findViewById(R.id.lvSvyList)).performItemClick(null, position, 0);
        SurveyServerRule.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loaderFailuresReachTheScreenAsTheirMessages() throws Exception {
        // Both floors of this user fail at the floor image, which the survey line loader fetches
        // at the start of MainTabActivity's load chain.
        MainTabActivity main = SurveyServerRule.loadFloors("surveyor2");
        openAndExpect(main, 0, "해당 층의 이미지가 서버에 업습니다..\n이미지를 등록해 주세요.");
        openAndExpect(main, 1, "해당 층의 이미지가 서버에 업습니다..\n이미지를 등록해 주세요.");

        MainTabActivity other = SurveyServerRule.loadFloors("surveyor1");
        Controller.getInstace().setFloor((Floor) ((ListView) other.findViewById(R.id.lvSvyList)).getAdapter().getItem(0));
        ShadowToast.reset();
        // The Controller holds the first floor while the line loader is asked for floor-a-2, so
        // the ids differ; it runs on its own thread as MainTabActivity runs it.
        new Thread(() -> new ServerSurveyPathLoader(other, other).loadSurveyPath("floor-a-2")).start();
        SurveyServerRule.waitFor(() -> "NOT matched floor id.\nPls report to developer.\nsupport@devteam.example".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void ajaxFailuresAreToldByTheirCodes() throws Exception {
        BlockingQueue<String> failures = new ArrayBlockingQueue<>(1);
        AjaxCallbackHandler handler = new AjaxCallbackHandler() {
            @Override
            public void handleSuccess(String url, JSONObject json, AjaxStatus status) {
                failures.add("success");
            }

            @Override
            public void handleFailure(String url, String msg) {
                failures.add(msg);
            }
        };
        GenericAjaxCallback<String> callback = new GenericAjaxCallback<>(handler, E_REQ_TYPE.GET_SURVEY_LIST);
        // Codes and expected texts pair by index: -101 and 404 share one text, -103 has its own,
        // and the 500 text includes its code.
        int[] codes = { -101, -103, 404, 500 };
        String[] messages = { "층 정보를 불러오는데 실패했습니다.\n개발자는 유효한 URL 인지 확인 바랍니다.",
                "url 주소에 문제가 있습니다.\n개발자에게 해당 url로 접속해 보라고 알려주세요.",
                "층 정보를 불러오는데 실패했습니다.\n개발자는 유효한 URL 인지 확인 바랍니다.",
                "error code : 500\n개발자에게 문의 부탁드립니다.\nadmin@lab.example" };
        for (int i = 0; i < codes.length; i++) {
            // The queue holds one entry and poll waits up to 5 s, so each call's result is taken
            // before the next call is made.
            callback.callback(rule.url, null, new AjaxStatus().code(codes[i]));
            assertEquals(messages[i], failures.poll(5, TimeUnit.SECONDS));
        }
        // A 200 status with cut-off JSON reports a format failure rather than success.
        callback.callback(rule.url, "[{\"_id\":", new AjaxStatus().code(200));
        assertEquals("JSON 포맷이 맞지 않습니다.\n개발자에 연락 바랍니다.", failures.poll(5, TimeUnit.SECONDS));
    }
}
