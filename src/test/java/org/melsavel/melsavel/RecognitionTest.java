package org.melsavel.melsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Speech recognition through the recognition server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void stubs() throws IOException {
        Stubs.start();
    }

    /** A 16-bit mono WAV of the given length whose samples are all zero. */
    static File silence(File file, int rate, int seconds) throws IOException {
        int bytes = rate * 2 * seconds;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF"); out.writeInt(Integer.reverseBytes(36 + bytes));
            out.writeBytes("WAVEfmt "); out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1)); out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate)); out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2)); out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data"); out.writeInt(Integer.reverseBytes(bytes));
            out.write(new byte[bytes]);
        }
        return file;
    }

    @Test
    public void spokenWordsComeBackAsTranscriptAndAreCached() throws Exception {
        File speech = new File(app.getFilesDir(), "speech.wav");
        Process espeak = new ProcessBuilder("espeak-ng", "-v", "en+klatt2", "-w", speech.getPath(),
                "the quick brown fox jumps over the lazy dog").inheritIO().start();
        assertEquals(0, espeak.waitFor());
        RecognitionClient client = new RecognitionClient(app);
        assertNull(client.cached("7"));
        AtomicInteger uploading = new AtomicInteger();
        Lyrics.Result result = client.recognize("7", speech, "en", uploading::incrementAndGet);
        assertEquals(1, uploading.get());
        assertEquals(Lyrics.Status.FOUND, result.status());
        String words = result.sheet().lines().stream().map(LyricLines.Line::text)
                .collect(Collectors.joining(" "));
        assertTrue(words, words.contains("quick brown fox"));
        assertTrue(result.sheet().synced());
        assertEquals(result.sheet(), new RecognitionClient(app).cached("7").sheet());
    }

    @Test
    public void trackOverSixMinutesIsTooLong() throws Exception {
        File track = silence(new File(app.getFilesDir(), "long.wav"), 4000, 6 * 60 + 5);
        try {
            new RecognitionClient(app).recognize("8", track, "", () -> fail("uploaded"));
            fail("no TooLong");
        } catch (RecognitionAudio.TooLong expected) {
            assertNull(new RecognitionClient(app).cached("8"));
        }
    }

    @Test
    public void silenceGetsNoVoiceUntilTheDeviceQuotaIsSpent() throws Exception {
        File quiet = silence(new File(app.getFilesDir(), "quiet.wav"), 16000, 1);
        RecognitionClient client = new RecognitionClient(app);
        String code;
        int uploads = 0;
        do {
            try {
                client.recognize("9", quiet, "", () -> { });
                fail("silence transcribed");
                return;
            } catch (RecognitionClient.Rejected rejected) {
                code = rejected.code;
            }
            if (code.equals("no_voice")) uploads++;
        } while (code.equals("no_voice") && uploads < 20);
        assertEquals("quota", code);
        assertTrue(uploads > 0);
        assertFalse(new File(app.getFilesDir(), "transcripts/9.lrc").exists());
    }
}
