package polis.app.callrecorder.pro.service;

import android.media.AudioRecord;

import java.io.IOException;

/** Appends one buffer of PCM to the recorder's WAV file on each periodic notification. */
public class PositionListener implements AudioRecord.OnRecordPositionUpdateListener {
    private final AudioRecorder recorder;

    public PositionListener(AudioRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onPeriodicNotification(AudioRecord audioRecord) {
        int read = audioRecord.read(recorder.buffer, 0, recorder.buffer.length);
        if (read > 0) {
            try {
                recorder.wavFile.write(recorder.buffer, 0, read);
                recorder.bytesWritten += read;
            } catch (IOException e) {
            }
        }
    }

    @Override
    public void onMarkerReached(AudioRecord audioRecord) {
    }
}
