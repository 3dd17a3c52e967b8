/*
 * Robolectric tests of the main tab screen, run against the HTTP survey server that
 * SurveyServerRule starts on loopback before each test, after it has also reset the Controller
 * singleton. Each test drives the screen with clicks. Replies arrive on other threads, so the
 * tests use SurveyServerRule.waitFor to idle the main looper until the expected state appears.
 * They then check list contents and texts, SQLite rows read through DatabaseManager, files under
 * external storage, and what the server kept. Controller carries the user id and the opened floor
 * from one screen to the next. SurveyServerRule.startNext launches whichever activity the app
 * asked for.
 */
package kr.vallavo.isilab.wstool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.vallavo.isilab.wstool.activities.CollectFingerprintActivityN;
import kr.vallavo.isilab.wstool.activities.ConfigActivity;
import kr.vallavo.isilab.wstool.activities.LoginWebActivity;
import kr.vallavo.isilab.wstool.activities.MainTabActivity;
import kr.vallavo.isilab.wstool.controller.Controller;
import kr.vallavo.isilab.wstool.database.DatabaseManager;
import kr.vallavo.isilab.wstool.database.models.PathIdPathSvyIdx;
import kr.vallavo.isilab.wstool.models.Floor;
import kr.vallavo.isilab.wstool_v2.R;

@RunWith(RobolectricTestRunner.class)
public class MainTabTest {
    @Rule
    public SurveyServerRule rule = new SurveyServerRule();

