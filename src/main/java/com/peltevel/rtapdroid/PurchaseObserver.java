package com.peltevel.rtapdroid;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import com.peltevel.dungeons.Consts.ResponseCode;

/**
 * Receives the answers of Google Play's billing service. ResponseHandler hands each one on, and
 * it runs on the observer's handler.
 */
public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";
    private final Activity mActivity;
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(String signedData, String signature);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            ResponseCode responseCode);

    /**
     * Nothing calls this: ResponseHandler has no path for RestoreTransactions.
     */
    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            ResponseCode responseCode);

    /** Starts the store's buy page from the purchase intent that the store returned. */
    void startBuyPageActivity(PendingIntent pendingIntent) {
        try {
            // Needs an Activity: the buy page is started as an intent sender, with no fill-in
            // extras and no flags.
            mActivity.startIntentSender(pendingIntent.getIntentSender(), new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "error starting the buy page", e);
        }
    }

    /**
     * All of ResponseHandler's calls come through here, so the observer's methods run on this
     * handler's thread, e.g. the main thread for a Handler on the main looper.
     */
    void post(Runnable runnable) {
        mHandler.post(runnable);
    }
}
