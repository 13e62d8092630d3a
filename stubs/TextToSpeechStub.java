/*
 * Stand-in for the phone's speech engine. Robolectric's ShadowTextToSpeech never reports the
 * engine ready and writes the text itself, not audio, for synthesizeToFile. This shadow, registered
 * with @Config(shadows = TextToSpeechStub.class), reports the engine ready on the main looper,
 * offers Arabic and writes a WAV file of 16 kHz mono 16-bit PCM: a square tone of SAMPLES_PER_CHAR
 * samples for each character of the text, so the speech's length follows the text. Then it tells
 * the utterance listener that the file is done. It is no real speech.
 */
package com.caldarel.flow.stubs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class TextToSpeechStub extends ShadowTextToSpeech {

    public static final int RATE = 16000, SAMPLES_PER_CHAR = RATE / 10;

    @Implementation @Override protected int initTts() {
        addLanguageAvailability(new Locale("ar"));
        new Handler(Looper.getMainLooper()).post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
        return TextToSpeech.SUCCESS;
    }

    @Implementation @Override protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) throws IOException {
        int samples = text.length() * SAMPLES_PER_CHAR;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) wav.putShort((short) ((i / 40) % 2 == 0 ? 3000 : -3000));
        try (FileOutputStream o = new FileOutputStream(file)) { o.write(wav.array()); }
        UtteranceProgressListener listener = getUtteranceProgressListener();
        if (listener != null) { listener.onStart(utteranceId); listener.onDone(utteranceId); }
        return TextToSpeech.SUCCESS;
    }
}
