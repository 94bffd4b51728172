package polis.app.callrecorder.pro.passcode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import polis.app.callrecorder.pro.R;

@RunWith(RobolectricTestRunner.class)
public class PasscodeActivityTest {
    private Activity enter(String passcode) {
        Activity activity = Robolectric.setupActivity(PasscodeActivity.class);
        ((EditText) activity.findViewById(R.id.passcode)).setText(passcode);
        activity.findViewById(R.id.ok).performClick();
        return activity;
    }

    @Test
    public void okPassesOnlyTheStoredPasscode() {
        assertTrue(enter("0000").isFinishing());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("passcode", "1234").commit();

        Activity wrong = enter("0000");
        assertFalse(wrong.isFinishing());
        assertEquals("Wrong passcode", ((EditText) wrong.findViewById(R.id.passcode)).getError().toString());
        Activity right = enter("1234");
        assertTrue(right.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());
    }
}
