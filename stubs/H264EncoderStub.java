/*
 * Stand-in for the phone's H.264 encoder, a device part that Robolectric's ShadowMediaCodec
 * leaves to be registered. It takes each NV12 frame that FlowService queues and hands back a
 * 4-byte sample for the muxer: 'F' and the frame's mean Y, U and V. That keeps what each frame
 * showed readable from the muxed file; it is no real compression.
 */
package com.caldarel.flow.stubs;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.shadows.ShadowMediaCodec;

public class H264EncoderStub implements ShadowMediaCodec.CodecConfig.Codec {

    private int width, height;

    /** Registers this encoder for video/avc, as a phone's codec list would offer it. */
    public static void register(int width, int height) {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(width * height * 3 / 2, 16, new H264EncoderStub()));
    }

    @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
    }

    @Override public void process(ByteBuffer in, ByteBuffer out) {
        if (in.remaining() < width * height * 3 / 2) return;
        int base = in.position(), luma = width * height;
        long y = 0, u = 0, v = 0;
        for (int i = 0; i < luma; i += 4) y += in.get(base + i) & 0xFF;
        for (int i = luma; i < luma * 3 / 2; i += 2) { u += in.get(base + i) & 0xFF; v += in.get(base + i + 1) & 0xFF; }
        out.put((byte) 'F').put((byte) (y * 4 / luma)).put((byte) (u * 4 / luma)).put((byte) (v * 4 / luma));
    }
}
