/*
 * Runs the launcher screen under Robolectric against a PodcastHost serving the stubs/podcast-host
 * folder and waits until the list has at least one row. It then prints the screen's title and each
 * laid-out row's title, with its status when that is visible, and draws the window into a PNG.
 * Try-with-resources closes the host when the run ends, whether it passes or fails.
 */
package cloud.torviria.alroqiacharia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import podcasthost.PodcastHost;

/**
 * The app's start here: the launcher run under Robolectric, its host, with the podcast host
 * stand-in serving stubs/podcast-host. Prints what the list screen shows and saves a screenshot
 * to target/start/list.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        try (PodcastHost host = new PodcastHost(new File("stubs/podcast-host"))) {
            // ServiceHost is created before the screen, so its service bindings and media
            // durations are already in place at setup.
            ServiceHost services = new ServiceHost();
            Podcast26490 activity = Robolectric.buildActivity(Podcast26490.class).setup().get();
            ListView list = activity.findViewById(R.id.recycler);
            services.runUntil("the feed's episodes", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            // One more pass delivers started intents and runs pending main-thread work after the
            // rows appear, before they are read.
            services.idle();
            System.out.println("== " + activity.getTitle());
            // Walks the laid-out children rather than the adapter, so only rows placed on the
            // screen are printed.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                TextView status = row.findViewById(R.id.status_text);
                System.out.println("  " + ((TextView) row.findViewById(R.id.title_text)).getText()
                        + (status.getVisibility() == View.VISIBLE ? "  [" + status.getText() + "]" : ""));
            }
            View root = activity.getWindow().getDecorView();
            // Under NATIVE graphics mode drawing gives real pixels; the bitmap is the decor view's
            // size after setup's layout.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            new File("target/start").mkdirs();
            try (FileOutputStream out = new FileOutputStream("target/start/list.png")) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/start/list.png");
        }
    }
}
