/*
 * Asks a server for the customer device id. It posts the desired id and a JSON array of known ids
 * as JSON to the server URL plus "/event", using a new background thread, and sends the parsed
 * device_uid to the handler's onSuccess. Every failure goes through one path: a non-200 code, an
 * I/O error, an empty or malformed body, or a nonzero rc is logged and passed to onFailed, then
 * followed by a sleep of the attempt delay and a fresh request. So one handler can get many
 * onFailed calls before a single onSuccess.
 */
package com.evrito.deviceid;

import android.webkit.URLUtil;

import com.evrito.deviceid.logging.MessageType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CustomerDeviceIdProvider {

    private String serverUrl;
    private IAsyncTaskHandler<String> taskHandler;
    private String desiredId;
    private JSONArray idArray;
    private int attemptDelay;

    CustomerDeviceIdProvider(String serverUrl, int requestAttemptDelay) {
        // Trailing slashes are stripped so that appending "/event" yields exactly one slash; for
        // example "host/api//" becomes "host/api".
        this.serverUrl = removeExtraUrlSlashes(serverUrl);
        this.attemptDelay = requestAttemptDelay;
    }

    /**
     * Recursive: each call removes one trailing slash until none is left, and an empty string
     * (including what an all-slash URL reduces to) is returned unchanged.
     */
    private String removeExtraUrlSlashes(String url) {
        if (url.length() == 0) {
            return url;
        }

        if (url.endsWith("/")) {
            return removeExtraUrlSlashes(url.substring(0, url.length() - 1));
        }
        return url;
    }

    void getCustomerDeviceIdServer(String desiredId,
                                   JSONArray idArray, IAsyncTaskHandler<String> taskHandler) {
        // These fields are read by every retry, so a later call on the same instance replaces the
        // data that pending retries will send and the handler they report to.
        this.taskHandler = taskHandler;
        this.idArray = idArray;
        this.desiredId = desiredId;

        sendCustomerDeviceIdRequest();
    }

    private void sendCustomerDeviceIdRequest() {
        final String url = serverUrl + "/event";
        // Each attempt gets its own thread, because onRequestFailed calls this again from the
        // thread of the request that just failed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final HttpURLConnection httpcon = (HttpURLConnection) new URL(url).openConnection();
                    final JSONObject object = generateRequestJson(idArray);

                    httpcon.setRequestMethod("POST");
                    httpcon.setDoOutput(true);
                    httpcon.setRequestProperty("Content-Type", "application/json");
                    httpcon.setConnectTimeout(5000);
                    httpcon.setReadTimeout(5000);

                    final OutputStreamWriter outputStream = new OutputStreamWriter(httpcon.getOutputStream());
                    outputStream.write(object.toString());
                    outputStream.flush();
                    outputStream.close();

                    final int code = httpcon.getResponseCode();

                    // Only 200 is read as a body; any other code, including other 2xx codes, takes
                    // the failure-and-retry path.
                    if (code == 200) {
                        final BufferedReader reader = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
                        final StringBuffer buffer = new StringBuffer();
                        String line;

                        try {
                            while ((line = reader.readLine()) != null) {
                                buffer.append(line);
                            }
                        } finally {
                            reader.close();
                        }
                        // The response is processed before disconnect, so the handler's onSuccess
                        // or onFailed runs on this worker thread.
                        processResponse(buffer.toString());
                    } else {
                        final String errorMessage = "Customer device id request to " + serverUrl + " returned response code: " + code;
                        onRequestFailed(errorMessage);
                    }
                    httpcon.disconnect();

                } catch (IOException e) {
                    onRequestFailed(e.toString());
                }
            }
        }).start();
    }

    private JSONObject generateRequestJson(JSONArray idArray) {
        final JSONObject object = new JSONObject();
        try {
            object.put("type", "in.device_identification");
            object.put("tokens", idArray);
            object.put("desired_uid", desiredId);
        } catch (JSONException e) {
            Logger.logMessage(e.toString(), MessageType.I);
        }
        return object;
    }


    private void processResponse(String response) {
        if (response == null || response.length() == 0) {
            onRequestFailed("response is null or empty");
            return;
        }

        try {
            final JSONObject obj = new JSONObject(response);
            // rc 0 means success; a missing or non-integer rc throws JSONException and so reaches
            // the failure path together with the raw response.
            final int returnCode = obj.getInt("rc");

            if (returnCode != 0) {
                final String errorMessage = obj.getString("error");
                onRequestFailed(errorMessage);
                return;
            }

            String customerDeviceId = obj.getString("device_uid");
            // user_uid is required as well: a body that has device_uid but no user_uid is treated
            // as a failure.
            final String userUid = obj.getString("user_uid");

            Logger.logMessage("device_uid: " + customerDeviceId, MessageType.I);
            Logger.logMessage("user_uid: " + userUid, MessageType.I);

            onRequestSuccess(customerDeviceId);

        } catch (JSONException e) {
            onRequestFailed(e.toString() + ". \nResponse: " + response);
        }
    }

    private void onRequestSuccess(String customerDeviceId) {
        Logger.logMessage("received customerDeviceId: " + customerDeviceId, MessageType.I);
        taskHandler.onSuccess(customerDeviceId);
    }

    private void onRequestFailed(String message) {
        Logger.logMessage(message, MessageType.E);
        taskHandler.onFailed(message);
        try {
            // The sleep blocks the failed request's thread, and then a new request thread starts.
            // Nothing here limits the number of retries, so they continue until a response
            // succeeds or the thread is interrupted.
            Thread.sleep(attemptDelay);
            sendCustomerDeviceIdRequest();
        } catch (InterruptedException e) {
            Logger.logMessage(e.toString(), MessageType.E);
        }
    }

    boolean isServerUrlValid() {
        // Validity is checked on the URL after its trailing slashes were removed.
        return URLUtil.isValidUrl(serverUrl);
    }
}
