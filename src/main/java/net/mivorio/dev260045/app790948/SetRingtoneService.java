package net.mivorio.dev260045.app790948;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. Started with the extras
 * AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's asset folder) and RINGTONE_TYPE (a
 * RingtoneManager type). It copies the track (a packaged asset, or a local file) to the shared
 * Ringtones, Notifications or Alarms folder, adds it to the media store and makes it the default
 * for the type. It then broadcasts RINGTONE_SET, or ERROR when that failed: for a live stream,
 * and for a file on a server, of which it has no copy.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "net.mivorio.dev260045.app790948.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, a failed copy or any IOException or RuntimeException ends in ERROR. Each
        // intent sends exactly one broadcast.
        boolean set;
        try {
            set = intent != null && setRingtone((AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
                    intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
        } catch (IOException | RuntimeException e) {
            set = false;
        }
        Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
        // With this category set, only receivers whose filter includes CATEGORY_DEFAULT match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        if (item == null || item.type.isLiveStream()) {
            return false;
        }
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        } else if (new File(item.uri).isFile()) {
            in = new FileInputStream(item.uri);
        } else {
            return false;
        }
        // Any type other than notification or alarm, including the default 0, goes to Ringtones.
        String folderName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is guessed from the extension of the name and may be null for an unknown
        // one.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store makes the file in the shared folder and hands out its stream.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
        } else {
            File folderFile = Environment.getExternalStoragePublicDirectory(folderName);
            // The result is ignored. If the folder cannot be made, opening the file below throws
            // and the intent ends in ERROR.
            folderFile.mkdirs();
            file = new File(folderFile, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Without a row there is nothing to write to, so the stream is closed here. After this
        // point the try block closes it.
        if (uri == null) {
            in.close();
            return false;
        }
        try (InputStream from = in;
             OutputStream to = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB blocks until read returns -1.
            for (int n; (n = from.read(buffer)) != -1; ) {
                to.write(buffer, 0, n);
            }
        }
        // Reached only when the copy finished. A failed copy throws before the default is changed.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
