package com.symeren.apps.songwaker;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.ResultReceiver;

/**
 * Carries MyCallService's result codes to the Receiver attached with setReceiver; with none
 * attached (null) they are dropped.
 */
public class DataRespReceiver extends ResultReceiver {
    private Receiver mReceiver;

    public DataRespReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
