package kr.vallavo.isilab.wstool;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import kr.vallavo.isilab.wstool.activities.ConfigActivity;
import kr.vallavo.isilab.wstool.controller.Controller;
import surveystub.SurveyServer;

/**
 * Test helper: runs the survey server stand-in on a free loopback port, saves it as the app's
 * custom server address, and starts each test with a new Controller.
 */
public class SurveyServerRule extends ExternalResource {
    public SurveyServer server;
    public String url;

    @Override
    protected void before() throws Throwable {
        server = new SurveyServer(new File("stubs/server/seed.json"), 0);
        url = "http://127.0.0.1:" + server.getPort() + "/";
        Field instance = Controller.class.getDeclaredField("controller");
        instance.setAccessible(true);
        instance.set(null, null);
        RuntimeEnvironment.getApplication().getSharedPreferences(ConfigActivity.KEY_SHRD_PREF, Context.MODE_PRIVATE).edit()
                .putBoolean(ConfigActivity.KEY_IS_DEFAULT_IP, false).putString(ConfigActivity.KEY_IP, url).commit();
        Controller.URL_IP = url;
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; replies come from other threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Starts the activity that the app started last, as the system would. */
    public static <T extends Activity> T startNext(Class<T> expected) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) fail("expected " + expected.getName() + " but got " + next);
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
