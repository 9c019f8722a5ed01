/*
 * Checks Sender under plain JUnit against the running servers: send posts a file's bytes and
 * returns the answer unchanged. A bad path, a missing file and a failed connection must each give
 * an answer that Recognizer's failure test rejects.
 */
package ru.vellanix.secondscreenlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import sts.molodezhka.App;

public class SenderTest {

    /** Recognizer's test for a failed answer. */
    private static boolean failed(String json) {
        // Null, empty, or any text containing "error" counts as failed.
        return json == null || json.equals("") || json.contains("error");
    }

    /** J22: the fingerprint is posted and the answer comes back as is; every failure reads as one. */
    @Test
    public void failuresComeBackAsErrors() throws Exception {
        App.servers();
        File fp = File.createTempFile("rec", ".fp");
        Files.write(fp.toPath(), "fingerprint-bytes".getBytes("UTF-8"));
        String url = "http://videomore.ru/api/start_widget.json?project_id=1";
        // The expected value is a plain GET of the same URL, so send must return the body without
        // change.
        assertEquals(App.get(url), Sender.send(fp.getPath(), url));
        assertTrue(App.received().contains("POST videomore.ru/api/start_widget.json?project_id=1 fingerprint-bytes"));

        assertTrue(failed(Sender.send(fp.getPath(), "http://videomore.ru/no/such/recognition.json")));
        // A file that does not exist must also read as a failure.
        assertTrue(failed(Sender.send(fp.getPath() + ".missing", url)));
        assertTrue(failed(Sender.sendRequest("http://localhost:9/now.json")));
    }
}
