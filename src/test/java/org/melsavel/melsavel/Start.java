package org.melsavel.melsavel;

import android.app.Activity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the app in Robolectric, prints the texts that its screen shows and
 * saves a screenshot to target/screen.png. -Dstart.tab=home|search|library picks the tab and
 * -Dstart.share=TEXT shares a text to the app; -Dstart.press=A,B then clicks what shows A, then B.
 * Surefire runs it only when named with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class Start {
    @Test
    public void run() throws Exception {
        Activity activity = App.launch(System.getProperty("start.tab", ""),
                System.getProperty("start.share", "")).get();
        for (String text : System.getProperty("start.press", "").split(","))
            if (!text.isEmpty()) App.press(activity, text);
        for (String text : App.texts(activity)) System.out.println(text);
        File png = App.screenshot(activity,
                new File(System.getProperty("project.dir", "."), "target/screen.png"));
        System.out.println("Screenshot: " + png.getPath());
    }
}
