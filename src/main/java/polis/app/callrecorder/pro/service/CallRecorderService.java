package polis.app.callrecorder.pro.service;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.common.AppSettings;
import polis.app.callrecorder.pro.common.CallLogEntry;
import polis.app.callrecorder.pro.common.CallLogWriter;
import polis.app.callrecorder.pro.common.ContactPhotoLoader;
import polis.app.callrecorder.pro.common.NotificationIconHolder;
import polis.app.callrecorder.pro.cloud.drive.DriveUploader;
import polis.app.callrecorder.pro.cloud.dropbox.DropboxUploader;
import polis.app.callrecorder.pro.passcode.PasscodeActivity;

/**
 * Runs the recording for one call: onStartCommand builds the file name, then sets up and starts a
 * recorder, and onDestroy stops it, logs the call, and either asks whether to keep the record or
 * hands the file to uploaders.
 */
public class CallRecorderService extends Service {
    private String outputPath;
    private AudioRecorder recorder = null;
    private Mp3Recorder mp3Recorder = null;

    private int getNotificationIcon() {
        // Lollipop and later get the silhouette icon; earlier versions get the launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_silhouette : R.drawable.ic_launcher;
    }

    private void showNotification(Bitmap bitmap) {
        NotificationIconHolder notificationIconHolder = new NotificationIconHolder(bitmap);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setLargeIcon(notificationIconHolder.getIcon())
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.new_call))
                        .setAutoCancel(true);


        Intent resultIntent = new Intent(this, PasscodeActivity.class);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A fixed id makes each new notification replace the previous one.
        notificationManager.notify(777, builder.build());
    }

    String callState = "NotSet";
    String phoneNumber = "";
    Long startTime = 0l;

    @Override
    public IBinder onBind(Intent arg) {
        return null;
    }

    @Override
    public void onCreate() {
        this.settings = AppSettings.getInstance();
        this.settings.init(getApplicationContext());
        this.settings.setRunning(true);
    }

    @Override
    public void onDestroy() {
        if (this.settings.isEnabled() && hasRequiredPermissions()) {
            try {
                // stop() before release(): after a stop, release() only frees the recorder and
                // keeps the file.
                if (mp3Recorder != null) {
                    mp3Recorder.stop();
                }

                if (recorder != null) {
                    recorder.stop();
                    recorder.release();
                }

                if (this.settings.isLogEnabled()) {
                    CallLogWriter appCallLog = new CallLogWriter(this);
                    // startTime is set in onStartCommand and stays 0 if no start command ran.
                    appCallLog.write(new CallLogEntry("", phoneNumber, callState, startTime, 0, outputPath, 0));
                    appCallLog.close();

                    if (this.settings.isShowPhotoNotification()) {
                        ContactPhotoLoader contactPhotoLoader = new ContactPhotoLoader(this);
                        showNotification(contactPhotoLoader.loadPhoto(phoneNumber));
                    }
                }

                // With both keep-record and logging on, the dialog is shown instead of uploading.
                // Uploads happen only in the else branch.
                if (this.settings.isKeepRecordEnabled() && this.settings.isLogEnabled()) {
                    Intent dialogIntent = new Intent(getApplicationContext(), KeepRecord.class);
                    // NEW_TASK is required to start an activity from a Service context.
                    dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(dialogIntent);
                } else {
                    boolean networkConnected = isWifiConnected();
                    if (networkConnected && this.settings.isDropboxWifiOnly() && dropboxUploader.canUpload() || !this.settings.isDropboxWifiOnly() && dropboxUploader.canUpload()) {
                        dropboxUploader.upload(outputPath);
                    }
                    if (networkConnected && this.settings.isDriveWifiOnly() && this.settings.isDriveUploadEnabled() || !this.settings.isDriveWifiOnly() && this.settings.isDriveUploadEnabled()) {
                        File fileToUpload = new File(outputPath);
                        driveUploader = new DriveUploader(this.getApplicationContext(), fileToUpload);
                    }
                }
            } catch (Exception e) {
                // Any exception here skips the remaining steps (log, notification, uploads) and
                // marks the app as not running.
                this.settings.setRunning(false);
            }
        }
    }

    AppSettings settings;
    DropboxUploader dropboxUploader;
    DriveUploader driveUploader;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();

        if (extras != null) {
            phoneNumber = extras.getString("PhoneNumber");
            callState = extras.getString("CallState");
        }

        if (this.settings.isEnabled() && hasRequiredPermissions()) {
            String fileExt = this.settings.getFileExtension();
            String audioSourceStr = this.settings.getAudioSourceName();

            // Defaults are 3GP and the voice-call source. The source checks below run in order, so
            // a later match overrides an earlier one.
            int outputformat = MediaRecorder.OutputFormat.THREE_GPP;
            int audioSource = MediaRecorder.AudioSource.VOICE_CALL;

            // 3 selects the MP3 recorder
            if (fileExt.contains("mp4")) outputformat = MediaRecorder.OutputFormat.MPEG_4;
            if (fileExt.contains("mp3")) outputformat = 3;

            if (audioSourceStr.contains("mic")) audioSource = MediaRecorder.AudioSource.MIC;
            if (audioSourceStr.contains("uplink"))
                audioSource = MediaRecorder.AudioSource.VOICE_UPLINK;
            if (audioSourceStr.contains("downlink"))
                audioSource = MediaRecorder.AudioSource.VOICE_DOWNLINK;
            if (audioSourceStr.contains("communication"))
                audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

            File sampleDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallRecorder/");

            // A missing number becomes "hidden", which is also what onDestroy logs and looks up a
            // photo for.
            if (phoneNumber == null || phoneNumber.isEmpty()) phoneNumber = "hidden";
            // Drops every non-word character, e.g. "+1 (555) 010-9999" becomes "15550109999".
            String cleanNumber = phoneNumber.replaceAll("[\\W+]", "");

            SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
            Date date = new Date();
            startTime = date.getTime();
            String timestamp = df.format(date);
            outputPath = sampleDir.getAbsolutePath() + "/" + this.settings.getFilePrefix() + timestamp + "_" + cleanNumber + "_" + callState + "." + fileExt;

            if (!sampleDir.isDirectory()) {
                sampleDir.mkdirs();
            }

            try {
                if (outputformat == 3) {
                    if (mp3Recorder != null) mp3Recorder.stop();
                    mp3Recorder = new Mp3Recorder(outputPath, 8000, audioSource, getApplicationContext());
                    mp3Recorder.setListener(new Mp3RecordingListener(this));
                } else {
                    if (recorder != null) recorder.release();
                    recorder = new AudioRecorder(false, audioSource, 44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, outputformat);
                    recorder.setOutputFile(outputPath);
                    recorder.prepare();
                }

                dropboxUploader = new DropboxUploader(getApplicationContext());
            } catch (Exception e) {
                this.settings.setRunning(false);
            }
        }

        // Start is attempted even if setup above threw. Guards only skip a recorder that is still
        // null.
        if (this.settings.isEnabled() && hasRequiredPermissions()) {
            try {
                if (mp3Recorder != null) {
                    mp3Recorder.start();
                }

                if (recorder != null) {
                    recorder.start();
                }
            } catch (Exception e) {
                this.settings.setRunning(false);
            }
        }

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so a fresh file name and recorder are set up from the same extras.
        return START_REDELIVER_INTENT;
    }

    private boolean hasRequiredPermissions() {
        boolean granted = true;
        // Only the storage check (KitKat and up) or the accounts check decides the result
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ContextCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS);
        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
        boolean hasAccountsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                granted = false;
        } else {
            granted = hasAccountsPermission;
        }
        return granted;
    }

    /**
     * True if any network whose type name is "WIFI" (case-insensitive) is connected. Otherwise
     * false.
     */
    private boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = connManager.getAllNetworkInfo();
        boolean networkConnected = false;
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI") && ni.isConnected()) {
                networkConnected = true;
            }
        }

        return networkConnected;
    }
}
