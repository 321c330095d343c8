package com.pelvofen.mailapplib.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.backup.MailActions;
import app.drawable.StringResources;
import app.base.BaseActivity;

import com.pelvofen.mailapplib.R;

import common.text.DisplayNames;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/** Records a sound into the user sound folder; returns its display_name and path. */
public class RecordSoundActivity extends BaseActivity {
    private MediaRecorder recorder;
    private File file;
    private Button button;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        button = new Button(this);
        button.setText(StringResources.record);
        button.setOnClickListener(v -> toggleRecording());
        setContentView(button);
    }

    private void toggleRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
                recorder.release();
                recorder = null;
                file.delete();
                button.setText(StringResources.record);
                return;
            }
            recorder.release();
            recorder = null;
            Intent data = new Intent();
            data.putExtra("display_name", DisplayNames.fromFileName(FilenameUtils.removeExtension(file.getName())));
            data.putExtra("path", file.getPath());
            setResult(RESULT_OK, data);
            finish();
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        } else {
            try {
                file = new File(MailActions.LogDirs.getUserSoundDir(this), "Recording_" + System.currentTimeMillis() + ".m4a");
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setOutputFile(file.getPath());
                recorder.prepare();
                recorder.start();
                button.setText(R.string.stop_recording);
            } catch (Exception e) {
                e.printStackTrace();
                recorder = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        if (recorder != null) {
            recorder.release();
        }
        super.onDestroy();
    }
}
