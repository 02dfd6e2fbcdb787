/*
 * Collects SharedData broadcasts and reports them to a handler. A broadcast carrying both
 * UID_shared and AFDI_shared goes to onSuccess immediately. If responsesNumber broadcasts arrive
 * without any such one, the last received data, possibly null, goes to onSuccess instead.
 * stopReceiveData, called from outside, blocks further handling and reports onFailed.
 */
package com.evrito.deviceid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrito.deviceid.logging.MessageType;

class IdSetBroadcastReceiver extends BroadcastReceiver {
    IAsyncTaskHandler responseTaskHandler;
    private int responsesNumber;
    /**
     * Counts every handled broadcast, including ones with null or incomplete data.
     */
    private int gotResponses = 0;
    private boolean blockReceiveData;
    private boolean receivedValidData = false;

    IdSetBroadcastReceiver(int responsesNumber, IAsyncTaskHandler<SharedData> responseTaskHandler) {
        this.responsesNumber = responsesNumber;
        this.responseTaskHandler = responseTaskHandler;
    }

    public boolean isReceivedValidData() {
        return receivedValidData;
    }


    public void stopReceiveData() {
        // Only the first call has an effect; it reports onFailed even if valid data was already
        // received.
        if (blockReceiveData) {
            return;
        }

        blockReceiveData = true;
        Logger.logMessage("IdSetBroadcastReceiver stopReceiveData", MessageType.I);
        responseTaskHandler.onFailed("Timeout received shared data from services");
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.logMessage("IdSetBroadcastReceiver " + "onReceive data from ContextPackName='" + context.getApplicationInfo().packageName + "'"
                + " IntentPackName='" + intent.getPackage() + "' IntentActionName='" + intent.getAction() + "'", MessageType.I);

        Logger.logMessage("IdSetBroadcastReceiver " + "onReceive " + context.getApplicationInfo().packageName, MessageType.I);

        // Null when the intent carries no extra under SER_KEY.
        SharedData receivedSharedData = (SharedData) intent.getSerializableExtra(ExchangeServiceConsts.SER_KEY);

        if (receivedSharedData == null) {
            Logger.logMessage("IdSetBroadcastReceiver " + "onReceive receivedSharedData is null", MessageType.I);
        } else {
            Logger.logMessage("IdSetBroadcastReceiver " + "onReceive " + "UID_shared='" + receivedSharedData.UID_shared + "'"
                    + " AFDI_shared='" + receivedSharedData.AFDI_shared + "'", MessageType.I);
        }

        // The logging above still runs after the stop, but nothing is counted or reported.
        if (blockReceiveData) {
            return;
        }

        // Every complete broadcast calls onSuccess, so two complete broadcasts give two onSuccess
        // calls.
        if (receivedSharedData != null && receivedSharedData.UID_shared != null && receivedSharedData.AFDI_shared != null) {
            responseTaskHandler.onSuccess(receivedSharedData);
            receivedValidData = true;
        }

        gotResponses++;
        Logger.logMessage("IdSetBroadcastReceiver " + "onReceive gotResponses='" + gotResponses + "' receivedValidData='" + receivedValidData + "'", MessageType.I);
        // With responsesNumber 3 and three incomplete broadcasts, the third one's data, even null,
        // goes to onSuccess.
        if (gotResponses >= responsesNumber) {
            if (!receivedValidData) {
                receivedValidData = true;
                responseTaskHandler.onSuccess(receivedSharedData);
            }
        }
    }
}
