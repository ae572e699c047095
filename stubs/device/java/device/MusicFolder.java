// Stand-in for the device's MediaStore audio provider and media decoder, which the Robolectric host lacks.
// It serves the audio files of one folder, read anew at each query, as Android's media scanner lists them,
// and tells Robolectric's MediaPlayer each file's duration, read from the file itself.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class MusicFolder extends ContentProvider {
    private static final String[] COLUMNS = {
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE
    };
    private static File sFolder;

    /** Serves the folder's files as the device's music from now on. */
    public static void install(File folder) {
        sFolder = folder;
        Robolectric.setupContentProvider(MusicFolder.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            for (Map.Entry<File, Integer> audio : audioFiles().entrySet()) {
                if (DataSource.toDataSource(audio.getKey().getAbsolutePath()).equals(dataSource)) {
                    return new ShadowMediaPlayer.MediaInfo(audio.getValue(), 0);
                }
            }
            return null;
        });
    }

    /** The folder's audio files by name, each with its duration. */
    private static Map<File, Integer> audioFiles() {
        File[] files = sFolder.listFiles();
        Map<File, Integer> result = new LinkedHashMap<>();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                int duration = f.isFile() ? duration(f) : -1;
                if (duration >= 0) {
                    result.put(f, duration);
                }
            }
        }
        return result;
    }

    /** The file's duration in milliseconds, or -1 where it is no audio that can be read. */
    private static int duration(File f) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(f);
            return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        long minDuration = 0;
        if (selection != null) {
            // Only a lower bound on duration is understood here, and any other selection throws,
            // while the platform's MediaStore provider accepts any SQL selection over its columns.
            if (!selection.replace(" ", "").equalsIgnoreCase(MediaStore.Audio.Media.DURATION + ">=?")) {
                throw new IllegalArgumentException("unsupported selection: " + selection);
            }
            minDuration = Long.parseLong(selectionArgs[0]);
        }
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        // The uri is ignored, so every query on this authority lists the folder's audio, unlike
        // MediaStore, which answers by content URI.
        for (Map.Entry<File, Integer> audio : audioFiles().entrySet()) {
            File f = audio.getKey();
            int duration = audio.getValue();
            if (duration < minDuration) {
                continue;
            }
            String name = f.getName();
            // The title is the file name without its extension and the artist is always
            // MediaStore.UNKNOWN_STRING, whereas the platform's media scanner reads both from the
            // file's tags where it finds them.
            List<Object> all = Arrays.<Object>asList(f.getAbsolutePath(),
                    name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name,
                    MediaStore.UNKNOWN_STRING, f.lastModified() / 1000, duration, f.length());
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = all.get(Arrays.asList(COLUMNS).indexOf(columns[i]));
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
