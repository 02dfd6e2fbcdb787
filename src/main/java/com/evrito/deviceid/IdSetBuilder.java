/*
 * Assembles an IdSet for a caller-supplied UID through a chain of asynchronous steps. Cached
 * previous ids come from IdSetCacheProvider, the advertising ID from IdfaProvider, then shared ids
 * from SharedDataProvider, and only the last step calls the caller's handler. Success and failure
 * both move on to the next step, so the handler gets at most one onSuccess per build and never
 * onFailed. The IdSet and handler fields are shared across calls, so builds must not overlap.
 */
package com.evrito.deviceid;

import android.content.Context;

import com.evrito.deviceid.logging.MessageType;

/**
 * Build ids.
 * <p>
 * This is the main chain of ids tracking in library. It builds current Ids and returns them as one async Id set object.
 * It means that every time when this builder was called it can return different ids, depending what data
 * will be received from other services.
 */
class IdSetBuilder {

    private Context context;
    private IAsyncTaskHandler buildResultHandler;
    /**
     * Created once per builder and reused by every build, so a field a later run does not
     * overwrite, such as AFDI when the advertising ID lookup fails, keeps its value from an
     * earlier run.
     */
    private IdSet idSet;
    private IdSetCacheProvider idSetCacheProvider;
    /**
     * Set when shared data is first handled; a second delivery in the same build is logged and
     * ignored so the handler is not called twice.
     */
    private boolean receivedSharedData = false;

    IdSetBuilder(Context context, IdSetCacheProvider idSetCacheProvider) {
        this.context = context;
        this.idSet = new IdSet();
        this.idSetCacheProvider = idSetCacheProvider;
    }

    /**
     * Build ids.
     *
     * @param UID                customer id
     * @param buildResultHandler callback to receive data
     */
    void build(String UID, IAsyncTaskHandler<IdSet> buildResultHandler) {

        // Cleared here so that a new build is not rejected by the guard left set by the previous
        // one.
        receivedSharedData = false;
        idSet.UID = UID;
        this.buildResultHandler = buildResultHandler;

        loadPreviousIds();

        // start chain, the result handler should be called in onSharedDataSuccess/onSharedDataFailed
        new IdfaProvider().getGoogleAID(context, new IAsyncTaskHandler<String>() {

            @Override
            public void onSuccess(String result) {
                onGoogleAIDGetSuccess(result);
            }

            @Override
            public void onFailed(String reason) {
                onGoogleAIDGetFailed(reason);
            }
        });
    }

    private void loadPreviousIds() {

        // load UID_previous
        String UID_previous = idSetCacheProvider.uidPrevious();
        if (UID_previous == null) {
            Logger.logMessage("There is no UID_previous in cache", MessageType.I);
        }
        idSet.UID_previous = UID_previous;

        // load AFDI_previous
        String AFDI_previous = idSetCacheProvider.afdiPrevious();
        if (AFDI_previous == null) {
            Logger.logMessage("There is no AFDI_previous in cache", MessageType.I);
        }
        idSet.AFDI_previous = AFDI_previous;
    }

    private void onGoogleAIDGetSuccess(String result) {
        // Stores the advertising ID with its characters in reverse order; for example "ab-12" is
        // stored as "21-ba".
        this.idSet.AFDI = new StringBuffer(result).reverse().toString();

        getSharedData();
    }

    private void onGoogleAIDGetFailed(String error) {
        Logger.logMessage(error, MessageType.E);

        // A failed lookup only logs; the chain still continues to shared data, and AFDI stays as
        // it was.
        getSharedData();
    }

    private void getSharedData() {
        SharedDataProvider.getSharedData(context, new IAsyncTaskHandler<SharedData>() {

            @Override
            public void onSuccess(SharedData sharedData) {
                onSharedDataSuccess(sharedData);
            }

            @Override
            public void onFailed(String reason) {
                onSharedDataFailed(reason);
            }
        });
    }

    private void onSharedDataSuccess(SharedData sharedData) {
        if (receivedSharedData) {
            Logger.logMessage("SharedData is already received", MessageType.E);
            return;
        }
        receivedSharedData = true;

        // Null arrives from onSharedDataFailed; null fields are skipped so they do not overwrite
        // values already in idSet.
        if (sharedData != null) {
            if (sharedData.UID_shared == null) {
                Logger.logMessage("Received UID_shared is null", MessageType.I);
            } else {
                idSet.UID_shared = sharedData.UID_shared;
            }

            if (sharedData.AFDI_shared == null) {
                Logger.logMessage("Received AFDI_shared is null", MessageType.I);
            } else {
                idSet.AFDI_shared = sharedData.AFDI_shared;
            }
        } else {
            Logger.logMessage("Received sharedData is null", MessageType.I);
        }

        // Reload previous ids from cache
        idSet.UID_previous = idSetCacheProvider.uidPrevious();
        idSet.AFDI_previous = idSetCacheProvider.afdiPrevious();

        // Runs on whichever thread delivered the shared-data result, not necessarily the thread
        // that called build.
        buildResultHandler.onSuccess(idSet);
    }

    private void onSharedDataFailed(String reason) {
        Logger.logMessage(reason, MessageType.E);
        onSharedDataSuccess(null); // resume chain
    }

}
