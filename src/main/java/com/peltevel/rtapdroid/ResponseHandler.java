/*
 * Each static entry point wraps one observer call in a Consumer, and post runs it on the
 * registered observer's Handler, so billing answers reach the observer on that handler's thread.
 */
package com.peltevel.rtapdroid;

import android.app.PendingIntent;

import com.peltevel.dungeons.Consts.ResponseCode;

import java.util.function.Consumer;

/**
 * Hands what BillingService receives from the store on to the registered PurchaseObserver, on
 * the observer's handler. Nothing is handed on while no observer is registered.
 */
public class ResponseHandler {
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        // Replacing or clearing the observer affects only answers posted afterwards.
        sPurchaseObserver = observer;
    }

    private static synchronized void post(Consumer<PurchaseObserver> call) {
        // The observer is read once under the lock, so a runnable already posted still calls the
        // observer that was registered when it was posted, even if register swaps it before the
        // handler runs.
        final PurchaseObserver observer = sPurchaseObserver;
        if (observer != null) {
            observer.post(() -> call.accept(observer));
        }
    }

    static void checkBillingSupportedResponse(boolean supported) {
        post(observer -> observer.onBillingSupported(supported));
    }

    static void buyPageIntentResponse(PendingIntent pendingIntent) {
        post(observer -> observer.startBuyPageActivity(pendingIntent));
    }

    static void purchaseResponse(String signedData, String signature) {
        post(observer -> observer.onPurchaseStateChange(signedData, signature));
    }

    static void responseCodeReceived(BillingService.RequestPurchase request,
            ResponseCode responseCode) {
        post(observer -> observer.onRequestPurchaseResponse(request, responseCode));
    }
}
