package polis.app.callrecorder.pro.service;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.FileOutputStream;

import de.sciss.jump3r.lowlevel.LameEncoder;

/** Records mono 16-bit PCM from AudioRecord on a thread of its own and encodes it to an MP3 file. */
public class Mp3Recorder {
    private final String path;
    private final int sampleRate;
    private final int audioSource;
    private Mp3RecordingListener listener;
    private Thread thread;
    private volatile boolean recording;

    public Mp3Recorder(String path, int sampleRate, int audioSource, Context context) {
        this.path = path;
        this.sampleRate = sampleRate;
        this.audioSource = audioSource;
    }

    public void setListener(Mp3RecordingListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (recording) return;
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        recording = true;
        thread = new Thread(() -> record(audioRecord));
        thread.start();
    }

    private void record(AudioRecord audioRecord) {
        LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(sampleRate, 16, 1, true, false));
        byte[] pcm = new byte[encoder.getPCMBufferSize()];
        byte[] mp3 = new byte[encoder.getMP3BufferSize()];
        try (FileOutputStream out = new FileOutputStream(path)) {
            audioRecord.startRecording();
            while (recording) {
                int read = audioRecord.read(pcm, 0, pcm.length);
                if (read > 0) out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
            }
            out.write(mp3, 0, encoder.encodeFinish(mp3));
        } catch (Exception e) {
            recording = false;
            listener.onError(e);
        } finally {
            encoder.close();
            audioRecord.release();
        }
    }

    public void stop() throws InterruptedException {
        recording = false;
        thread.join();
    }
}
