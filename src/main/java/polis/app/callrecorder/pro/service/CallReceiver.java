package polis.app.callrecorder.pro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/** The app's start: starts CallRecorderService when a call goes off-hook and stops it when it goes idle. */
public class CallReceiver extends BroadcastReceiver {
    static String phoneNumber;
    static String callState;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            callState = "outgoing";
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        Intent service = new Intent(context, CallRecorderService.class);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            callState = "incoming";
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            service.putExtra("PhoneNumber", phoneNumber);
            service.putExtra("CallState", callState);
            context.startService(service);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            context.stopService(service);
        }
    }
}
