/*
 * Reads incoming SMS broadcasts, rebuilds each message from its PDUs and passes the full text to
 * an optional listener that the owner sets.
 */
package com.miverio.apps.share.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.miverio.apps.share.util.ShareUtils;

public class ReceiverSms extends BroadcastReceiver {

    public SmsListener listener;


    public ReceiverSms() {
        listener = null;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Other actions are ignored.
            if (intent.getAction().compareTo("android.provider.Telephony.SMS_RECEIVED") == 0) {
                Bundle bundle = intent.getExtras();
                SmsMessage[] msgs;
                if (bundle != null) {
                    Object[] pdu = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdu.length];
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdu[i]);
                    }
                    String fullMessage = "";
                    // With parts A1 and A2 from one sender followed by B1 from another, the
                    // listener gets "A1A2" and then "B1". The last part always flushes what has
                    // built up.
                    for (int i = 0; i < msgs.length; i++) {
                        fullMessage += msgs[i].getMessageBody();
                        // consecutive parts from the same sender are joined into one message
                        if (i >= msgs.length - 1 || msgs[i].getOriginatingAddress().compareTo(msgs[i + 1].getOriginatingAddress()) != 0) {
                            if (listener != null) {
                                listener.onSmsReceived(fullMessage);
                            }
                            fullMessage = "";
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are logged, not thrown, so one bad broadcast does not crash the receiver.
            ShareUtils.logError("ReceiverReceiveSms.onReceive-2", ex);
        }
    }
}
