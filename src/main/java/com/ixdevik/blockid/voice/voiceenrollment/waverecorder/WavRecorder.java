/*
 * Two threads share one recorder: one runs startRecording, which blocks in a read loop after
 * writing a 44-byte placeholder, and another calls stopRecording, which clears isRecording and
 * waits on the monitor. The finally block of startRecording clears isWriting and wakes that
 * waiter, so stopRecording returns only after the real header replaces the placeholder. The header
 * comes last because the data size is known only when capture ends.
 */
package com.ixdevik.blockid.voice.voiceenrollment.waverecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a 16 kHz mono 16-bit PCM WAV file. startRecording blocks the calling
 * thread while capturing; stopRecording ends the capture and returns once the file is complete.
 */
public class WavRecorder {

    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int HEADER_SIZE = 44;

    private final String filePath;
    private boolean isRecording = false;
    private boolean isWriting = false;

    public WavRecorder(String path) {
        this.filePath = path;
    }

    /**
     * Captures audio until stopRecording is called, then writes the RIFF header.
     */
    public void startRecording() throws IOException {
        // At least SAMPLE_RATE / 5 = 3200 bytes, which is 100 ms of 16 kHz 16-bit mono audio.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING), SAMPLE_RATE / 5);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize);
        synchronized (this) {
            isRecording = true;
            isWriting = true;
        }
        try (RandomAccessFile file = new RandomAccessFile(filePath, "rw")) {
            // Truncates any earlier file, so no old bytes stay past the new data.
            file.setLength(0);
            file.write(new byte[HEADER_SIZE]);
            recorder.startRecording();
            byte[] buffer = new byte[bufferSize];
            long dataSize = 0;
            // The flag is read through the synchronized getter so a stop set by another thread is
            // seen.
            while (isRecording()) {
                int read = recorder.read(buffer, 0, buffer.length);
                if (read > 0) {
                    file.write(buffer, 0, read);
                    dataSize += read;
                }
            }
            recorder.stop();
            // Overwrites the placeholder now that the data size is known.
            file.seek(0);
            file.write(header(dataSize));
        } finally {
            recorder.release();
            // Runs even when capture throws, so a waiting stopRecording is always woken.
            synchronized (this) {
                isRecording = false;
                isWriting = false;
                notifyAll();
            }
        }
    }

    /**
     * Ends the capture and waits until the WAV file is written; does nothing when not recording.
     */
    public synchronized void stopRecording() {
        isRecording = false;
        // Waiting in a loop guards against spurious wakeups; on interrupt it returns before the
        // file is complete.
        while (isWriting) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private synchronized boolean isRecording() {
        return isRecording;
    }

    private static byte[] header(long dataSize) {
        // 16000 samples per second times 2 bytes for one 16-bit channel gives 32000 bytes per
        // second.
        int byteRate = SAMPLE_RATE * 2;
        byte[] h = new byte[HEADER_SIZE];
        putText(h, 0, "RIFF");
        // The RIFF size counts the 36 header bytes after this field plus the data, e.g. 32000 data
        // bytes gives 32036.
        putInt(h, 4, (int) (dataSize + 36));
        putText(h, 8, "WAVE");
        putText(h, 12, "fmt ");
        // fmt chunk of 16 bytes: format 1 (PCM), 1 channel, block align 2 and 16 bits per sample.
        putInt(h, 16, 16);
        putShort(h, 20, 1);
        putShort(h, 22, 1);
        putInt(h, 24, SAMPLE_RATE);
        putInt(h, 28, byteRate);
        putShort(h, 32, 2);
        putShort(h, 34, 16);
        putText(h, 36, "data");
        putInt(h, 40, (int) dataSize);
        return h;
    }

    private static void putText(byte[] b, int at, String s) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) s.charAt(i);
    }

    private static void putInt(byte[] b, int at, int v) {
        // Little-endian, lowest byte first: 16000 (0x3E80) is written as 0x80, 0x3E, 0, 0.
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
    }

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }
}
