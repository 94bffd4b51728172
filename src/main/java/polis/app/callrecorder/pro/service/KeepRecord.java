package polis.app.callrecorder.pro.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import java.io.File;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.common.CallLogEntry;
import polis.app.callrecorder.pro.common.CallLogWriter;

/** Asks whether to keep the record of the last logged call. */
public class KeepRecord extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final CallLogWriter callLog = new CallLogWriter(this);
        final CallLogEntry entry = callLog.readLast();

        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.keep_record, entry.getPhoneNumber()))
                .setPositiveButton(R.string.keep, (dialog, which) -> finish())
                .setNegativeButton(R.string.delete, (dialog, which) -> {
                    new File(entry.getPath()).delete();
                    callLog.delete(entry);
                    finish();
                })
                .setOnDismissListener(dialog -> callLog.close())
                .show();
    }
}
