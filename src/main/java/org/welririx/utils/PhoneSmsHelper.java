/*
 * Starts a direct phone call to a number, or sends a text as SMS split into as many parts as it
 * needs; both methods are static and keep no state.
 */
package org.welririx.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

public class PhoneSmsHelper {
    public static void callPhone(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        // Needed when the context is not an activity, such as the application or a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void sendSms(Context context, String number, String text) {
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(text), null, null);
    }
}
