/*
 * Wraps a MediaRecorder for one recording at a time. start builds and starts a fresh recorder that
 * writes MPEG-4 AAC to the given path, and stop finishes and frees it, so each start needs a
 * matching stop.
 */
package com.brinono.affair.utils.record;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Records the microphone to an AAC file for voice messages.
 */
public class AudioRecorder {

    MediaRecorder mediaRecorder;

    public void start(String filePath) throws IOException {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOutputFile(filePath);
        mediaRecorder.prepare();
        mediaRecorder.start();
    }

    public void stop(){
        if (mediaRecorder != null){
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stopped before anything was recorded
                e.printStackTrace();
            }
            // release runs even when stop failed, and clearing the field makes a second stop do
            // nothing.
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }
}
