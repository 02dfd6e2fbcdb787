/*
 * String constants for the intent-based id-set exchange; SER_KEY is the extra from which
 * IdSetBroadcastReceiver reads SharedData.
 */
package com.evrito.deviceid;

class ExchangeServiceConsts {
    public static final String ID_SET_EXCHANGE = "android.intent.evrito.IdSetExchange";
    public final static String BROADCAST_ACTION = "evrito.broadcastRequest";
    public final static String SER_KEY = "com.evrito.deviceid.idSetSerKey";
    public final static String GET_ID_SET_SHARED = "getIdSetShared";
    public final static String REQUEST = "request";
    public final static String PERMISSION = "com.evrito.deviceid.permission.IdSetExchange";
}
