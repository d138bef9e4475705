package im.crisp.client.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;

/**
 * The README example: a host app's part, run under Robolectric against the stand-in server of
 * stubs/server. It configures the library with a website of the server's data, opens the chat,
 * prints the texts the chat screen shows and writes a screenshot to target/host-example.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class HostExample {
    @Test
    public void openTheChat() throws Exception {
        // The settings base URL: the stand-in server on this machine instead of the default one.
        System.setProperty("im.crisp.client.base_url", "http://127.0.0.1/");

        // The host's part: configure once, then open the chat.
        Context context = RuntimeEnvironment.getApplication();
        Crisp.configure(context, "demo-website");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(context, ChatActivity.class)).setup().get();

        // Under Robolectric, time passes only when the main looper is run.
        for (int i = 0; i < 200 && Crisp.getSessionIdentifier(context) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Two more seconds of looper time, for the screen to fill after the session loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("Session: " + Crisp.getSessionIdentifier(context));

        View screen = chat.getWindow().getDecorView();
        printTexts(screen);
        // The size comes from the layout under the w411dp-h891dp qualifiers; createBitmap throws
        // on a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target", "host-example.png");
        // Creates target when it does not exist yet.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not shown is skipped with everything under it.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
