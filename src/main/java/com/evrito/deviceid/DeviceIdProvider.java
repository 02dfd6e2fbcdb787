/*
 * Public entry point that resolves a customer device id (CDID) and delivers at most one result per
 * getDeviceId call to the caller's handler on the main thread. A cached CDID is returned at once
 * when present. IdSetBuilder then builds an IdSet of current, previous and shared ids, and unless
 * those ids are unchanged, CustomerDeviceIdProvider is asked for a server CDID. Server success, or
 * a fallback after failures, then updates IdSetCacheProvider with previous ids, the CDID and the
 * shared ids. The resultReturned flag and returnedCustomerDeviceId are shared by all the callbacks
 * that decide what is delivered and cached.
 */
package com.evrito.deviceid;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.evrito.deviceid.logging.ILogHandler;
import com.evrito.deviceid.logging.MessageType;

import org.json.JSONArray;

public class DeviceIdProvider {

    /**
     * Pause in milliseconds between server retries, used when no valid delay is passed in.
     */
    private static final int REQUEST_ATTEMPT_DELAY_DEFAULT = 30000;
    /**
     * Number of failed server attempts tolerated before UID is returned, when no CDID is cached
     * yet.
     */
    private static final int FIRST_LAUNCH_CUSTOMER_ID_ATTEMPTS_AVAILABLE_DEFAULT = 3;
    private int requestAttemptDelay;
    /**
     * Reset to 0 each time a server request starts; onCustomerDeviceIdFailed increments it.
     */
    private int customerIdAttemptsFailed;
    private int firstLaunchCustomerIdAttemptsAvailable;
    private CustomerDeviceIdProvider customerDeviceIdProvider;
    private IAsyncTaskHandler<String> customerDeviceIdHandler;
    private IdSetCacheProvider idSetCacheProvider;
    private String serverUrl;
    private Context context;
    private IdSetBuilder idSetBuilder;
    /**
     * The id last delivered through onSuccess. cacheCustomerDeviceId caches this value over a
     * different one, so that the cache agrees with what the caller received. It is not reset
     * between calls.
     */
    private String returnedCustomerDeviceId;
    /**
     * Guard that lets only the first success or failure of a getDeviceId call reach the caller.
     */
    private boolean resultReturned;
    /**
     * Bound to the main looper; every callback to the caller and every log message is posted
     * through it.
     */
    private Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    public DeviceIdProvider(String serverUrl, Context context, ILogHandler logHandler) {
        this(serverUrl, context, REQUEST_ATTEMPT_DELAY_DEFAULT,
                FIRST_LAUNCH_CUSTOMER_ID_ATTEMPTS_AVAILABLE_DEFAULT, logHandler);
    }

