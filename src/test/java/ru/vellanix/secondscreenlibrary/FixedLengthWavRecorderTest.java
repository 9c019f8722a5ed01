/*
 * Runs FixedLengthWavRecorder against Robolectric's shadowed AudioRecord. One run uses the default
 * source and checks the WAV's length and header fields; the other uses a source whose every read
 * fails and checks that record returns the error code.
 */
package ru.vellanix.secondscreenlibrary;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.media.AudioRecord;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The plain Application keeps the app's own Application class from starting in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FixedLengthWavRecorderTest {

    /** The recognition loop sends a WAV of exactly record_time ms: 8000 Hz, mono, 16 bit. */
    @Test
    public void recordsWavOfTheAskedLength() throws Exception {
        File wav = File.createTempFile("rec", ".wav");
        assertEquals(FixedLengthWavRecorder.OK, new FixedLengthWavRecorder().record(wav.getPath(), 500));

        // 500 ms at 8000 samples a second is 4000 samples of 2 bytes each, so 8000 data bytes
        // follow a 44-byte header.
        int dataBytes = 500 * 8000 / 1000 * 2;
        assertEquals(44 + dataBytes, wav.length());
        RandomAccessFile f = new RandomAccessFile(wav, "r");
        f.seek(4);
        // WAV fields are little-endian while RandomAccessFile reads big-endian, so each int is
        // byte-reversed; offset 4 holds the file length less 8, here 8036.
        assertEquals(36 + dataBytes, Integer.reverseBytes(f.readInt()));
        f.seek(24);
        // Offset 24 holds the sample rate and offset 40 the data size.
        assertEquals(8000, Integer.reverseBytes(f.readInt()));
        f.seek(40);
        assertEquals(dataBytes, Integer.reverseBytes(f.readInt()));
        f.close();
    }

    /** A microphone whose reads fail (the recorder died): the recording ends as an error instead of waiting on. */
    @Test
    public void failedReadEndsAsError() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        String path = File.createTempFile("rec", ".wav").getPath();
        String[] res = new String[1];
        // Recording runs on its own thread so a recorder that never returns cannot hang the test;
        // if it has not returned after 5 s, res[0] is still null and the assertion fails.
        Thread t = new Thread(() -> res[0] = new FixedLengthWavRecorder().record(path, 500));
        t.start();
        t.join(5000);
        // The source is cleared so later tests read from the default source again.
        ShadowAudioRecord.clearSource();
        assertEquals(FixedLengthWavRecorder.AUDIO_RECORDER_ERROR, res[0]);
    }
}
