/*
 * Handles SMS-received and boot-completed broadcasts by turning them into start requests for
 * PhoneStateService. For an SMS, when the SMS announcer preference is on, every PDU in the intent
 * is decoded. The sender of each, and its body only if SMS reading is on, are packed into one
 * tab-separated string sent with action "sms" under extra "sms_msg". On boot the service is
 * started with no action if the SMS or call announcer is enabled. Preferences are read fresh on
 * each broadcast and nothing is kept between them.
 */
package com.garlator.callannouncer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

public class CABroadcastReceiver extends BroadcastReceiver {
    private final String TAG = "CABroadcastReceiver";
    private static final String SMS_ACTION= "android.provider.Telephony.SMS_RECEIVED";
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent != null) && (intent.getAction() != null)) {
                boolean bSms = false;
                boolean bSmsRead = true;
                String action = intent.getAction();
                // compareToIgnoreCase returns 0 on a case-insensitive match, so the SMS action
                // matches in any letter case, while the boot action below is compared exactly.
                if (0 == SMS_ACTION.compareToIgnoreCase(action)) {
                    bSms = PreferenceBean.getSmsAnnouncerEnabled(context);
                    bSmsRead = PreferenceBean.getSmsReadEnabled(context);
                    if (bSms) {
                        if (intent.getExtras() != null) {
                            Object[] pduArray = (Object[]) intent.getExtras().get("pdus");
                            SmsMessage msg;
                            StringBuilder sb = new StringBuilder(); // Set up a StringBuilder to save processing, in case we have multple SMS msgs
                            for (int i = 0; i < pduArray.length; i++) {
                                msg = SmsMessage.createFromPdu((byte[])pduArray[i]);
                                if (msg != null) {
                                    MyLog.d(TAG,"SMS Message Received: " + msg.getDisplayMessageBody() + " <MB>: " + msg.getMessageBody() + " bSmsRead:" + bSmsRead);
                                    // Tabs make up the format: each message adds its sender and a
                                    // tab, then its body if reading is on, and each message after
                                    // the first is preceded by a tab. Two messages from A and B
                                    // with bodies x and y give A\tx\tB\ty; with reading off they
                                    // give A\t\tB\t.
                                    if (sb.length()>0)
                                        sb.append("\t");  // Signal for additinal Messages that there is another Message

                                    sb.append(msg.getDisplayOriginatingAddress() + "\t");   // Tab between originator & Msge
                                    if (bSmsRead) sb.append(msg.getDisplayMessageBody());
                                }
                            }
                            MyLog.d(TAG,"SMS Message Received." + sb.toString());
                            // Nothing is sent when no PDU decoded to a message, because the
                            // builder then stays empty.
                            if (sb.length()>0) {
                                Intent srvcIntent = new Intent(context, PhoneStateService.class);
                                srvcIntent.setAction("sms");
                                srvcIntent.putExtra("sms_msg", sb.toString());
                                context.startService(srvcIntent);
                            }
                        }
                    }  // -- Capture SMS Received
                } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                        bSms = PreferenceBean.getSmsAnnouncerEnabled(context);
                        boolean bCa = PreferenceBean.getCallAnnouncerEnabled(context);
                        // At boot the service is started plainly, without the "sms" action, and
                        // either feature being enabled is enough.
                        if (bSms | bCa) {
                           //Send intent to Start the service
                            MyLog.d(TAG, "Starting service on Boot up");
                            Intent serviceIntent = new Intent(context, PhoneStateService.class);
                            context.startService(serviceIntent);
                        }
                    }
            } else {
                MyLog.d(TAG,"No Intent or Action Suppplied");
            }
        }
}
