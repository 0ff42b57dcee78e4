package stubs;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * Stand-in for parts of the device that Robolectric has not: its media decoders (one H.264 and one
 * AAC decoder in the codec list, each handing its input on as its output, so that ExoPlayer finds a
 * decoder for the stand-in stream and playback gets past preparing; Robolectric's audio track takes
 * the output as the device's audio sink does) and its storage (the size and free space of the disk
 * under a directory, as StatFs reports them on a device).
 */
public final class DeviceParts {
    private static final int BUFFER_SIZE = 512 * 1024;

    private DeviceParts() {
    }

    /** The disk under dir, as it is on this machine. */
    public static void installStorage(File dir) {
        long blockSize = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(dir, (int) Math.min(Integer.MAX_VALUE, dir.getTotalSpace() / blockSize),
                (int) Math.min(Integer.MAX_VALUE, dir.getFreeSpace() / blockSize), (int) Math.min(Integer.MAX_VALUE, dir.getUsableSpace() / blockSize));
    }

    public static void installDecoders() {
        add("stub.decoder.avc", MediaFormat.MIMETYPE_VIDEO_AVC, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCLevel31);
        add("stub.decoder.aac", MediaFormat.MIMETYPE_AUDIO_AAC, MediaCodecInfo.CodecProfileLevel.AACObjectLC, 0);
    }

    private static void add(String name, String mimeType, int profile, int level) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mimeType);
        MediaCodecInfo.CodecProfileLevel profileLevel = new MediaCodecInfo.CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(false)
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {profileLevel});
        if (mimeType.startsWith("video/")) {
            capabilities.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE, (in, out) -> out.put(in)));
    }
}
