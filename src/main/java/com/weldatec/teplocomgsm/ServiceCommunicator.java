/*
 * Background service that owns one SMSReceiver registered at runtime for SMS_RECEIVED broadcasts.
 * Screens never bind to it. Instead they call startService with a "receiver" extra and an "Action"
 * extra, which add that receiver to, or remove it from, the SMSReceiver's notify list.
 */
package com.weldatec.teplocomgsm;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.ResultReceiver;

public class ServiceCommunicator extends Service {

    private SMSReceiver mSMSreceiver;
    private IntentFilter mIntentFilter;

    @Override
    public void onCreate() {
        super.onCreate();
        mSMSreceiver = new SMSReceiver();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(mSMSreceiver, mIntentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart the system may pass a null intent; the resulting exception is
        // caught, and the call does nothing.
        try {
            ResultReceiver recv = intent.getParcelableExtra("receiver");
            String action = intent.getStringExtra("Action");
            if ((action!= null) && (action.length() > 0)){
                // Only "Add" registers the receiver; any other non-empty action removes it, and a
                // missing action is ignored.
                if (action.equals("Add"))
                    mSMSreceiver.addNotifier(recv);
                else mSMSreceiver.removeNotifier(recv);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSMSreceiver.removeAllNotifiers();
        unregisterReceiver(mSMSreceiver);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
