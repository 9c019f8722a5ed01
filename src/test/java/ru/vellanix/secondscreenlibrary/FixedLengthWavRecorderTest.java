package ru.vellanix.secondscreenlibrary;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FixedLengthWavRecorderTest {

    /** The recognition loop sends a WAV of exactly record_time ms: 8000 Hz, mono, 16 bit. */
    @Test
    public void recordsWavOfTheAskedLength() throws Exception {
        File wav = File.createTempFile("rec", ".wav");
        assertEquals(FixedLengthWavRecorder.OK, new FixedLengthWavRecorder().record(wav.getPath(), 500));

        int dataBytes = 500 * 8000 / 1000 * 2;
        assertEquals(44 + dataBytes, wav.length());
        RandomAccessFile f = new RandomAccessFile(wav, "r");
        f.seek(4);
        assertEquals(36 + dataBytes, Integer.reverseBytes(f.readInt()));
        f.seek(24);
        assertEquals(8000, Integer.reverseBytes(f.readInt()));
        f.seek(40);
        assertEquals(dataBytes, Integer.reverseBytes(f.readInt()));
        f.close();
    }
}
