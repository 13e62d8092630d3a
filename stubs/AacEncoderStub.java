/*
 * Stand-in for the phone's AAC encoder, a device part that Robolectric's ShadowMediaCodec leaves
 * to be registered. For each buffer of 16-bit PCM that FlowService queues it hands back a 5-byte
 * sample for the muxer: 'A', the buffer's sample count and how many of those samples are not
 * silent (both big-endian shorts). That keeps where speech lies readable from the muxed file; it
 * is no real compression.
 */
package com.caldarel.flow.stubs;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.ShadowMediaCodec;

public class AacEncoderStub implements ShadowMediaCodec.CodecConfig.Codec {

    /** Registers this encoder for audio/mp4a-latm, as a phone's codec list would offer it. */
    public static void register() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8, new AacEncoderStub()));
    }

    @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {}

    @Override public void process(ByteBuffer in, ByteBuffer out) {
        ByteBuffer pcm = in.slice().order(ByteOrder.LITTLE_ENDIAN);
        int samples = pcm.remaining() / 2, voiced = 0;
        if (samples == 0) return;
        for (int i = 0; i < samples; i++) if (pcm.getShort(i * 2) != 0) voiced++;
        out.put((byte) 'A').put((byte) (samples >> 8)).put((byte) samples).put((byte) (voiced >> 8)).put((byte) voiced);
    }
}
