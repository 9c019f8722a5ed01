/*
 * Records a fixed number of milliseconds of mono 16-bit PCM at 8 kHz from the microphone into a
 * WAV file. `record` works out the exact data size first, writes the complete 44-byte header, and
 * then runs capture on a worker thread. That thread appends samples until the size is reached,
 * then stops and releases the recorder and closes the file. `record` joins that thread, so it
 * blocks its caller until the file is complete. The outcome is reported as one of the string
 * constants.
 */
package ru.vellanix.secondscreenlibrary;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FixedLengthWavRecorder {
    public static final String OK = "ok";
    public static final String AUDIO_RECORDER_ERROR = "audio recorder error";
    public static final String FILE_ERROR = "file error";
    public static final String FILE_PATH_ERROR = "file path error";
    private static final int sRate = 8000;
    private static final int aFormat = AudioFormat.ENCODING_PCM_16BIT;
    private static final int cConfig = AudioFormat.CHANNEL_IN_MONO;
    private static final int aSource = MediaRecorder.AudioSource.MIC;
    private static final short nChannels = 1;
    private static final short bSamples = 16;
    
    private RandomAccessFile randomAccessWriter;
    private AudioRecord audioRecorder;
    private int bufferSize;
    private Thread recordingThread;
    private int samplesBytes;
    private String filePath;
    
    /**
     * Returns `OK`, `AUDIO_RECORDER_ERROR`, `FILE_ERROR` or `FILE_PATH_ERROR`.
     */
    public String record(String _filePath, int _wavLength) {
        String res;
        // Example: 4100 ms gives 4100*8000/1000 = 32800 samples, times 1 channel times 2 bytes =
        // 65600 data bytes.
        samplesBytes = (_wavLength * sRate / 1000) * nChannels * (bSamples / 8);
        filePath = _filePath;
        // Also the size of each chunk read from the recorder in `writeAudioDataToFile`.
        bufferSize = AudioRecord.getMinBufferSize(sRate, cConfig, aFormat);
        audioRecorder = new AudioRecord(aSource, sRate, cConfig, aFormat, bufferSize);
        if (audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
            if (filePath != null) {
                try {
                    writeWavHeader();
                } catch (Exception e) {
                    release();
                    return FILE_ERROR;
                }
                recordingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        audioRecorder.startRecording();
                        writeAudioDataToFile();
                        audioRecorder.stop();
                        audioRecorder.release();
                        try {
                            randomAccessWriter.close();
                        } catch (IOException e) {
                        }
                    }
                }, "AudioRecorder Thread");
                recordingThread.start();
                try {
                    // Joining makes `record` synchronous; the result is only decided once capture
                    // has finished.
                    recordingThread.join();
                } catch (Exception e) {

                }
                // The worker sets `recordingThread` to null when `AudioRecord.read` reports an
                // error, which turns the result into `AUDIO_RECORDER_ERROR`.
                res = recordingThread != null ? OK : AUDIO_RECORDER_ERROR;
            } else {
                release();
                res = FILE_PATH_ERROR;
            }
        } else {
            res = AUDIO_RECORDER_ERROR;
        }
        return res;
    }

    /**
     * WAV fields are little-endian while `RandomAccessFile` writes big-endian, hence every
     * `reverseBytes`. All sizes come from `samplesBytes`, so the header is final before any audio
     * is written.
     */
    private void writeWavHeader() throws Exception {
        File file = new File(filePath);
        randomAccessWriter = new RandomAccessFile(file, "rw");
        randomAccessWriter.setLength(0);
        randomAccessWriter.writeBytes("RIFF");
        // RIFF size counts "WAVE" (4) + fmt chunk (24) + data chunk header (8) + data; with 65600
        // data bytes it is 65636.
        randomAccessWriter.writeInt(Integer.reverseBytes(36 + samplesBytes));
        randomAccessWriter.writeBytes("WAVE");
        randomAccessWriter.writeBytes("fmt ");
        randomAccessWriter.writeInt(Integer.reverseBytes(16));//Subchunk1Size
        randomAccessWriter.writeShort(Short.reverseBytes((short) 1));//AudioFormat. PCM = 1.
        randomAccessWriter.writeShort(Short.reverseBytes(nChannels));//NumChannels.
        randomAccessWriter.writeInt(Integer.reverseBytes(sRate));
        // 8000 * 1 * 2 = 16000 bytes per second.
        randomAccessWriter.writeInt(Integer.reverseBytes(sRate * nChannels * (bSamples / 8)));//byteRate
        randomAccessWriter.writeShort(Short.reverseBytes((short) (nChannels * (bSamples / 8))));//BlockAlign
        randomAccessWriter.writeShort(Short.reverseBytes(bSamples));
        randomAccessWriter.writeBytes("data");
        randomAccessWriter.writeInt(Integer.reverseBytes(samplesBytes));
    }

    private void writeAudioDataToFile() {
        int read;
        int total = 0;
        byte[] buffer = new byte[bufferSize];
        // Stops at exactly `samplesBytes`. If the buffer were 640 bytes and 65280 of 65600 bytes
        // were written, the next 640-byte read is clipped to 320.
        while (total < samplesBytes) {
            if (recordingThread == null) return;
            read = audioRecorder.read(buffer, 0, buffer.length);
            if (read < 0) {
                recordingThread = null;
                return;
            }
            try {
                if (total + read > samplesBytes) {
                    read = samplesBytes - total;
                }
                byte[] bytes = new byte[read];
                for (int i = 0; i < bytes.length; ++i) {
                    bytes[i] = buffer[i];
                }
                randomAccessWriter.write(bytes);
                total += read;
            } catch (Exception e) {

            }
        }
    }
    
    private void release() {
        if (audioRecorder != null) {
            audioRecorder.release();
        }
    }
}
