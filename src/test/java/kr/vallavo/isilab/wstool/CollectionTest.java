package kr.vallavo.isilab.wstool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kr.vallavo.isilab.wstool.activities.CollectFingerprintActivityN;
import kr.vallavo.isilab.wstool.controller.Controller;
import kr.vallavo.isilab.wstool.database.DatabaseManager;
import kr.vallavo.isilab.wstool.services.CollectFingerprintServiceN.E_SRVC_STTS;
import kr.vallavo.isilab.wstool_v2.R;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
    @Rule
    public SurveyServerRule rule = new SurveyServerRule();

    @Test
    public void walkingSurveyWritesFilesAndRow() throws Exception {
        CollectFingerprintActivityN activity = rule.openCollection();
        SurveyServerRule.tapCenter(activity);
        assertEquals(E_SRVC_STTS.READY, Controller.getInstace().getSrvcStts());
        assertEquals("line-a1-1", Controller.getInstace().getFloor().getCurPath().getPathId());
        assertEquals("0 번 수집하였습니다.", ((TextView) activity.findViewById(R.id.tvLayNumOfSvy)).getText().toString());

        rule.walkingSurvey(activity);
        assertEquals("1 번 수집하였습니다.", ((TextView) activity.findViewById(R.id.tvLayNumOfSvy)).getText().toString());
        String[] files = new File(Environment.getExternalStorageDirectory(), "walking survey/WSvyed/floor-a-1/line-a1-1/0").list();
        Arrays.sort(files);
        assertEquals(4, files.length);
        assertTrue(files[0].startsWith("accel_") && files[1].startsWith("bleFp_") && files[2].startsWith("bleOriginal_") && files[3].startsWith("wifi_"));
        DatabaseManager dbManager = new DatabaseManager(activity);
        dbManager.open();
        assertEquals(1, dbManager.getNumOfSvyForPath("line-a1-1"));
        dbManager.close();
    }
}
