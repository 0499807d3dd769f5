/*
 * Forwards every received broadcast to the Handler given at construction, packing the intent's
 * extras into a Message so that the handler's thread processes them.
 */
package de.dordatia.homecharger.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

public class RestServiceReceiver extends BroadcastReceiver {

    Handler mHandler;

    public RestServiceReceiver(Handler mHandler) {
        super();
        this.mHandler = mHandler;
    }


    @Override
    public void onReceive(final Context context, final Intent intent) {
        Message msg = mHandler.obtainMessage();
        msg.setData(intent.getExtras());
        mHandler.sendMessage(msg);
    }

}
