/*
 * Requests go through send, which queues them until the binding to the store's service completes;
 * onServiceConnected then replays them in order, and each is packed into a Bundle for
 * sendBillingRequest. The store's immediate answer goes to the request's onResponse. An answer
 * that carries a request id also parks the request in mSentRequests until the RESPONSE_CODE
 * broadcast arrives, and onReceive then hands that code to responseCodeReceived. An IN_APP_NOTIFY
 * broadcast triggers a GET_PURCHASE_INFORMATION request, whose answer returns as
 * PURCHASE_STATE_CHANGED and goes straight to ResponseHandler. setContext must run before any
 * request, because send binds and reads the package name through mContext.
 */
package com.peltevel.rtapdroid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.peltevel.dungeons.Consts;
import com.peltevel.dungeons.Consts.ResponseCode;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to Google Play's billing service (in-app billing, version 1): binds it on the first
 * request, sends the requests, receives the store's broadcasts on the context that setContext
 * gives, and hands what comes back on through ResponseHandler.
 */
public class BillingService extends BroadcastReceiver implements ServiceConnection {
    private static final String TAG = "BillingService";
    /**
     * One generator shared by every GET_PURCHASE_INFORMATION request for its nonce.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private Context mContext;
    /**
     * Null until onServiceConnected, and null again after a disconnect or a RemoteException; send
     * treats null as not connected and queues the request.
     */
    private IMarketBillingService mService;
    /** Requests waiting for the connection to the store. */
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
    /** Requests whose response code the store sends later, by request id. */
    private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

    /** One request to the store, named by its BILLING_REQUEST method. */
    abstract class BillingRequest {
        private final String mMethod;

        BillingRequest(String method) {
            mMethod = method;
        }

        /**
         * Runs after send has put the method, API version and package name, so it adds only the
         * method's own keys; the default adds none, which is all CHECK_BILLING_SUPPORTED needs.
         */
        void addParams(Bundle request) {
        }

        /** The store's immediate answer. */
        void onResponse(ResponseCode responseCode, Bundle response) {
        }

        /** The response code that the store broadcasts later for this request. */
        void responseCodeReceived(ResponseCode responseCode) {
        }
    }

    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mDeveloperPayload;

        RequestPurchase(String productId, String developerPayload) {
            super("REQUEST_PURCHASE");
            mProductId = productId;
            mDeveloperPayload = developerPayload;
        }

        @Override
        void addParams(Bundle request) {
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            if (mDeveloperPayload != null) {
                request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
            }
        }

        @Override
        void onResponse(ResponseCode responseCode, Bundle response) {
            // Any code but RESULT_OK reaches the observer at once through responseCodeReceived,
            // the same path a later broadcast code takes, and no buy page is opened.
            if (responseCode != ResponseCode.RESULT_OK) {
                responseCodeReceived(responseCode);
                return;
            }
            // On RESULT_OK the response holds the buy page's PendingIntent; the purchase's final
            // code comes later by broadcast.
            PendingIntent pendingIntent =
                    response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
            ResponseHandler.buyPageIntentResponse(pendingIntent);
        }

        @Override
        void responseCodeReceived(ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    /** Restores the user's past purchases; the observer names this type, nothing sends one yet. */
    public class RestoreTransactions {
    }

    /**
     * The store's later answers reach onReceive only once this registration is in place.
     */
    public void setContext(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
        filter.addAction(Consts.ACTION_NOTIFY);
        filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
        context.registerReceiver(this, filter);
    }

    public void checkBillingSupported() {
        send(new BillingRequest("CHECK_BILLING_SUPPORTED") {
            @Override
            void onResponse(ResponseCode responseCode, Bundle response) {
                // Only RESULT_OK counts as supported; every other code, including RESULT_ERROR for
                // an unknown number, reports false.
                ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK);
            }
        });
    }

    public void requestPurchase(String productId, String developerPayload) {
        send(new RequestPurchase(productId, developerPayload));
    }

    /**
     * Tells the store that these notifications were handled. startId is the id of the service
     * start that brought them; the store does not take it.
     */
    public void confirmNotifications(int startId, final String[] notifyIds) {
        send(new BillingRequest("CONFIRM_NOTIFICATIONS") {
            @Override
            void addParams(Bundle request) {
                request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, notifyIds);
            }
        });
    }

    /** Asks the store for the purchase behind a notification; it answers with a broadcast. */
    private void getPurchaseInformation(final String notifyId) {
        send(new BillingRequest("GET_PURCHASE_INFORMATION") {
            @Override
            void addParams(Bundle request) {
                // A fresh random nonce for each request; the signed purchase data carries it back.
                request.putLong(Consts.BILLING_REQUEST_NONCE, RANDOM.nextLong());
                // Asks about exactly one notification, the one whose IN_APP_NOTIFY broadcast led
                // here.
                request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, new String[] { notifyId });
            }
        });
    }

    private void send(BillingRequest request) {
        if (mService == null) {
            // Binds only for the first queued request, since a non-empty queue means a bind is
            // already under way and later requests just join it. If the bind fails, this request
            // is logged and dropped, not queued.
            if (mPendingRequests.isEmpty() && !mContext.bindService(
                    new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
                    this, Context.BIND_AUTO_CREATE)) {
                Log.w(TAG, "could not bind to the billing service");
                return;
            }
            mPendingRequests.add(request);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(Consts.BILLING_REQUEST_METHOD, request.mMethod);
        bundle.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
        bundle.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
        request.addParams(bundle);
        try {
            Bundle response = mService.sendBillingRequest(bundle);
            // An answer without a request id reads as -1 and is not tracked. A tracked request is
            // stored before onResponse runs, so the RESPONSE_CODE broadcast that follows can find
            // it.
            long requestId = response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1);
            if (requestId >= 0) {
                mSentRequests.put(requestId, request);
            }
            // The raw number maps through ResponseCode.valueOf: 1 gives RESULT_USER_CANCELED and
            // 42 gives RESULT_ERROR. A missing key reads as 0, which is RESULT_OK.
            request.onResponse(ResponseCode.valueOf(
                    response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE)), response);
        } catch (RemoteException e) {
            Log.w(TAG, "billing service died", e);
            // With the service dropped, the next send binds again; the request that failed is not
            // retried.
            mService = null;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IMarketBillingService.Stub.asInterface(service);
        BillingRequest request;
        // Any send can null mService on a RemoteException; the loop then stops and leaves the
        // remaining requests queued.
        while (mService != null && (request = mPendingRequests.poll()) != null) {
            send(request);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
            // remove hands each request its broadcast code at most once. A missing id reads as -1,
            // which is never stored, so that broadcast is ignored, as is any unknown id.
            BillingRequest request =
                    mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
            if (request != null) {
                // A missing code extra defaults to RESULT_ERROR's ordinal, so it maps back to
                // RESULT_ERROR.
                request.responseCodeReceived(ResponseCode.valueOf(intent.getIntExtra(
                        Consts.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal())));
            }
        } else if (Consts.ACTION_NOTIFY.equals(action)) {
            getPurchaseInformation(intent.getStringExtra(Consts.NOTIFICATION_ID));
        } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            // Signed data and signature are passed on as received; nothing here checks the
            // signature.
            ResponseHandler.purchaseResponse(intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
                    intent.getStringExtra(Consts.INAPP_SIGNATURE));
        }
    }
}
