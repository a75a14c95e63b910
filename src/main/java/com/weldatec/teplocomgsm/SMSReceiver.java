package com.weldatec.teplocomgsm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.ArrayList;

/**
 * Listens for incoming SMS and parses the ones from the configured device number. After each
 * parsed message it pings the registered ResultReceivers so that open screens reload.
 */
public class SMSReceiver extends BroadcastReceiver {

    private ArrayList<ResultReceiver> notifiers = new ArrayList<ResultReceiver>();
    /**
     * Guards notifiers. onReceive and the add and remove calls from the service may run at
     * different times.
     */
    private Object lock = new Object();

    public void addNotifier(ResultReceiver mrr){
        synchronized (lock) {
            // Stops duplicates, since Settings re-adds the same receiver every time onResume runs.
            if (!notifiers.contains(mrr)) notifiers.add(mrr);
        }
    }

    public void removeNotifier(ResultReceiver mrr){
        synchronized (lock) {
            notifiers.remove(mrr);
        }
    }

    public void removeAllNotifiers(){
        synchronized (lock) {
            notifiers.clear();
        }
    }

    /**
     * Uses a suffix match so that the stored number still matches when the sender address carries
     * a country prefix. For example, "+79001234567" ends with "9001234567". A blank stored number
     * never matches.
     */
    private static boolean isDeviceNumber(String source, String deviceNumber) {
        if ((source == null) || (deviceNumber == null)) return false;
        String number = deviceNumber.trim();
        if (number.length() == 0) return false;
        return source.trim().endsWith(number);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        // This text accumulates across the PDUs, so each log line also repeats the earlier
        // messages.
        String strMessage = "";
        // The parts of a multipart SMS, joined in order.
        String strFullBody = "";

        if ( extras != null )
        {
            // Retrieve the SMS Messages received
            Object[] smsextras = (Object[]) extras.get( "pdus" );

            // All PDUs of one broadcast are the parts of one message: their bodies are joined and
            // parsed once, after the last part.
            for ( int i = 0; i < smsextras.length; i++ )
            {
                SmsMessage smsmsg = SmsMessage.createFromPdu((byte[]) smsextras[i]);

                String strMsgBody = smsmsg.getMessageBody().toString();
                String strMsgSrc = smsmsg.getOriginatingAddress();
                strFullBody += strMsgBody;

                // Log the message
                strMessage += "SMS from " + strMsgSrc + " : " + strMsgBody;
                Log.i(MainActivity.LOG, strMessage);

                // Settings are reloaded for each message so that a number changed after the
                // receiver was registered still applies.
                GlobalSettings gs = new GlobalSettings(context.getApplicationContext());
                gs.loadData();
                // Parse and save it if it comes from the device's SIM card.
                if ((i == smsextras.length - 1) && isDeviceNumber(strMsgSrc, gs.strSIMCard_Number)) {
                    Log.i(MainActivity.LOG, "It's my sms. Start Processing...");
                    StorageManager sm = new StorageManager(context.getApplicationContext());
                    sm.loadData();
                    ResponseParser rp = new ResponseParser(sm, strFullBody, gs);
                    rp.parseAndSave();
                    // Notify the UI
                    synchronized (lock) {
                        if (notifiers.size() > 0) {
                            for (int j = 0; j < notifiers.size(); j++) {
                                try {
                                    // A failure from one receiver is logged and does not stop the
                                    // others.
                                    if (notifiers.get(j) != null) notifiers.get(j).send(0, null);
                                } catch (Exception ex){Log.e(MainActivity.LOG, "onReceive: Exception " + ex);}
                            }
                        }
                    }
                    Log.i(MainActivity.LOG, "It's my sms. Finish Processing");
                }
            }

        }
    }
}
