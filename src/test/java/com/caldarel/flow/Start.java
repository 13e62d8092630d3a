/*
 * The start: Robolectric is the host here, as a phone would be. This runs MainActivity, prints
 * the texts that its screen shows and writes the window's picture to target/screen.png.
 * As a phone would, it registers the device's stand-ins from stubs/ (the H.264 and AAC encoders,
 * the speech engine, the media store) and hands each service intent that the activity starts to FlowService.
 * Run by the README's start command; the plain test run leaves it out (its name matches no test).
 */
package com.caldarel.flow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caldarel.flow.stubs.AacEncoderStub;
import com.caldarel.flow.stubs.H264EncoderStub;
import com.caldarel.flow.stubs.MediaStoreStub;
import com.caldarel.flow.stubs.TextToSpeechStub;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp", shadows = TextToSpeechStub.class)
public class Start {

    @Test public void run() throws Exception {
        H264EncoderStub.register(FlowService.W, FlowService.H);
        AacEncoderStub.register();
        MediaStoreStub.register();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (Intent it; (it = shadowOf(a).getNextStartedService()) != null; )
            Robolectric.buildService(FlowService.class, it).create().startCommand(0, 1);
        View root = a.getWindow().getDecorView();
        print(root);
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("screen: target/screen.png " + b.getWidth() + "x" + b.getHeight());
    }

    private static void print(View v) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