    /**
     * Reads the shown text of the view with this id; the cast fails if that view is not a
     * TextView.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void surveyListShowsTheUsersFloorsOrSaysThereAreNone() throws Exception {
        // loadFloors sets the id, clicks the load button and returns only once the list has an
        // adapter, so the count can be read at once.
        MainTabActivity main = SurveyServerRule.loadFloors("surveyor1");
        ListView lvSvyList = (ListView) main.findViewById(R.id.lvSvyList);
        assertEquals(2, lvSvyList.getAdapter().getCount());
        assertEquals("floor-a-2", ((Floor) lvSvyList.getAdapter().getItem(1)).get_id());
        assertEquals("2 개의 층을 불러왔습니다.", text(main, R.id.tvTitleSvyListInfo));

        // The same screen is reloaded after changing the id, which shows that the request uses the
        // id held at click time; a user with no floors gets the empty-list message instead of a
        // count.
        Controller.getInstace().setId("newcomer");
        main.findViewById(R.id.btLoadSvyList).performClick();
        SurveyServerRule.waitFor(() -> text(main, R.id.tvTitleSvyListInfo).equals("등록한 수집 층이 없습니다."));
    }

    @Test
    public void openingAFloorStoresItAndOpensTheCollectionScreen() throws Exception {
        // openCollection picks the first floor in surveyor1's list, so Controller must now hold
        // that floor.
        CollectFingerprintActivityN activity = rule.openCollection();
        Floor opened = Controller.getInstace().getFloor();
        assertEquals("floor-a-1", opened.get_id());

        // Opening a floor has to save it locally with its paths, survey points, test points and a
        // copy of the plan image named after the floor id.
        DatabaseManager dbManager = new DatabaseManager(activity);
        dbManager.open();
        Floor stored = dbManager.getFloor("floor-a-1");
        dbManager.close();
        assertEquals(3, stored.getPaths().size());
        assertEquals(2, stored.getSurveyPoints().size());
        assertEquals(2, stored.getTestPoints().size());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "walking survey/image/floor-a-1.png").getPath(), stored.getImgUrlInSDcard());
        // Equal lengths show that the downloaded image was fully written, not just named.
        assertEquals(new File("stubs/server/floor.png").length(), new File(stored.getImgUrlInSDcard()).length());
    }

    @Test
    public void surveyedFloorsAreListedAndOpenFromSqlite() throws Exception {
        // One walking survey over the tapped line marks exactly one of the floor's three paths as
        // collected.
        rule.walkingSurvey(tappedCollection());
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        assertEquals("1 개 층의 수집 정보가 있습니다.", text(main, R.id.tvCntSvyedPaths));
        ListView lvSvyedPaths = (ListView) main.findViewById(R.id.lvSvyedPaths);
        // The first row's view is built straight from the adapter so that its info text can be
        // read.
        TextView info = (TextView) lvSvyedPaths.getAdapter().getView(0, null, lvSvyedPaths).findViewById(R.id.tv_of_lv_floor_db_model_for_collection_info);
        assertEquals("총 3개의 survey path 중 1개 를 수집하였습니다.", info.getText().toString());

        // The server is stopped before the click, so the floor and its collected path can only
        // come from SQLite.
        rule.server.stop();
        lvSvyedPaths.performItemClick(null, 0, 0);
        SurveyServerRule.startNext(CollectFingerprintActivityN.class);
        Floor floor = Controller.getInstace().getFloor();
        assertEquals(3, floor.getPaths().size());
        assertTrue(floor.getPaths().get(0).isCollected());
    }

    @Test
    public void uploadSendsEachSurveyAndWithdrawsAFailedOne() throws Exception {
        // Two walks over the same line give two surveys of one path, with path survey indexes 0
        // and 1.
        CollectFingerprintActivityN activity = tappedCollection();
        rule.walkingSurvey(activity);
        rule.walkingSurvey(activity);
        // This is the Wi-Fi file under survey index 1; overwriting it with text that is not JSON
        // makes that survey's upload fail.
        File survey1 = new File(Environment.getExternalStorageDirectory(), "walking survey/WSvyed/floor-a-1/line-a1-1/1/wifi_x.txt");
        try (FileWriter writer = new FileWriter(survey1)) {
            writer.write("not json");
        }
        DatabaseManager dbManager = new DatabaseManager(activity);
        dbManager.open();
        // The rows are read before uploading so that each uuId can be matched to its index; the
        // ternaries below make no assumption about their order.
        List<PathIdPathSvyIdx> surveys = dbManager.getAllCollectedPathIdPathSurveyIdx();
        dbManager.close();

        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // The dialog's No button is enabled again only when the upload is done, so the test waits
        // on that.
        main.findViewById(R.id.btUpload).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("2 개의 수집 데이터를 업로드 하시겠습니까?", ((TextView) dialog.findViewById(R.id.tvLayUploadNotice)).getText().toString());
        dialog.findViewById(R.id.btLayUploadYes).performClick();
        SurveyServerRule.waitFor(() -> dialog.findViewById(R.id.btLayUploadNo).isEnabled());
        assertEquals("1 개를 업로드 하였고, 1 개는 업로드 하지 못했습니다.", ((TextView) dialog.findViewById(R.id.tvLayUnitResult)).getText().toString());

        // Uploads of survey index 0 are looked up by its uuId and must contain exactly these four
        // types.
        Map<String, List<String>> sent = rule.server.getUploads(surveys.get(0).getPathSvyIdx() == 0 ? surveys.get(0).getUuId() : surveys.get(1).getUuId());
        assertEquals(Arrays.asList("acc", "ble", "rawble", "wifi"), sent.keySet().stream().sorted().toList());
        // The BSSID is the access point that openCollection put in the Wi-Fi scan results.
        assertTrue(sent.get("wifi").get(0).contains("00:11:22:33:44:55"));
        // Nothing may remain on the server under the failed survey's uuId.
        assertTrue(rule.server.getUploads(surveys.get(0).getPathSvyIdx() == 1 ? surveys.get(0).getUuId() : surveys.get(1).getUuId()).isEmpty());
    }

    @Test
    public void logoutForgetsTheIdAndOpensLogin() {
        Controller.getInstace().setId("surveyor1");
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        // Menu item id 1 is the logout entry.
        shadowOf(main).clickMenuItem(1);
        assertNull(Controller.getInstace().getId());
        // Logout writes the default id back into preferences rather than removing the key.
        assertEquals(LoginWebActivity.KEY_ID_DFLT_VALUE,
                main.getSharedPreferences(ConfigActivity.KEY_SHRD_PREF, Context.MODE_PRIVATE).getString(LoginWebActivity.KEY_ID, null));
        assertTrue(main.isFinishing());
        SurveyServerRule.startNext(LoginWebActivity.class);
    }

    /**
     * Opens floor-a-1 and taps the centre of the plan, which selects the line that walkingSurvey
     * then walks.
     */
    private CollectFingerprintActivityN tappedCollection() throws Exception {
        CollectFingerprintActivityN activity = rule.openCollection();
        SurveyServerRule.tapCenter(activity);
        return activity;
    }
}
