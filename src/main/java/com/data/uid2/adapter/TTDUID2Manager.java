/*
 * Wraps the UID2 SDK behind a singleton that turns a string map of options into an identity
 * request and reports every outcome as a plain string through one callback. startUID2 validates
 * its inputs and stores the subscription id, public key and callback. It initialises the SDK once,
 * optionally with a custom base URL, then picks one identifier and calls generateIdentity.
 * getAdvertisingToken and a later generateIdentity reuse those stored fields, so startUID2 must
 * succeed first.
 */
package com.data.uid2.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.uid2.UID2Manager;
import com.uid2.data.IdentityRequest;

import java.util.Map;

public class TTDUID2Manager {
    private static final String TAG = "TTDUID2Manager";
    /**
     * Created lazily on first getInstance call and shared by every caller afterwards.
     */
    private static TTDUID2Manager instance;
    /**
     * Set only after startUID2 validation passes; generateIdentity reads it on every later call.
     */
    private String subscriptionId;
    private String publicKey;
    private ResultCallback resultCallback;
    private IdentityRequest identityRequest;
    /**
     * Overwritten by each getAdvertisingToken call with whatever the SDK currently holds.
     */
    private String advertisingToken = "";

    public static TTDUID2Manager getInstance() {
        if (instance == null) {
            instance = new TTDUID2Manager();
        }
        return instance;
    }

    /**
     * Fails fast with a callback message when context is null or either key is empty, leaving any
     * earlier stored fields untouched.
     */
    public void startUID2(Context context, String subscriptionId, String publicKey, Map<String, String> options, ResultCallback resultCallback) {
        if (context == null) {
            resultCallback.result("context == null");
            return;
        } else if (TextUtils.isEmpty(subscriptionId) || TextUtils.isEmpty(publicKey)) {
            resultCallback.result("SubscriptionId or publicKey can't Empty");
            return;
        } else {
            this.subscriptionId = subscriptionId;
            this.publicKey = publicKey;
            this.resultCallback = resultCallback;
            if (options != null && !options.isEmpty()) {
                // The SDK is initialised at most once, so base URL options passed on later calls
                // have no effect.
                if (!UID2Manager.isInitialized()) {
                    try {
                        String baseUrl = null;
                        // ttd_test wins over ttd_server_url; an empty ttd_server_url value falls
                        // through to the default init.
                        if (options.containsKey("ttd_test")) {
                            baseUrl = "https://operator-integ.uidapi.com";
                        } else if (options.containsKey("ttd_server_url")) {
                            baseUrl = options.get("ttd_server_url");
                        }
                        if (!TextUtils.isEmpty(baseUrl)) {
                            UID2Manager.init(context, baseUrl);
                        } else {
                            UID2Manager.init(context);
                        }
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        // An init failure ends the call before any identifier is chosen.
                        resultCallback.result(throwable.getLocalizedMessage());
                        return;
                    }
                }

                // The first identifier found in the order phone, phone hash, email, email hash is used
                identityRequest = null;
                if (options.containsKey("ttd_phone")) {
                    String phone = options.get("ttd_phone");
                    if (!TextUtils.isEmpty(phone)) {
                        this.identityRequest = new IdentityRequest.Phone(phone);
                    }
                    // Logs only whether a value was given, never the value itself.
                    Log.i(TAG, "ttd_phone is set: " + !TextUtils.isEmpty(phone));
                }
                if (options.containsKey("ttd_phone_hash") && identityRequest == null) {
                    String phoneHash = options.get("ttd_phone_hash");
                    if (!TextUtils.isEmpty(phoneHash)) {
                        this.identityRequest = new IdentityRequest.PhoneHash(phoneHash);
                    }
                    Log.i(TAG, "ttd_phone_hash is set: " + !TextUtils.isEmpty(phoneHash));
                }
                if (options.containsKey("ttd_email") && identityRequest == null) {
                    String email = options.get("ttd_email");
                    if (!TextUtils.isEmpty(email)) {
                        this.identityRequest = new IdentityRequest.Email(email);
                    }
                    Log.i(TAG, "ttd_email is set: " + !TextUtils.isEmpty(email));
                }
                if (options.containsKey("ttd_email_hash") && identityRequest == null) {
                    String emailHash = options.get("ttd_email_hash");
                    if (!TextUtils.isEmpty(emailHash)) {
                        this.identityRequest = new IdentityRequest.EmailHash(emailHash);
                    }
                    Log.i(TAG, "ttd_email_hash is set: " + !TextUtils.isEmpty(emailHash));
                }

                // Reached when every identifier key is absent or empty.
                if (identityRequest == null) {
                    resultCallback.result("Email、EmailHash、Phone、PhoneHash 至少有一个要设置且不能为空");
                    return;
                }

                generateIdentity();
                return;
            } else {
                resultCallback.result("Email、EmailHash、Phone、PhoneHash 至少有一个要设置");
                return;
            }

        }
    }

    public void generateIdentity() {
        // Guards against a call before startUID2 has stored valid fields; the message is dropped
        // if no callback was ever stored.
        if (TextUtils.isEmpty(subscriptionId) || TextUtils.isEmpty(publicKey) || identityRequest == null) {
            if (resultCallback != null) {
                resultCallback.result("subscriptionId or publicKey or identityRequest is Empty");
            }
            return;
        }
        try {
            UID2Manager.getInstance().generateIdentity(identityRequest, subscriptionId, publicKey, uid2Result -> {
                // The SDK result is forwarded as its toString text, so success and failure both
                // arrive as strings.
                String result = uid2Result.toString();
                Log.i(TAG, "generateIdentity result: " + result);
                if (resultCallback != null) {
                    resultCallback.result(result);
                }
                return null;
            });
        } catch (Throwable throwable) {
            // Catches only errors thrown synchronously by the call itself, not ones reported later
            // through the lambda.
            throwable.printStackTrace();
            if (resultCallback != null) {
                resultCallback.result(throwable.getLocalizedMessage());
            }
        }
    }

    public interface ResultCallback {
        void result(String value);
    }

    public String getAdvertisingToken() {
        // Read fresh from the SDK on each call instead of reusing the cached field.
        advertisingToken = UID2Manager.getInstance().getAdvertisingToken();
        if (TextUtils.isEmpty(advertisingToken)) {
            // Starts a new generation but still returns the empty value read above; the new result
            // only arrives through the stored callback.
            generateIdentity();
        }
        Log.i(TAG, "AdvertisingToken: " + advertisingToken);
        return advertisingToken;
    }

    public void resetIdentity() {
        // Clears only the SDK identity; the stored request and keys remain, so generateIdentity
        // can run again.
        UID2Manager.getInstance().resetIdentity();
    }

}
