package polis.app.callrecorder.pro.service;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records either raw PCM into a WAV file through AudioRecord (flag true) or 3GP/MP4 AMR-NB through
 * MediaRecorder. Each method checks the state first, and a call made in the wrong state sets
 * ERROR.
 */
public class AudioRecorder {
    AudioRecord audioRecord = null;
    private MediaRecorder mediaRecorder = null;
    private boolean usePcm;
    private RecorderState state;
    RandomAccessFile wavFile;
    private int audioSource;
    private int sampleRate;
    private int audioFormat;
    private int bufferSize;
    int bytesWritten;
    short bitsPerSample;
    private short channels;
    int reserved = 0;
    byte[] buffer;
    private String outputFile = null;
    private int periodFrames;
    private AudioRecord.OnRecordPositionUpdateListener positionListener = new PositionListener(this);

    public AudioRecorder(boolean usePcm, int audioSource, int sampleRate, int channelConfig, int audioFormat, int outputFormat) {
        try {
            // With false, MediaRecorder is used and only audioSource and outputFormat are applied. The
            // rate, channel and encoding arguments go unused.
            this.usePcm = usePcm;
            if (usePcm) {
                // Any encoding other than 16-bit is treated as 8-bit, and any channel config other
                // than mono as 2 channels.
                if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
                    bitsPerSample = 16;
                } else {
                    bitsPerSample = 8;
                }

                if (channelConfig == AudioFormat.CHANNEL_CONFIGURATION_MONO) {
                    channels = 1;
                } else {
                    channels = 2;
                }

                this.audioSource = audioSource;
                this.sampleRate = sampleRate;
                this.audioFormat = audioFormat;

                // The notification period is 120 ms of frames and the buffer holds two periods. At
                // 44100 Hz, 16-bit stereo: 5292 frames and 42336 bytes.
                periodFrames = sampleRate * 120 / 1000;
                bufferSize = (periodFrames * 2 * bitsPerSample * channels) / 8;
                // getMinBufferSize is the floor. When it wins, periodFrames is recomputed so the
                // buffer still spans two periods.
                if (bufferSize < AudioRecord.getMinBufferSize(sampleRate,
                        channelConfig, audioFormat)) {
                    bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                            channelConfig, audioFormat);
                    periodFrames = bufferSize / ((bitsPerSample * 2 * channels) / 8);
                }

                audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);

                if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new Exception("AudioRecord initialization failed");
                }
                audioRecord.setRecordPositionUpdateListener(positionListener);
                audioRecord.setPositionNotificationPeriod(periodFrames);
            } else {
                mediaRecorder = new MediaRecorder();
                mediaRecorder.setAudioSource(audioSource);
                mediaRecorder.setOutputFormat(outputFormat);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            }

            reserved = 0;
            this.outputFile = null;
            state = RecorderState.INITIALIZING;
        } catch (Exception e) {
            state = RecorderState.ERROR;
        }
    }

    final short bytesToShort(byte low, byte high) {
        return (short) ((high << 8) | low);
    }


    public void prepare() {
        try {
            if (state == RecorderState.INITIALIZING) {
                if (usePcm) {
                    if ((audioRecord.getState() == AudioRecord.STATE_INITIALIZED) && (outputFile != null)) {
                        wavFile = new RandomAccessFile(outputFile, "rw");
                        wavFile.setLength(0); // Set file length to 0, to prevent unexpected behavior in case the file already existed
                        // The header is 44 bytes. RandomAccessFile writes big-endian, so
                        // multi-byte fields are byte-reversed to WAV's little-endian order. At
                        // 44100 Hz stereo 16-bit the byte rate is 176400 and the block align is 4.
                        wavFile.writeBytes("RIFF");
                        wavFile.writeInt(0); // Final file size not known yet, write 0
                        wavFile.writeBytes("WAVE");
                        wavFile.writeBytes("fmt ");
                        wavFile.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
                        wavFile.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
                        wavFile.writeShort(Short.reverseBytes(channels));// Number of channels, 1 for mono, 2 for stereo
                        wavFile.writeInt(Integer.reverseBytes(sampleRate)); // Sample rate
                        wavFile.writeInt(Integer.reverseBytes(sampleRate * bitsPerSample * channels / 8)); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
                        wavFile.writeShort(Short.reverseBytes((short) (channels * bitsPerSample / 8))); // Block align, NumberOfChannels*BitsPerSample/8
                        wavFile.writeShort(Short.reverseBytes(bitsPerSample)); // Bits per sample
                        wavFile.writeBytes("data");
                        wavFile.writeInt(0); // Data chunk size not known yet, write 0
                        // One period of audio: 5292 frames × 2 bytes × 2 channels = 21168 bytes at
                        // 44100 Hz stereo.
                        buffer = new byte[periodFrames * bitsPerSample / 8 * channels];
                        state = RecorderState.READY;
                    } else {
                        state = RecorderState.ERROR;
                    }
                } else {
                    mediaRecorder.prepare();
                    state = RecorderState.READY;
                }
            } else {
                release();
                state = RecorderState.ERROR;
            }
        } catch (Exception e) {
            state = RecorderState.ERROR;
        }
    }

    public void setOutputFile(String outputFile) {
        try {
            // Ignored unless still INITIALIZING. For PCM, prepare() fails without a path.
            if (state == RecorderState.INITIALIZING) {
                this.outputFile = outputFile;
                if (!usePcm) {
                    mediaRecorder.setOutputFile(this.outputFile);
                }
            }
        } catch (Exception e) {
            state = RecorderState.ERROR;
        }
    }

    public void release() {
        if (state == RecorderState.RECORDING) {
            stop();
        } else {
            // Prepared but never started means nothing was recorded, so the header-only file is
            // deleted.
            if ((state == RecorderState.READY) & (usePcm)) {
                try {
                    wavFile.close();
                } catch (IOException e) {
                }

                (new File(outputFile)).delete();
            }
        }

        if (usePcm) {
            if (audioRecord != null) {
                audioRecord.release();
            }
        } else {
            if (mediaRecorder != null) {
                mediaRecorder.release();
            }
        }
    }

    public void start() {
        if (state == RecorderState.READY) {
            if (usePcm) {
                bytesWritten = 0;
                audioRecord.startRecording();
                audioRecord.read(buffer, 0, buffer.length); // Read the data already in the audio hardware and discard it
            } else {
                mediaRecorder.start();
            }

            state = RecorderState.RECORDING;
        } else {
            state = RecorderState.ERROR;
        }
    }

    public void stop() {
        if (state == RecorderState.RECORDING) {
            if (usePcm) {
                audioRecord.stop();

                try {
                    // The RIFF size is 36 + data bytes, i.e. file length minus 8. For example,
                    // 1764000 data bytes give 1764036. Offset 40 holds the data chunk size.
                    wavFile.seek(4); // Write size to RIFF header
                    wavFile.writeInt(Integer.reverseBytes(36 + bytesWritten));

                    wavFile.seek(40); // Write size to Subchunk2Size field
                    wavFile.writeInt(Integer.reverseBytes(bytesWritten));

                    wavFile.close();
                } catch (IOException e) {
                    state = RecorderState.ERROR;
                }
            } else
            {
                mediaRecorder.stop();
            }

            state = RecorderState.STOPPED;
        } else {
            // Stopping when not recording only sets ERROR, and a later release() just frees the
            // recorder.
            state = RecorderState.ERROR;
        }
    }
}
