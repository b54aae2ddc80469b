package com.evvolix.musica;

import android.media.MediaPlayer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gives Robolectric's MediaPlayer, which plays nothing, the media info of each data source from the media
 * itself: the duration in a WAV file's header for an asset, a file or a URL with a length, -1 for a live stream
 * (a URL without a length). Media that can't be read fails once started, as a player would. Robolectric resets
 * this for each test, so each test that plays installs it.
 */
final class MediaInfo {

    private static final String FD = "wav fd ";

    private MediaInfo() {
    }

    static void install() {
        // An asset is played from a file descriptor: its duration is read when the player is given it.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                try {
                    FileInputStream in = new FileInputStream(fd);
                    in.getChannel().position(offset);
                    return FD + duration(in) + " " + fd + " " + offset;
                } catch (IOException e) {
                    return fd + " " + offset;
                }
            }
        });
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                String name = ReflectionHelpers.getField(source, "dataSource");
                try {
                    if (name.startsWith(FD)) {
                        return new ShadowMediaPlayer.MediaInfo(Integer.parseInt(name.split(" ")[2]), 0);
                    } else if (name.startsWith("http")) {
                        HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
                        try {
                            // Asked first, as the length alone would hide a failure to connect.
                            InputStream in = connection.getInputStream();
                            if (connection.getContentLengthLong() < 0) {
                                return live();
                            }
                            return new ShadowMediaPlayer.MediaInfo(duration(in), 0);
                        } finally {
                            connection.disconnect();
                        }
                    }
                    InputStream in = new FileInputStream(name);
                    try {
                        return new ShadowMediaPlayer.MediaInfo(duration(in), 0);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {
                    // Robolectric's player can't fail to prepare: it fails right after it starts.
                    ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(0, 0);
                    info.events.clear();
                    info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                    return info;
                }
            }
        });
    }

    /** No end: nothing is scheduled before the end of time. */
    private static ShadowMediaPlayer.MediaInfo live() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 0);
        info.events.clear();
        info.scheduleEventAtOffset(Integer.MAX_VALUE, new ShadowMediaPlayer.MediaEvent() {
            @Override
            public void run(MediaPlayer mp, ShadowMediaPlayer smp) {
            }
        });
        return info;
    }

    /** Milliseconds of a WAV file: the size of its data chunk over the byte rate of its fmt chunk. */
    private static int duration(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] chunk = new byte[12];
        in.readFully(chunk);
        if (!"RIFF".equals(new String(chunk, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(chunk, 8, 4, "US-ASCII"))) {
            throw new IOException("Not a WAV file");
        }
        long byteRate = 0;
        while (true) {
            in.readFully(chunk, 0, 8);
            String id = new String(chunk, 0, 4, "US-ASCII");
            long size = littleEndian(chunk, 4);
            if ("data".equals(id)) {
                if (byteRate == 0) {
                    throw new IOException("WAV data before its format");
                }
                return (int) (size * 1000 / byteRate);
            }
            byte[] body = new byte[(int) (size + (size & 1))];
            in.readFully(body);
            if ("fmt ".equals(id)) {
                byteRate = littleEndian(body, 8);
            }
        }
    }

    private static long littleEndian(byte[] b, int offset) {
        return (b[offset] & 0xffL) | (b[offset + 1] & 0xffL) << 8 | (b[offset + 2] & 0xffL) << 16
                | (b[offset + 3] & 0xffL) << 24;
    }
}
