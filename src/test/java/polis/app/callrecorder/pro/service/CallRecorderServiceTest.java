package polis.app.callrecorder.pro.service;

import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.*;
import android.os.*;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.*;

import polis.app.callrecorder.pro.common.*;
import polis.app.callrecorder.pro.passcode.PasscodeActivity;
import stubs.CloudStandIn;

/** Calls, from the receiver's broadcasts to the log, notification, keep-or-delete and uploads. */
@RunWith(RobolectricTestRunner.class)
public class CallRecorderServiceTest {
    private static final byte[] RECORDING = "recorded call".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    private final File folder = new File(Environment.getExternalStorageDirectory(), "CallRecorder");
    private File dropboxFolder;
    private File driveFolder;
    private CloudStandIn dropbox;
    private CloudStandIn drive;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        dropboxFolder = Files.createTempDirectory("dropbox").toFile();
        driveFolder = Files.createTempDirectory("drive").toFile();
        dropbox = new CloudStandIn(0, dropboxFolder);
        drive = new CloudStandIn(0, driveFolder);
        preferences.edit().putString("dropbox_token", "token").putString("drive_token", "token").putBoolean("drive_upload", true)
                .putString("dropbox_url", dropbox.url()).putString("drive_url", drive.url())
                .putBoolean("dropbox_wifi_only", false).putBoolean("drive_wifi_only", false).commit();
        wifi(false);
    }

    @After
    public void tearDown() {
        dropbox.stop();
        drive.stop();
    }

    /** Names the network types, as a device does, and sets Wi-Fi's connection. */
    private void wifi(boolean connected) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        shadowOf(connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(connected);
    }

    private Intent broadcast(String action, String state, String number) {
        app.sendBroadcast(new Intent(action).putExtra(EXTRA_STATE, state)
                .putExtra(EXTRA_INCOMING_NUMBER, number).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** A whole call; MediaRecorder writes no file here, so the test writes the recording. */
    private String call(String number) throws Exception {
        CallRecorderService service = Robolectric.buildService(CallRecorderService.class,
                new Intent().putExtra("PhoneNumber", number).putExtra("CallState", "incoming")).create().startCommand(0, 1).get();
        String path = getField(service, "outputPath");
        Files.write(new File(path).toPath(), RECORDING);
        service.onDestroy();
        return new File(path).getName();
    }

    private void assertUploaded(String name) throws Exception {
        for (File cloud : new File[]{dropboxFolder, driveFolder}) {
            File uploaded = new File(cloud, name);
            for (int i = 0; i < 100 && uploaded.length() != RECORDING.length; i++) Thread.sleep(100);
            assertArrayEquals(RECORDING, Files.readAllBytes(uploaded.toPath()));
        }
    }

    @Test
    public void incomingCallIsRecordedAsMp3() throws Exception {
        preferences.edit().putString("file_extension", "mp3").commit();
        broadcast(ACTION_PHONE_STATE_CHANGED, EXTRA_STATE_RINGING, "+1 (555) 010-9999");
        Intent started = broadcast(ACTION_PHONE_STATE_CHANGED, EXTRA_STATE_OFFHOOK, null);
        assertEquals("+1 (555) 010-9999 incoming", started.getStringExtra("PhoneNumber") + " " + started.getStringExtra("CallState"));

        ServiceController<CallRecorderService> service = Robolectric.buildService(CallRecorderService.class, started).create().startCommand(0, 1);
        Thread.sleep(200);
        broadcast(ACTION_PHONE_STATE_CHANGED, EXTRA_STATE_IDLE, null);
        assertEquals(CallRecorderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();

        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("record_\\d{4}(_\\d\\d){4}_15550109999_incoming\\.mp3"));
        byte[] mp3 = Files.readAllBytes(files[0].toPath());
        assertTrue(mp3[0] == (byte) 0xFF && (mp3[1] & 0xE0) == 0xE0); // an MPEG frame's sync

        // A second start command in the call records on under the new name.
        service = Robolectric.buildService(CallRecorderService.class, started).create().startCommand(0, 1);
        service.withIntent(new Intent(started).putExtra("CallState", "outgoing")).startCommand(0, 2).destroy();
        assertTrue(new File(new CallLogWriter(app).readLast().getPath()).exists());
    }

    @Test
    public void mp3RecordingErrorMarksTheAppNotRunning() throws Exception {
        preferences.edit().putString("file_extension", "mp3").commit();
        Files.write(folder.toPath(), RECORDING); // a file where the recordings folder belongs
        Robolectric.buildService(CallRecorderService.class, new Intent()).create().startCommand(0, 1).destroy();
        assertFalse(preferences.getBoolean("running", true));
    }

    @Test
    public void outgoingCallFromMicIsRecordedThroughMediaRecorderOnlyWithStoragePermission() {
        preferences.edit().putString("audio_source", "mic").commit();
        broadcast(Intent.ACTION_NEW_OUTGOING_CALL, null, "555");
        Intent started = broadcast(ACTION_PHONE_STATE_CHANGED, EXTRA_STATE_OFFHOOK, null);
        assertEquals("outgoing", started.getStringExtra("CallState"));

        CallRecorderService service = Robolectric.buildService(CallRecorderService.class, started).create().startCommand(0, 1).get();
        MediaRecorder mediaRecorder = getField(getField(service, "recorder"), "mediaRecorder");
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(mediaRecorder).getAudioSource());
        assertTrue(shadowOf(mediaRecorder).getOutputPath().matches(folder + "/record_[\\d_]+_555_outgoing\\.3gp"));
        service.onStartCommand(started, 0, 2);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mediaRecorder).getState());

        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        service = Robolectric.buildService(CallRecorderService.class, started).create().startCommand(0, 1).get();
        assertNull(getField(service, "recorder"));
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(777);
    }

    @Test
    public void callIsLoggedNotifiedAndUploaded() throws Exception {
        String name = call("555");
        CallLogEntry entry = new CallLogWriter(app).readLast();
        assertEquals("555 incoming " + name, entry.getPhoneNumber() + " " + entry.getCallState() + " " + new File(entry.getPath()).getName());
        assertTrue(System.currentTimeMillis() - entry.getStartTime() < 60000);
        Bundle extras = notification().extras;
        assertEquals("Call Recorder: New call recorded", extras.getString(Notification.EXTRA_TITLE) + ": " + extras.getString(Notification.EXTRA_TEXT));
        assertNull(notification().getLargeIcon());
        assertEquals(PasscodeActivity.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
        assertUploaded(name);

        // The Contacts provider: contact 1 has number 555 and a photo.
        RoboCursor contact = new RoboCursor();
        contact.setResults(new Object[][]{{1L}});
        shadowOf(app.getContentResolver()).setCursor(Uri.parse("content://com.android.contacts/phone_lookup/555"), contact);
        RoboCursor photo = new RoboCursor();
        photo.setResults(new Object[][]{{Files.readAllBytes(new File("src/main/res/drawable/ic_launcher.png").toPath())}});
        shadowOf(app.getContentResolver()).setCursor(Uri.parse("content://com.android.contacts/contacts/1/photo"), photo);
        call("555");
        assertNotNull(notification().getLargeIcon());
    }

    @Test
    public void wifiOnlyUploadsWaitForWifi() throws Exception {
        preferences.edit().putBoolean("dropbox_wifi_only", true).putBoolean("drive_wifi_only", true).commit();
        String withoutWifi = call("111");
        wifi(true);
        assertUploaded(call("222"));
        assertFalse(new File(dropboxFolder, withoutWifi).exists() || new File(driveFolder, withoutWifi).exists());
    }

    private void answer(Intent dialog, int button) {
        Robolectric.buildActivity(KeepRecord.class, dialog).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keepRecordAsksInsteadOfUploadingAndDeleteRemovesFileAndRow() throws Exception {
        preferences.edit().putBoolean("keep_record", true).commit();
        File file = new File(folder, call("555"));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(KeepRecord.class.getName(), dialog.getComponent().getClassName());

        answer(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(file.exists());
        assertNotNull(new CallLogWriter(app).readLast());
        answer(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(file.exists());
        assertNull(new CallLogWriter(app).readLast());
        Thread.sleep(500);
        assertEquals(0, dropboxFolder.list().length + driveFolder.list().length);
    }
}
