/*
 * Records a voice clip for as long as the button is held. Touch down starts the AudioRecorder on a
 * new timestamped .m4a file under ChatMedia, and release or cancel stops it. A release after at
 * least one whole second hands the path and seconds to the RecordListener; a cancel, a shorter
 * press or no listener deletes the file. setAudioRecord must be called before the first touch.
 */
package com.brinono.affair.utils.record;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import java.io.File;
import java.io.IOException;

/**
 * Hold to record, release to send. A recording shorter than a second is dropped.
 */
public class RecordButton extends Button {

    public interface RecordListener {
        void recordEnd(String filePath, int duration);
    }

    AudioRecorder audioRecorder;
    RecordListener recordListener;
    String filePath;
    long startTime;
    CharSequence normalText;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAudioRecord(AudioRecorder recorder) {
        audioRecorder = recorder;
    }

    public void setRecordListener(RecordListener listener) {
        recordListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // recorded beside the chat media, so the sent clip can be moved to its message's path
                File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/ChatMedia");
                folder.mkdirs();
                filePath = folder.getPath() + "/record_" + System.currentTimeMillis() + ".m4a";
                try {
                    audioRecorder.start(filePath);
                    // Timing starts only after the recorder has started, and a non-null filePath
                    // marks a recording in progress.
                    startTime = SystemClock.elapsedRealtime();
                    normalText = getText();
                    setText("松开 发送");
                    setPressed(true);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed start leaves filePath null, so the matching up or cancel does
                    // nothing.
                    filePath = null;
                }
                // Returning true on down keeps the later up and cancel events coming to this view.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (filePath != null) {
                    audioRecorder.stop();
                    setText(normalText);
                    setPressed(false);
                    // Whole seconds rounded down: a 1.9 s press gives 1, while a 0.8 s press gives
                    // 0 and its clip is deleted.
                    int duration = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
                    if (event.getAction() == MotionEvent.ACTION_UP && duration > 0 && recordListener != null) {
                        recordListener.recordEnd(filePath, duration);
                    } else {
                        new File(filePath).delete();
                    }
                    filePath = null;
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
