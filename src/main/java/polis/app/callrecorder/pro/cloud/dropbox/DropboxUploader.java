package polis.app.callrecorder.pro.cloud.dropbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

import polis.app.callrecorder.pro.cloud.HttpUpload;

public class DropboxUploader {
    private final SharedPreferences preferences;

    public DropboxUploader(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean canUpload() {
        return preferences.getString("dropbox_token", null) != null;
    }

    public void upload(String path) {
        File file = new File(path);
        HttpUpload.post(preferences.getString("dropbox_url", "https://content.dropboxapi.com") + "/2/files/upload",
                preferences.getString("dropbox_token", null), file, new byte[0], new byte[0],
                "Content-Type", "application/octet-stream",
                "Dropbox-API-Arg", "{\"path\":\"/" + file.getName() + "\",\"mode\":\"add\"}");
    }
}
