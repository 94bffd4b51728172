package polis.app.callrecorder.pro.cloud.drive;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

import polis.app.callrecorder.pro.cloud.HttpUpload;

public class DriveUploader {
    private static final String BOUNDARY = "recording";

    public DriveUploader(Context context, File file) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String metadata = "--" + BOUNDARY + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n{\"name\":\""
                + file.getName() + "\"}\r\n--" + BOUNDARY + "\r\nContent-Type: application/octet-stream\r\n\r\n";
        HttpUpload.post(preferences.getString("drive_url", "https://www.googleapis.com") + "/upload/drive/v3/files?uploadType=multipart",
                preferences.getString("drive_token", null), file, metadata.getBytes(), ("\r\n--" + BOUNDARY + "--\r\n").getBytes(),
                "Content-Type", "multipart/related; boundary=" + BOUNDARY);
    }
}
