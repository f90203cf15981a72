package com.mivorio.dev804224.app927803;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the ringtone, notification or alarm sound: copies it (an asset, a file or a remote
 * file) into the public folder of that kind, adds it to the media store and sets it as the default.
 * Replies with RINGTONE_SET, or ERROR for a live stream or any failure.
 */
public class SetRingtoneService extends IntentService {

    private static final String P = "com.mivorio.dev804224.app927803.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String action = P + "ERROR";
        try {
            if (item != null && !item.type.isLive()) {
                setSound(item, intent.getStringExtra(P + "AUDIO_FOLDER"),
                        intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
                action = P + "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // reported as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String kind = type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File directory = Environment.getExternalStoragePublicDirectory(kind);
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());

        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 29) {
            // Scoped storage: the media store makes the file in the public folder, which is then filled.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            copy(open(item, folder), getContentResolver().openOutputStream(uri));
        } else {
            directory.mkdirs();
            copy(open(item, folder), new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, path);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // A row left by an earlier copy of the same file is replaced.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            uri = getContentResolver().insert(table, values);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** The track's bytes: an asset (under folder), a remote file or a local file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        return item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; )
                output.write(buffer, 0, n);
        }
    }
}
