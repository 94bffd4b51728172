package polis.app.callrecorder.pro.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The app's settings, read fresh from its default SharedPreferences on each call. */
public class AppSettings {
    private static AppSettings instance;
    private Context context;

    public static synchronized AppSettings getInstance() {
        if (instance == null) instance = new AppSettings();
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setRunning(boolean running) {
        preferences().edit().putBoolean("running", running).apply();
    }

    public boolean isEnabled() {
        return preferences().getBoolean("enabled", true);
    }

    public boolean isLogEnabled() {
        return preferences().getBoolean("log_enabled", true);
    }

    public boolean isShowPhotoNotification() {
        return preferences().getBoolean("photo_notification", true);
    }

    public boolean isKeepRecordEnabled() {
        return preferences().getBoolean("keep_record", false);
    }

    public String getFileExtension() {
        return preferences().getString("file_extension", "3gp");
    }

    public String getAudioSourceName() {
        return preferences().getString("audio_source", "voice_call");
    }

    public String getFilePrefix() {
        return preferences().getString("file_prefix", "record_");
    }

    public boolean isDropboxWifiOnly() {
        return preferences().getBoolean("dropbox_wifi_only", true);
    }

    public boolean isDriveUploadEnabled() {
        return preferences().getBoolean("drive_upload", false);
    }

    public boolean isDriveWifiOnly() {
        return preferences().getBoolean("drive_wifi_only", true);
    }
}