    public DeviceIdProvider(String serverUrl, Context context, int requestAttemptDelay,
                            int firstLaunchCustomerIdAttemptsAvailable, final ILogHandler logHandler) {
        // Wraps logHandler so that each log message is posted to the main thread before it reaches
        // the caller's handler.
        Logger.init(new ILogHandler() {
            @Override
            public void onLog(final String tag, final String message, final MessageType messageType) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        logHandler.onLog(tag, message, messageType);
                    }
                });
            }
        });

        this.requestAttemptDelay = requestAttemptDelay;
        // A negative delay is replaced by 30000; zero is kept, which means retries follow each
        // other without any pause.
        if (requestAttemptDelay < 0) {
            Logger.logMessage("Received requestAttemptDelay is < 0: " + requestAttemptDelay + ", use default: " + REQUEST_ATTEMPT_DELAY_DEFAULT, MessageType.W);
            this.requestAttemptDelay = REQUEST_ATTEMPT_DELAY_DEFAULT;
        }

        this.firstLaunchCustomerIdAttemptsAvailable = firstLaunchCustomerIdAttemptsAvailable;
        // Values below 1 are replaced by the default, so passing 0 gives 3 attempts.
        if (firstLaunchCustomerIdAttemptsAvailable < 1) {
            Logger.logMessage("Received firstLaunchCustomerIdAttemptsAvailable is < 1: " + firstLaunchCustomerIdAttemptsAvailable + " ", MessageType.W);
            this.firstLaunchCustomerIdAttemptsAvailable = FIRST_LAUNCH_CUSTOMER_ID_ATTEMPTS_AVAILABLE_DEFAULT;
        }

        this.context = context;
        idSetCacheProvider = new IdSetCacheProvider(context);
        idSetBuilder = new IdSetBuilder(context, idSetCacheProvider);
        this.serverUrl = serverUrl;
        Logger.logMessage("DeviceId version is " + DeviceIdVersion.VERSION, MessageType.I);
    }


    /***
     * Returns the customer device id through the handler; the result is cached.
     * @param customerDeviceIdHandler - asyncTaskHandler
     */
    public void getDeviceId(IAsyncTaskHandler<String> customerDeviceIdHandler) {
        // Cleared so this call can deliver a result; returnedCustomerDeviceId is deliberately left
        // as it was.
        resultReturned = false;
        this.customerDeviceIdHandler = customerDeviceIdHandler;
        // A fresh provider per call, so this call's request data and handler live in their own
        // instance.
        customerDeviceIdProvider = new CustomerDeviceIdProvider(serverUrl, requestAttemptDelay);
        final String uidExclusive = new UidProvider(context).getDeviceUid();
        final String customerDeviceIdCache = idSetCacheProvider.customerDeviceId();

        // customer device id can be null
        if (customerDeviceIdCache != null) {
            Logger.logMessage("customerDeviceId from cache: " + customerDeviceIdCache, MessageType.I);
            // The cached CDID is delivered at once, but the build below still runs so that the
            // caches and the server stay updated; later results for this call are only logged.
            returnCustomerDeviceIdSuccess(customerDeviceIdCache);
        }

        idSetBuilder.build(uidExclusive, new IAsyncTaskHandler<IdSet>() {
            @Override
            public void onSuccess(IdSet idSet) {
                onIdSetSuccess(idSet, customerDeviceIdCache);
            }

            @Override
            public void onFailed(final String errorMessage) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        returnCustomerDeviceIdFailed(errorMessage);
                    }
                });
            }
        });
    }


    private void onIdSetSuccess(IdSet idSet, String customerDeviceIdCache) {
        logIdSetSuccess(idSet);

        // An invalid URL ends the call with failure, which is only logged if a cached CDID was
        // already delivered.
        if (!customerDeviceIdProvider.isServerUrlValid()) {
            returnCustomerDeviceIdFailed("serverUrl: " + serverUrl + " is invalid");
            return;
        }

        // When the current ids match their previous values, no server request is made and no cache
        // is written.
        if (isIdSetCacheRelevant(idSet)) {
            Logger.logMessage("idSet from cache is relevant", MessageType.I);
            return;
        }

        String desiredId;
        // Desired id priority is the cached CDID, then UID_shared, then UID. For example, with no
        // cache and UID_shared "S", the server is asked for "S", and "S" is delivered right away.
        if (customerDeviceIdCache != null) { //as desired we want to send last saved customer device id
            desiredId = customerDeviceIdCache;
            Logger.logMessage("desiredId is customerDeviceIdCache: " + desiredId, MessageType.I);
        } else if (idSet.UID_shared != null) {
            desiredId = idSet.UID_shared;
            Logger.logMessage("desiredId is idSet.UID_shared: " + desiredId, MessageType.I);
            // Delivers UID_shared before the server answers; a later server value is then only
            // cached, not delivered.
            onUidSharedExists(idSet);
        } else {
            desiredId = idSet.UID;
            Logger.logMessage("desiredId is idSet.UID: " + desiredId, MessageType.I);
        }

        getCustomerDeviceId(desiredId, idSet, new IAsyncTaskHandler<String>() {
            @Override
            public void onSuccess(String customerDeviceId) {
                onCustomerDeviceIdSuccess(customerDeviceId, idSet, customerDeviceIdCache);
            }

            @Override
            public void onFailed(String errorMessage) {
                onCustomerDeviceIdFailed(idSet, customerDeviceIdCache);
            }
        });
    }

    private void onUidSharedExists(IdSet idSet) {
        Logger.logMessage("idSet.UID_shared returned as CDID: " + idSet.UID_shared, MessageType.I);
        returnCustomerDeviceIdSuccess(idSet.UID_shared);
    }

    private void getCustomerDeviceId(String desiredId, IdSet idSet, IAsyncTaskHandler<String> taskHandler) {
        // Resets the failure count for this request, so the attempt limit applies to each
        // getDeviceId call.
        customerIdAttemptsFailed = 0;
        // Tokens are added in this order: UID, UID_previous, shared UID, AFDI, AFDI_previous,
        // shared AFDI. Nulls are skipped and duplicates are kept, so a UID equal to UID_shared
        // appears twice.
        final JSONArray idArray = new JSONArray();

        if (idSet.UID != null) {
            idArray.put(idSet.UID);
        }

        if (idSet.UID_previous != null) {
            idArray.put(idSet.UID_previous);
        }

        // UID_shared from cache takes priority over the one in idSet
        String uidShared = idSetCacheProvider.uidShared();
        if (uidShared != null) {
            idArray.put(uidShared);
        } else if (idSet.UID_shared != null) {
            idArray.put(idSet.UID_shared);
        }

        if (idSet.AFDI != null) {
            idArray.put(idSet.AFDI);
        }

        if (idSet.AFDI_previous != null) {
            idArray.put(idSet.AFDI_previous);
        }

        String afdiShared = idSetCacheProvider.afdiShared();
        if (afdiShared != null) {
            idArray.put(afdiShared);
        } else if (idSet.AFDI_shared != null) {
            idArray.put(idSet.AFDI_shared);
        }

        customerDeviceIdProvider.getCustomerDeviceIdServer(desiredId, idArray, taskHandler);
    }

    private boolean isIdSetCacheRelevant(IdSet idSet) {
        // True when each of UID and AFDI is null or equal to its previous value; for example UID
        // "a", UID_previous "a" and AFDI null give true.
        return (idSet.UID == null || idSet.UID.equals(idSet.UID_previous)) &&
                (idSet.AFDI == null || idSet.AFDI.equals(idSet.AFDI_previous));
    }

    /**
     * Fallback caching after server failure. Previous ids are always saved. Without a cached CDID,
     * UID_shared, or else UID, becomes both the CDID and the shared UID, and the shared AFDI
     * prefers AFDI_shared over AFDI. With a cached CDID, values are only compared and logged.
     */
    private void processCacheOnCdidFailed(IdSet idSet, String customerDeviceIdCache) {
        cachePreviousIds(idSet);

        if (customerDeviceIdCache == null) {
            if (idSet.UID_shared == null) {
                cacheCustomerDeviceId(idSet.UID);
                Logger.logMessage("customerDeviceIdCache is null, idSet.UID cached as CDID", MessageType.I);
                idSetCacheProvider.setUidShared(idSet.UID);
            } else {
                cacheCustomerDeviceId(idSet.UID_shared);
                Logger.logMessage("customerDeviceIdCache is null, but UID_shared exist, idSet.UID_shared cached as CDID", MessageType.I);
                idSetCacheProvider.setUidShared(idSet.UID_shared);
            }

            if (idSet.AFDI_shared != null) {
                idSetCacheProvider.setAfdiShared(idSet.AFDI_shared);
            } else if(idSet.AFDI != null) {
                idSetCacheProvider.setAfdiShared(idSet.AFDI);
            }

        } else {
            checkSharedDataInCache(idSet);
        }
    }

    /**
     * Without a cached CDID, the received id is cached as the CDID, subject to
     * cacheCustomerDeviceId. The shared UID takes UID_shared, or else the received id.
     */
    private void processCacheOnCdidSuccess(IdSet idSet, String customerDeviceIdReceived, String customerDeviceIdCache) {
        cachePreviousIds(idSet);

        if (customerDeviceIdCache == null) {
            cacheCustomerDeviceId(customerDeviceIdReceived);
            Logger.logMessage("customerDeviceIdCache is null, customerDeviceIdReceived cached ", MessageType.I);

            if (idSet.UID_shared != null) {
                idSetCacheProvider.setUidShared(idSet.UID_shared);
            } else {
                idSetCacheProvider.setUidShared(customerDeviceIdReceived);
            }

            if (idSet.AFDI_shared != null) {
                idSetCacheProvider.setAfdiShared(idSet.AFDI_shared);
            } else if (idSet.AFDI != null) {
                idSetCacheProvider.setAfdiShared(idSet.AFDI);
            }


        } else {
            // A mismatch is only logged; the cached CDID stays as it is.
            if (!(customerDeviceIdCache.equals(customerDeviceIdReceived))) {
                Logger.logMessage("customerDeviceIdReceived is not equal to customerDeviceIdCache", MessageType.W);
            }
            checkSharedDataInCache(idSet);
        }
    }

    /**
     * Keeps the cache consistent with what the caller got. With no cache and UID_shared "S", "S"
     * is delivered first; when the server later answers "C", "S" is cached, not "C".
     */
    private void cacheCustomerDeviceId(String customerDeviceIdToCache) {
        if (returnedCustomerDeviceId == null) {
            idSetCacheProvider.setCustomerDeviceId(customerDeviceIdToCache);
            Logger.logMessage("returnedCustomerDeviceId is null, cache: " + customerDeviceIdToCache, MessageType.I);
        } else if (returnedCustomerDeviceId.equals(customerDeviceIdToCache)) {
            idSetCacheProvider.setCustomerDeviceId(customerDeviceIdToCache);
            Logger.logMessage("returnedCustomerDeviceId is equals to " + customerDeviceIdToCache + " cached this value", MessageType.I);
        } else {
            Logger.logMessage("returnedCustomerDeviceId: " + returnedCustomerDeviceId + " is not equals to "
                    + customerDeviceIdToCache + " cached returnedCustomerDeviceId", MessageType.W);
            idSetCacheProvider.setCustomerDeviceId(returnedCustomerDeviceId);
        }
    }


    /**
     * Only logs mismatches between cached and fresh shared ids; it never writes the cache.
     */
    private void checkSharedDataInCache(IdSet idSet) {
        String UID_shared_cache = idSetCacheProvider.uidShared();
        if (UID_shared_cache != null && !UID_shared_cache.equals(idSet.UID_shared)) {
            Logger.logMessage("UID_shared_cache is not equal to UID_shared", MessageType.W);
        }

        String AFDI_shared_cache = idSetCacheProvider.afdiShared();
        if (AFDI_shared_cache != null && !AFDI_shared_cache.equals(idSet.AFDI_shared)) {
            Logger.logMessage("AFDI_shared_cache is not equal to AFDI_shared", MessageType.W);
        }
    }

    /**
     * Writes a previous id only when it differs from the cached one; a null current id leaves the
     * cached previous value untouched.
     */
    private void cachePreviousIds(IdSet idSet) {
        if (idSet.UID != null) {
            String UID_prev_Cache = idSetCacheProvider.uidPrevious();
            if (!idSet.UID.equals(UID_prev_Cache)) {
                idSetCacheProvider.setUidPrevious(idSet.UID);
                Logger.logMessage("UID: " + idSet.UID + ", is not equals to UID_previous from cache: " + UID_prev_Cache + ", new value cached.", MessageType.I);
            }
        }

        if (idSet.AFDI != null) {
            String AFDI_prev_Cache = idSetCacheProvider.afdiPrevious();
            if (!idSet.AFDI.equals(AFDI_prev_Cache)) {
                idSetCacheProvider.setAfdiPrevious(idSet.AFDI);
                Logger.logMessage("AFDI: " + idSet.AFDI + ", is not equals to AFDI_previous from cache: " + AFDI_prev_Cache + ", new value cached.", MessageType.I);
            }
        }
    }


    private void onCustomerDeviceIdSuccess(String customerDeviceId, IdSet idSet, String customerDeviceIdCache) {
        Logger.logMessage("onCustomerDeviceIdSuccess. customerDeviceId: " + customerDeviceId, MessageType.I);
        processCacheOnCdidSuccess(idSet, customerDeviceId, customerDeviceIdCache);
        // A cached CDID wins over the server value. Since that cached id was already delivered at
        // the start, this delivery is then only logged.
        returnCustomerDeviceIdSuccess(customerDeviceIdCache != null ? customerDeviceIdCache : customerDeviceId);
    }

    private void onCustomerDeviceIdFailed(IdSet idSet, final String customerDeviceIdCache) {
        // With a cached CDID, failures are ignored here, although the provider keeps retrying on
        // its own.
        if (customerDeviceIdCache != null) //has cdid in cache, don't need to wait callback from server
            return;

        // With 3 attempts allowed, failures 1 and 2 only count up. Failure 3 makes the count 3 and
        // triggers the fallback below. Failure 4 raises it to 4, and later failures change
        // nothing.
        if (customerIdAttemptsFailed <= firstLaunchCustomerIdAttemptsAvailable) {
            customerIdAttemptsFailed++;

            final int permissionCheckResult = context.getPackageManager()
                    .checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName());

            // Without this permission the offline check is skipped, and the failure only counts
            // toward the limit.
            if (permissionCheckResult != PackageManager.PERMISSION_GRANTED) {
                Logger.logMessage("Couldn't check connection state. Permission ACCESS_NETWORK_STATE not granted", MessageType.E);
            } else if (!NetworkUtils.isConnected(context)) {
                Logger.logMessage("There is no connection to network. Return idSet.UID as CDID.", MessageType.I);
                processCacheOnCdidFailed(idSet, customerDeviceIdCache);
                returnCustomerDeviceIdSuccess(idSet.UID);
            } else {
                Logger.logMessage("CDID request failed, but there is connection to network. Try again", MessageType.I);
            }
        }

        // Equality, not >=, so the fallback runs once, when the count first reaches the limit.
        if (customerIdAttemptsFailed == firstLaunchCustomerIdAttemptsAvailable) {
            Logger.logMessage("CDID request failed " + firstLaunchCustomerIdAttemptsAvailable + " times. Return idSet.UID", MessageType.I);
            processCacheOnCdidFailed(idSet, customerDeviceIdCache);
            returnCustomerDeviceIdSuccess(idSet.UID);
        }

    }

    private void returnCustomerDeviceIdSuccess(final String customerDeviceId) {
        if (resultReturned) {
            Logger.logMessage("CDID: " + customerDeviceId + " already returned", MessageType.I);
            return;
        }

        Logger.logMessage("returnCustomerDeviceIdSuccess: " + customerDeviceId, MessageType.I);
        resultReturned = true;
        // Recorded before the post, so that cacheCustomerDeviceId sees the delivered id even
        // before the caller's callback runs.
        returnedCustomerDeviceId = customerDeviceId;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customerDeviceIdHandler.onSuccess(customerDeviceId);
            }
        });

    }

    private void returnCustomerDeviceIdFailed(final String errorMessage) {
        if (resultReturned) {
            Logger.logMessage("customerDeviceId already returned", MessageType.I);
            return;
        }
        resultReturned = true;

        Logger.logMessage("onCustomerDeviceIdFailed: " + errorMessage, MessageType.E);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customerDeviceIdHandler.onFailed(errorMessage);
            }
        });
    }

    private void logIdSetSuccess(IdSet idSet) {
        String newLine = System.getProperty("line.separator");
        Logger.logMessage("onIdSetSuccess. idSet is:"
                + newLine + "UID: " + idSet.UID
                + newLine + "UID_previous: " + idSet.UID_previous
                + newLine + "UID_shared: " + idSet.UID_shared
                + newLine + "AFDI: " + idSet.AFDI
                + newLine + "AFDI_previous: " + idSet.AFDI_previous
                + newLine + "AFDI_shared: " + idSet.AFDI_shared, MessageType.I);
    }

    private void runOnUiThread(Runnable runnable) {
        // The runnable is always posted rather than run inline, so callbacks arrive later on the
        // main thread, even when this is called from the main thread.
        uiThreadHandler.post(runnable);
    }

}
