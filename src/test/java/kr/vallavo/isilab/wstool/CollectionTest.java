package kr.vallavo.isilab.wstool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import kr.vallavo.isilab.wstool.activities.CollectFingerprintActivityN;
import kr.vallavo.isilab.wstool.activities.ConfigActivity;
import kr.vallavo.isilab.wstool.controller.Controller;
import kr.vallavo.isilab.wstool.database.DatabaseManager;
import kr.vallavo.isilab.wstool.services.CollectFingerprintServiceN.E_SRVC_STTS;
import kr.vallavo.isilab.wstool.services.CollectFingerprintServiceN.E_SRVC_TYPE;
import kr.vallavo.isilab.wstool_v2.R;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
    @Rule
    public SurveyServerRule rule = new SurveyServerRule();

    private static File survey0() {
        return new File(Environment.getExternalStorageDirectory(), "walking survey/WSvyed/floor-a-1/line-a1-1/0");
    }

    private static String text(CollectFingerprintActivityN activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int surveysOfLine(Context context) {
        DatabaseManager dbManager = new DatabaseManager(context);
        dbManager.open();
        int count = dbManager.getNumOfSvyForPath("line-a1-1");
        dbManager.close();
        return count;
    }

    @Test
    public void walkingSurveyWritesFilesAndRowAndNeedsWifiOff() throws Exception {
        CollectFingerprintActivityN activity = rule.openCollection();
        SurveyServerRule.tapCenter(activity);
        assertEquals(E_SRVC_STTS.READY, Controller.getInstace().getSrvcStts());
        assertEquals("line-a1-1", Controller.getInstace().getFloor().getCurPath().getPathId());
        assertEquals("0 번 수집하였습니다.", text(activity, R.id.tvLayNumOfSvy));

        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        activity.findViewById(R.id.btPstv).performClick();
        assertEquals("Wifi 를 꺼 주시기 바랍니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(E_SRVC_STTS.READY, Controller.getInstace().getSrvcStts());
        wifiManager.setWifiEnabled(false);

        rule.walkingSurvey(activity);
        assertEquals("1 번 수집하였습니다.", text(activity, R.id.tvLayNumOfSvy));
        String[] files = survey0().list();
        Arrays.sort(files);
        assertArrayEquals(new String[] { "accel", "bleFp", "bleOriginal", "wifi" },
                Arrays.stream(files).map(name -> name.substring(0, name.indexOf('_'))).toArray());
        assertTrue(new String(Files.readAllBytes(new File(survey0(), files[1]).toPath())).contains("AA:BB:CC:DD:EE:FF"));
        assertEquals(1, surveysOfLine(activity));
    }

    @Test
    public void surveyDetailListsAndDeletesASurvey() throws Exception {
        CollectFingerprintActivityN activity = rule.openCollection();
        SurveyServerRule.tapCenter(activity);
        rule.walkingSurvey(activity);

        activity.findViewById(R.id.ly_col_info).performClick();
        assertEquals(E_SRVC_STTS.DETAILED_INFO, Controller.getInstace().getSrvcStts());
        ListView lvDetailed = (ListView) activity.findViewById(R.id.lvLayDetailedCollection);
        assertEquals(1, lvDetailed.getAdapter().getCount());
        lvDetailed.performItemClick(null, 0, 0);
        SurveyServerRule.confirm();
        assertEquals(0, lvDetailed.getAdapter().getCount());
        assertFalse(survey0().exists());
        assertEquals(0, surveysOfLine(activity));
    }

    @Test
    public void wifiSurveyPointIsCollectedThenSaved() throws Exception {
        Controller.getInstace().setForService(false);
        RuntimeEnvironment.getApplication().getSharedPreferences(ConfigActivity.KEY_SHRD_PREF, Context.MODE_PRIVATE).edit()
                .putInt(ConfigActivity.KEY_SVY_P_FLSH, 1).putInt(ConfigActivity.KEY_SVY_P_COLL, 3).commit();
        CollectFingerprintActivityN activity = rule.openCollection();
        shadowOf(activity).clickMenuItem(E_SRVC_TYPE.WIFI_SVY_P.ordinal());
        SurveyServerRule.confirm();
        SurveyServerRule.tapCenter(activity);
        assertEquals("sp-a1-1", Controller.getInstace().getFloor().getCurSvyP().getPid());

        activity.findViewById(R.id.btSave).performClick();
        assertEquals("수집된 점이 없습니다.", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btPstv).performClick();
        rule.deliverServiceIntent();
        SurveyServerRule.waitFor(() -> Controller.getInstace().getSrvcStts() == E_SRVC_STTS.READY);
        assertEquals("1 세트 수집하였습니다.", text(activity, R.id.tvLayNumOfSvy));
        assertTrue(Controller.getInstace().getFloor().getCurSvyP().isCollected());

        activity.findViewById(R.id.btSave).performClick();
        SurveyServerRule.confirm();
        rule.deliverServiceIntent();
        SurveyServerRule.waitFor(() -> "저장을 완료하였습니다.".equals(ShadowToast.getTextOfLatestToast()));
        String[] files = new File(Environment.getExternalStorageDirectory(), "walking survey/PSvyed/wifi/survey/floor-a-1/sp-a1-1").list();
        assertEquals(1, files.length);
        assertTrue(files[0].startsWith("wifi_"));
    }

    @Test
    public void surveyWhoseFilesCannotBeWrittenLeavesNoRow() throws Exception {
        CollectFingerprintActivityN activity = rule.openCollection();
        SurveyServerRule.tapCenter(activity);
        survey0().getParentFile().mkdirs();
        survey0().createNewFile();

        rule.walkingSurvey(activity);
        assertEquals("내부 문제로 인해 저장에 실패했습니다.\n다시 수집해 주세요.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, surveysOfLine(activity));
    }
}
