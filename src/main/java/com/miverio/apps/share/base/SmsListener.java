/*
 * ReceiverSms calls this once for each joined message from a single sender.
 */
package com.miverio.apps.share.base;

public interface SmsListener {

    void onSmsReceived(String message);
}
