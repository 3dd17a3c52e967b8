/*
 * Runs the app headless under Robolectric with SurveyServerRule in place: it starts the splash
 * screen, follows the activity it launches, renders that screen to target/screen.png and prints
 * each visible text.
 */
package kr.vallavo.isilab.wstool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import kr.vallavo.isilab.wstool.activities.SplashActivity;

/**
 * Starts the app in its host, Robolectric, against the survey server stand-in (README: "Run the
 * app"): the splash screen, then the screen it opens, saved as target/screen.png, with its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Rule
    public SurveyServerRule rule = new SurveyServerRule();

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Advancing the main looper clock by 1.5 s lets work the splash screen posted with a delay
        // run, including its start of the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The class comes from the recorded intent, and the same intent is passed in, so the
        // screen starts as the splash asked.
        Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        View decor = activity.getWindow().getDecorView();
        // Sized from the decor view that setup laid out; NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Server stand-in: " + rule.url + "\nScreen: " + activity.getClass().getSimpleName() + " (target/screen.png)");
        printTexts(decor);
    }

    private static void printTexts(View view) {
        // Buttons are TextViews too, so their labels print; hidden views are skipped and the walk
        // is depth first.
        if (view instanceof TextView && view.isShown()) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
