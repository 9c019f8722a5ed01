/*
 * Tests the second-screen recognition library under Robolectric, against the servers App.servers
 * starts, whose received requests App.received reports. The first test seeds cache files and
 * preferences so that Telezam.init and Configuration.checkAndUpdate replace a kept episode's
 * files. The second swaps Configuration.local_data for one episode and feeds Recognizer.recognize
 * a WAV built from that episode's levels. The third records with FixedLengthWavRecorder and checks
 * the request stableRecognize posts. Static state the tests change (local_data, is_wav) is put
 * back in finally blocks, so later tests see the configuration checkAndUpdate loaded.
 */
package ru.vellanix.secondscreenlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import sts.molodezhka.App;

/** J22's recognition library: the config's episode files, a local hit, the stable recognition. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class RecognizerTest {

    /**
     * Read relative to the working directory: the first test expects episode 1012's download to
     * equal these bytes, and the second takes its levels from this file's lines.
     */
    private static final Path SIGN = Paths.get("stubs/data/secondscreen/1012.sign");

    @Before
    public void servers() throws Exception {
        // Starts the servers once per JVM and records how many requests they already hold, so
        // App.received returns only this test's requests.
        App.servers();
    }

    /** A new file_time for a kept episode whose new files are shorter: the kept files become the new ones. */
    @Test
    public void changedEpisodeReplacesItsFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] served = Files.readAllBytes(SIGN);
        // Joining the text to itself makes the kept files twice as long as the downloaded ones, so
        // the assertions can tell which contents are on disk.
        byte[] longer = (new String(served, "US-ASCII") + new String(served, "US-ASCII")).getBytes("US-ASCII");
        File fp = new File(app.getCacheDir(), "1012.fp");
        File sign = new File(app.getCacheDir(), "1012.sign");
        Files.write(fp.toPath(), longer);
        Files.write(sign.toPath(), longer);
        // Marks 1012 as a kept episode with a stored value of 0, so the config's file_time for it
        // differs and the episode counts as changed.
        app.getSharedPreferences("TelezamSettings", Context.MODE_PRIVATE).edit()
                .putString("telezamConfigEpisodes", "1012").putLong("1012", 0).commit();
        Telezam.init(app, "pid", "secret");
        assertEquals(Configuration.NO_ERRORS, Configuration.checkAndUpdate());
        Configuration.Episode episode = Configuration.local_data.get("1012");
        // App.until runs the main looper for up to 30 s; a task of null means the episode's
        // download has finished.
        App.until("the episode's download", () -> episode.task == null);
        assertArrayEquals(served, Files.readAllBytes(fp.toPath()));
        assertArrayEquals(served, Files.readAllBytes(sign.toPath()));
    }

    /** A local hit on an episode whose id is not a number: the answer reads as JSON, with that id. */
    @Test
    public void localHitAnswersItsEpisodeId() throws Exception {
        Telezam.init(RuntimeEnvironment.getApplication(), "pid", "secret");
        assertEquals(Configuration.NO_ERRORS, Configuration.checkAndUpdate());
        File sign = File.createTempFile("s1e12", ".sign");
        Files.copy(SIGN, sign.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Configuration.Episode episode = new Configuration.Episode();
        // The same file serves as both fingerprint and signature of the episode.
        episode.fingerprint = episode.signature = sign.getPath();
        // Episode s1e12 (1012's fingerprints), heard 2 s from its 3rd second: 0.1 s blocks at its levels.
        int[] levels = Files.readAllLines(SIGN).stream().skip(30).limit(20).mapToInt(Integer::parseInt).toArray();
        // 16-bit mono at 8000 Hz: each level gives 800 samples, or 1600 bytes, which is 0.1 s; 20
        // levels make 32000 data bytes (2 s) after the 44-byte header.
        ByteBuffer wav = ByteBuffer.allocate(44 + levels.length * 1600).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file size less 8 (36 + data). The fmt chunk is 16 bytes: PCM format
        // 1, one channel, 8000 Hz, 16000 bytes/s (8000 × 2), block align 2, 16 bits.
        wav.put("RIFF".getBytes()).putInt(36 + levels.length * 1600).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(levels.length * 1600);
        // Alternating +level and −level gives a square wave whose amplitude is the level.
        for (int level : levels) for (int i = 0; i < 800; i++) wav.putShort((short) (i % 2 == 0 ? level : -level));
        File rec = File.createTempFile("rec", ".wav");
        Files.write(rec.toPath(), wav.array());
        Map<String, Configuration.Episode> kept;
        // Holding the map's lock makes the swap atomic; the copy keeps the configured episodes,
        // and the recognizer sees only s1e12.
        synchronized (Configuration.local_data) {
            kept = new LinkedHashMap<>(Configuration.local_data);
            Configuration.local_data.clear();
            Configuration.local_data.put("s1e12", episode);
        }
        try {
            // Read as JSON is written (Android's reader would also take an unquoted word).
            JsonReader answer = new JsonReader(new StringReader(Recognizer.recognize(rec.getPath(), null)));
            answer.beginObject();
            assertEquals("fileId", answer.nextName());
            assertEquals("s1e12", answer.nextString());
            assertEquals("offset", answer.nextName());
            // The 30 skipped lines are 30 blocks of 0.1 s, so the match is expected at second 3.
            assertEquals(3, answer.nextInt());
        } finally {
            // local_data is static: without this restore, later tests would find only the
            // configured episodes missing.
            synchronized (Configuration.local_data) {
                Configuration.local_data.remove("s1e12");
                Configuration.local_data.putAll(kept);
            }
        }
    }

    /** The stable recognition, the config asking for WAV uploads: the fingerprint it posts is announced as one. */
    @Test
    public void stableRecognitionPostsFingerprints() throws Exception {
        Telezam.init(RuntimeEnvironment.getApplication(), "pid", "secret");
        assertEquals(Configuration.NO_ERRORS, Configuration.checkAndUpdate());
        File rec = File.createTempFile("rec", ".wav");
        assertEquals(FixedLengthWavRecorder.OK, new FixedLengthWavRecorder().record(rec.getPath(), 1000));
        // is_wav is static configuration, saved here to be restored in the finally block.
        int isWav = Configuration.is_wav;
        Configuration.is_wav = 1;
        try {
            String answer = Recognizer.stableRecognize(rec.getPath(), null);
            assertTrue(answer, answer.contains("\"fileId\""));
            // Even with is_wav set to 1, the posted request must carry fp_type=0 and is_wav=0,
            // marking the body as a fingerprint.
            assertTrue(App.received().contains("api.tvservice.example/recognition.json?fp_type=0&is_wav=0&"));
        } finally {
            Configuration.is_wav = isWav;
        }
    }
}
