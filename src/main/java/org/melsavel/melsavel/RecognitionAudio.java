/*
 * Reads a local track for upload to the recognition server. The length is measured from the file
 * itself, not taken from the library: media3's extractors sniff the container (MP3, WAV, FLAC, Ogg,
 * MP4, AAC) and read it until its seek map tells the duration. A track over six minutes throws
 * TooLong, and a file that no extractor reads, or whose length stays unknown, throws IOException.
 */
package org.melsavel.melsavel;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.DiscardingTrackOutput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

final class RecognitionAudio {
    static final long MAX_DURATION_US = 6 * 60 * 1_000_000L;
    /** The speech service takes files up to 25 MiB. */
    private static final int MAX_BYTES = 25 * 1024 * 1024;

    /** The track is longer than six minutes. */
    static final class TooLong extends IOException {
        TooLong(long durationUs) {
            super("Track lasts " + durationUs / 1_000_000L + " s");
        }
    }

    private RecognitionAudio() { }

    /** The file's bytes, once its measured length is known to be at most six minutes. */
    static byte[] read(File source) throws IOException {
        long duration = durationUs(source);
        if (duration == C.TIME_UNSET) throw new IOException("Unknown audio length");
        if (duration > MAX_DURATION_US) throw new TooLong(duration);
        try (InputStream input = new FileInputStream(source)) {
            return Artwork.readLimited(input, MAX_BYTES);
        }
    }

    static long durationUs(File source) throws IOException {
        Uri uri = Uri.fromFile(source);
        for (Extractor extractor : new DefaultExtractorsFactory()
                .setConstantBitrateSeekingEnabled(true).createExtractors()) {
            FileDataSource data = new FileDataSource();
            try {
                ExtractorInput input = open(data, uri, 0);
                boolean sniffed;
                try {
                    sniffed = extractor.sniff(input);
                } catch (IOException notThisFormat) {
                    sniffed = false;
                }
                if (!sniffed) continue;
                SeekMap[] seekMap = new SeekMap[1];
                extractor.init(new ExtractorOutput() {
                    @Override
                    public TrackOutput track(int id, int type) { return new DiscardingTrackOutput(); }

                    @Override
                    public void endTracks() { }

                    @Override
                    public void seekMap(SeekMap map) { seekMap[0] = map; }
                });
                input = open(data, uri, 0);
                PositionHolder seek = new PositionHolder();
                // Reading stops as soon as the seek map knows the length, which for most files
                // is after the header; a seek (Ogg looks at its last page) reopens the file there.
                while (seekMap[0] == null || seekMap[0].getDurationUs() == C.TIME_UNSET) {
                    int result = extractor.read(input, seek);
                    if (result == Extractor.RESULT_END_OF_INPUT) break;
                    if (result == Extractor.RESULT_SEEK) input = open(data, uri, seek.position);
                }
                return seekMap[0] == null ? C.TIME_UNSET : seekMap[0].getDurationUs();
            } finally {
                extractor.release();
                data.close();
            }
        }
        throw new IOException("Unsupported audio file");
    }

    private static ExtractorInput open(FileDataSource data, Uri uri, long position) throws IOException {
        data.close();
        long rest = data.open(new DataSpec.Builder().setUri(uri).setPosition(position).build());
        return new DefaultExtractorInput(data, position, rest == C.LENGTH_UNSET ? C.LENGTH_UNSET : position + rest);
    }
}
