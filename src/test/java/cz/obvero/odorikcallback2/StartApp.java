package cz.obvero.odorikcallback2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here (see README): the API stand-in on 127.0.0.1,
 * the settings a user would type (start.user, start.password, start.pin), ObveroActivity launched
 * as a phone would (start.orientation=land, start.tel=NUMBER as a dialer hands it). It prints what
 * the screen shows and writes a PNG of it (start.png). Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        if ("land".equals(System.getProperty("start.orientation"))) RuntimeEnvironment.setQualifiers("+land");
        AppHost host = new AppHost().settings(
                "pref_sec_user", System.getProperty("start.user"),
                "pref_sec_password", System.getProperty("start.password"),
                "pref_sec_obvero_pin", System.getProperty("start.pin"));
        try {
            ObveroActivity activity = host.start(System.getProperty("start.tel"));
            View screen = activity.getWindow().getDecorView();
            System.out.println("=== the app's screen ===");
            System.out.print(AppHost.actionBarText(activity));
            System.out.print(AppHost.screenText(activity.findViewById(android.R.id.content)));
            System.out.print(AppHost.openDialogs());
            System.out.print(AppHost.toasts());
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            String png = System.getProperty("start.png", "target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("screen written to " + png);
        } finally {
            host.stop();
        }
    }
}
