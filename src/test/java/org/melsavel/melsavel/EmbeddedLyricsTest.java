package org.melsavel.melsavel;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules by which lyrics are read from an MP3's ID3 tag. */
public class EmbeddedLyricsTest {
    private static final String GERMAN = "Über das stille Wasser zieht der Nebel in die Nacht hinaus und weiter";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void v24SizesAreSyncsafeUtf16IsReadAndOnlyAnotherLanguageIsATranslation() throws Exception {
        // The first text is UTF-16 whose byte order mark stands only before the empty descriptor.
        byte[] original = GERMAN.getBytes(StandardCharsets.UTF_16LE);
        byte[] first = join(new byte[] {1, 'g', 'e', 'r', -1, -2, 0, 0}, original);
        EmbeddedLyrics.Text text = EmbeddedLyrics.readMp3(tag(0,
                frame(first), uslt("rus", "Туман уходит в ночь"), uslt("deu", "Noch ein Text")));
        assertEquals(new EmbeddedLyrics.Text(GERMAN, Map.of("ru", "Туман уходит в ночь")), text);
    }

    @Test
    public void anUnsynchronisedTagOrABadFrameSizeGivesNothing() throws Exception {
        byte[] text = uslt("rus", "Туман уходит в ночь");
        assertEquals("", EmbeddedLyrics.readMp3(tag(0x80, text)).original());
        byte[] bad = {'U', 'S', 'L', 'T', 0, 0, (byte) 0x80, 0, 0, 0};
        assertEquals("", EmbeddedLyrics.readMp3(tag(0, text, bad)).original());
    }

    private static byte[] uslt(String language, String text) throws Exception {
        return frame(join(new byte[] {3}, (language + "\0" + text).getBytes(StandardCharsets.UTF_8)));
    }

    /** A USLT frame, its size syncsafe as v2.4 writes it. */
    private static byte[] frame(byte[] payload) throws Exception {
        int size = payload.length;
        return join(new byte[] {'U', 'S', 'L', 'T', (byte) (size >> 21 & 127), (byte) (size >> 14 & 127),
                (byte) (size >> 7 & 127), (byte) (size & 127), 0, 0}, payload);
    }

    /** An MP3 that holds only a v2.4 tag with the flags and frames given, and its padding. */
    private File tag(int flags, byte[]... frames) throws Exception {
        byte[] body = join(join(frames), new byte[16]);
        int size = body.length;
        File file = folder.newFile();
        Files.write(file.toPath(), join(new byte[] {'I', 'D', '3', 4, 0, (byte) flags, (byte) (size >> 21 & 127),
                (byte) (size >> 14 & 127), (byte) (size >> 7 & 127), (byte) (size & 127)}, body));
        return file;
    }

    private static byte[] join(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }
}
