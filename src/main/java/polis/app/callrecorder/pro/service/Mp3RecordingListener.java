package polis.app.callrecorder.pro.service;

/** Told of an MP3 recording error, marks the app not running, as the service does for its own. */
public class Mp3RecordingListener {
    private final CallRecorderService service;

    public Mp3RecordingListener(CallRecorderService service) {
        this.service = service;
    }

    public void onError(Exception e) {
        service.settings.setRunning(false);
    }
}
