/*
 * Robolectric tests of the app's start-up, its web login and its settings screen, using the server
 * and preferences that SurveyServerRule sets up before each test. splash() clears
 * Controller.URL_IP and runs the splash screen with the clock moved forward, so the test shows
 * both that the address is reloaded from preferences and which screen follows. The login test
 * calls the page's JavaScript bridge by reflection after telling the WebView client which URL
 * started loading. The bridge accepts an id only when that URL is on the server's own address. The
 * settings test empties the data first, then checks that saving with an empty field changes
 * nothing and that a full save updates Controller and preferences.
 */
package kr.vallavo.isilab.wstool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import kr.vallavo.isilab.wstool.activities.ConfigActivity;
import kr.vallavo.isilab.wstool.activities.LoginWebActivity;
import kr.vallavo.isilab.wstool.activities.MainTabActivity;
import kr.vallavo.isilab.wstool.activities.SplashActivity;
import kr.vallavo.isilab.wstool.controller.Controller;
import kr.vallavo.isilab.wstool.database.DatabaseManager;
import kr.vallavo.isilab.wstool.files.FileManagerN;
import kr.vallavo.isilab.wstool.views.constants.Constants;
import kr.vallavo.isilab.wstool_v2.R;

@RunWith(RobolectricTestRunner.class)
public class StartLoginSettingsTest {
    @Rule
    public SurveyServerRule rule = new SurveyServerRule();

    private void splash() {
        // Clearing the address proves that splash reads it back from preferences, where the rule
        // stored the server URL.
        Controller.URL_IP = null;
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Moves the main looper clock forward 1.5 s so that work the splash posts for later runs
        // before the next screen is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void startsLoginWithoutStoredIdAndMainTabsWithOne() {
        splash();
        assertEquals(rule.url, Controller.URL_IP);
        // With no stored id the splash goes to login; once an id is committed, the second run goes
        // to the main tabs.
        SurveyServerRule.startNext(LoginWebActivity.class);

        RuntimeEnvironment.getApplication().getSharedPreferences(ConfigActivity.KEY_SHRD_PREF, Context.MODE_PRIVATE).edit()
                .putString(LoginWebActivity.KEY_ID, "surveyor1").commit();
        splash();
        SurveyServerRule.startNext(MainTabActivity.class);
        assertEquals("surveyor1", Controller.getInstace().getId());
    }

    @Test
    public void loginPageOfTheServerStoresTheIdAndOthersAreIgnored() throws Exception {
        LoginWebActivity activity = Robolectric.buildActivity(LoginWebActivity.class).setup().get();
        WebView wvLogin = (WebView) activity.findViewById(R.id.wvLogin);
        assertEquals(rule.url + "collector-login", shadowOf(wvLogin).getLastLoadedUrl());

        // The page script calls window.interface.getLoginId, so the bridge is fetched under that
        // name. Its method is found by reflection because the bridge's type is not visible here.
        Object bridge = shadowOf(wvLogin).getJavascriptInterface("interface");
        Method getLoginId = bridge.getClass().getMethod("getLoginId", String.class);
        getLoginId.setAccessible(true);
        shadowOf(wvLogin).getWebViewClient().onPageStarted(wvLogin, "http://127.0.0.2:" + rule.server.getPort() + "/collector-login", null);
        getLoginId.invoke(bridge, "intruder");
        // Idles so that anything the bridge posts to the main thread has run before the id is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(Controller.getInstace().getId());

        // The same call from the server's own login URL is accepted: the id is stored in
        // Controller and preferences, and the main tabs start.
        shadowOf(wvLogin).getWebViewClient().onPageStarted(wvLogin, rule.url + "collector-login?id=surveyor1", null);
        getLoginId.invoke(bridge, "surveyor1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("surveyor1", Controller.getInstace().getId());
        assertEquals("surveyor1", activity.getSharedPreferences(ConfigActivity.KEY_SHRD_PREF, Context.MODE_PRIVATE).getString(LoginWebActivity.KEY_ID, null));
        SurveyServerRule.startNext(MainTabActivity.class);
    }

    @Test
    public void settingsSaveAddressAndCountsAndInitEmptiesTablesAndFiles() throws Exception {
        // Opening a collection first fills the database and the storage folder, so that
        // initialization has data to remove.
        rule.openCollection();
        Controller.getInstace().setForService(false);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        config.findViewById(R.id.btInit).performClick();
        // confirm presses the dialog's positive button and idles, so the reset is finished when
        // the toast is read.
        SurveyServerRule.confirm();
        assertEquals("초기화 되었습니다. :)", ShadowToast.getTextOfLatestToast());
        DatabaseManager dbManager = new DatabaseManager(config);
        dbManager.open();
        // getSvyedPaths gives null, not an empty list, once the tables are emptied.
        assertNull(dbManager.getSvyedPaths());
        dbManager.close();
        assertEquals(0, new File(FileManagerN.getRootFolderPath()).list().length);

        // Setting the address to the default constant makes an unsaved change visible: a failed
        // save leaves it unchanged.
        Controller.URL_IP = Constants.URL_IP;
        ((CheckBox) config.findViewById(R.id.cbDeflt)).setChecked(false);
        int[] ids = { R.id.etIp1, R.id.etIp2, R.id.etIp3, R.id.etIp4, R.id.etPort, R.id.etSvyPFlsh, R.id.etSvyPColl, R.id.etTstPFlsh, R.id.etTstPColl };
        String[] values = { "127", "0", "0", "1", "" + rule.server.getPort(), "2", "7", "3", "4" };
        for (int i = 0; i < ids.length; i++) ((EditText) config.findViewById(ids[i])).setText(values[i]);
        // An empty field saves nothing and keeps the screen open.
        ((EditText) config.findViewById(R.id.etTstPColl)).setText("");
        // With one field empty, the save shows the number prompt, leaves URL_IP and the stored
        // address as they were, and keeps the screen open.
        config.findViewById(R.id.btSaveCfg).performClick();
        assertEquals("숫자를 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        assertEquals(Constants.URL_IP, Controller.URL_IP);
        assertEquals(rule.url, config.getSharedPreferences(ConfigActivity.KEY_SHRD_PREF, Context.MODE_PRIVATE).getString(ConfigActivity.KEY_IP, null));
        assertFalse(config.isFinishing());

        ((EditText) config.findViewById(R.id.etTstPColl)).setText("4");
        config.findViewById(R.id.btSaveCfg).performClick();
        assertEquals(rule.url, Controller.URL_IP);
        assertEquals(rule.url, config.getSharedPreferences(ConfigActivity.KEY_SHRD_PREF, Context.MODE_PRIVATE).getString(ConfigActivity.KEY_IP, null));
        assertEquals(7, Controller.getInstace().getSvyPColl());
        assertEquals(4, config.getSharedPreferences(ConfigActivity.KEY_SHRD_PREF, Context.MODE_PRIVATE).getInt(ConfigActivity.KEY_TST_P_COLL, 0));
        assertTrue(config.isFinishing());
    }
}
