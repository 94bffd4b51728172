package polis.app.callrecorder.pro.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {
    private final AudioRecorder recorder = new AudioRecorder(true, MediaRecorder.AudioSource.MIC, 44100,
            AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 0);

    @Test
    public void periodicNotificationsWriteThePcmIntoTheWavFile() throws Exception {
        // The source counts up, a byte at a time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int next;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (byte) next++;
                return size;
            }
        });
        File file = File.createTempFile("call", ".wav");
        recorder.setOutputFile(file.getPath());
        recorder.prepare();
        recorder.start();
        AudioRecord.OnRecordPositionUpdateListener listener = getField(recorder, "positionListener");
        for (int i = 0; i < 3; i++) listener.onPeriodicNotification(recorder.audioRecord);
        recorder.stop();
        recorder.release();

        int data = 3 * recorder.buffer.length;
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Sizes, PCM, mono, rate, byte rate, frame size, bits, data size
        assertEquals((44 + data) + " " + (36 + data) + " 1 1 44100 88200 2 16 " + data, wav.capacity() + " " + wav.getInt(4) + " "
                + wav.getShort(20) + " " + wav.getShort(22) + " " + wav.getInt(24) + " " + wav.getInt(28) + " "
                + wav.getShort(32) + " " + wav.getShort(34) + " " + wav.getInt(40));
        // start() read the first buffer and dropped it.
        for (int i = 0; i < data; i++) assertEquals((byte) (recorder.buffer.length + i), wav.get(44 + i));
    }

    @Test
    public void prepareWithoutOutputFileStartsNoRecording() {
        recorder.prepare();
        recorder.start();
        assertEquals(RecorderState.ERROR, getField(recorder, "state"));
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder.audioRecord.getRecordingState());
    }
}
