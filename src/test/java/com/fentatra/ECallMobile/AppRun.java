/*
 * Runs the app once against a server named by system properties. It lets the app run, taps views
 * by resource id, and reports each screen as text and as a PNG. The JUnit method serves only as
 * the entry point. onOpen posts show to the new activity's decor view, so it runs after layout,
 * when the looper next idles.
 */
package com.fentatra.ECallMobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start command (see README): runs the app in its host against the server at -Dhost and -Dport for
 * -Dseconds, then taps the views whose ids -Dtap lists, printing what each screen shows as it opens and saving
 * a screenshot of it in target/screens.
 * Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    /**
     * Numbers the screenshots in the order they were taken, so file names sort by it.
     */
    private int shots;

    @Test
    public void run() throws Exception {
        // With no properties set, the app connects to port 5055 on the local machine.
        AppHost host = AppHost.withServer(System.getProperty("host", "127.0.0.1"),
                Integer.parseInt(System.getProperty("port", "5055")), System.getProperty("key", "demo-system-key"));
        host.onOpen = a -> a.getWindow().getDecorView().post(() -> show(a));
        host.launch();
        host.runFor(Long.parseLong(System.getProperty("seconds", "20")) * 1000);
        // An unset tap property gives a single empty id, which the next line skips.
        for (String id : System.getProperty("tap", "").split(",")) {      // view ids to tap on the top screen in turn
            if (id.isEmpty()) continue;
            // The id name is looked up among this package's resources; an unknown name gives 0.
            host.top().findViewById(host.app.getResources().getIdentifier(id, "id", host.app.getPackageName())).performClick();
            host.runFor(3000);
        }
        // Shows the final screen once more, after the taps.
        if (host.top() != null) show(host.top());
    }

    private void show(Activity a) {
        View v = a.getWindow().getDecorView();
        System.out.println("=== " + a.getClass().getSimpleName() + "\n" + AppHost.textOf(v));
        try {
            // Width and height are at least 1 because createBitmap rejects zero, as for a view
            // never laid out.
            Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            File dir = new File("target/screens");
            dir.mkdirs();
            File f = new File(dir, (++shots) + "-" + a.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(screenshot " + f + ")");
        } catch (Exception e) {
            // A failed screenshot is only reported, so the run goes on.
            System.out.println("(no screenshot: " + e + ")");
        }
    }
}
