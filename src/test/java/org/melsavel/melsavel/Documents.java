package org.melsavel.melsavel;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test harness, the host's part: the system file picker. It answers the app's ACTION_OPEN_DOCUMENT
 * with content Uris of files that the test made: this documents provider gives their names, and
 * the content resolver their bytes, as Android's picker and documents provider do.
 */
public class Documents extends ContentProvider {
    private static final String AUTHORITY = "org.melsavel.melsavel.test.documents";

    /**
     * Answers the picker that the app started last with the files (one through getData, several
     * through ClipData, as Android sends them) and lets the app run.
     */
    static void choose(Activity activity, File... files) throws Exception {
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (!Intent.ACTION_OPEN_DOCUMENT.equals(started.intent.getAction()))
            throw new AssertionError("The app started " + started.intent);
        Intent result = new Intent();
        if (files.length == 1) result.setData(uri(files[0]));
        else {
            result.setClipData(ClipData.newRawUri("", uri(files[0])));
            for (int i = 1; i < files.length; i++) result.getClipData().addItem(new ClipData.Item(uri(files[i])));
        }
        shadow.receiveResult(started.intent, Activity.RESULT_OK, result);
        App.settle(activity);
    }

    private static Uri uri(File file) throws FileNotFoundException {
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(uri, new FileInputStream(file));
        return uri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        File file = new File(uri.getPath());
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return 0;
    }
}
