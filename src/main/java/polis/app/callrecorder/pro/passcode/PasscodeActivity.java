package polis.app.callrecorder.pro.passcode;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import polis.app.callrecorder.pro.R;

public class PasscodeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcode);
        final EditText passcode = findViewById(R.id.passcode);

        findViewById(R.id.ok).setOnClickListener(view -> {
            String stored = PreferenceManager.getDefaultSharedPreferences(this).getString("passcode", null);
            if (stored == null || stored.equals(passcode.getText().toString())) {
                setResult(RESULT_OK);
                finish();
            } else {
                passcode.setError(getString(R.string.wrong_passcode));
            }
        });
    }
}
