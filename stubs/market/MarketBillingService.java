/*
 * Plays the store's side inside the test process, so each answer and each broadcast is issued
 * during sendBillingRequest.
 */
package market;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IMarketBillingService;
import com.peltevel.dungeons.Consts;
import com.peltevel.dungeons.Consts.ResponseCode;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play's billing service (in-app billing, version 1): the service side of
 * IMarketBillingService. Billing is supported. It answers unpaid, a purchase being cancelled,
 * unless a test sets pay; a paid purchase is notified, and its signed data, built from the
 * request, is signed with a key of its own. It answers later through broadcasts on its context.
 */
public class MarketBillingService extends IMarketBillingService.Stub {
    /** Set only by a test's own call: purchases are then paid. */
    public boolean pay;
    /** The notifications that the app has confirmed. */
    public final Set<String> confirmed = new HashSet<String>();
    public final KeyPair keys;

    private final Context mContext;
    /** Product ids by notification id. */
    private final Map<String, String> mNotifications = new HashMap<String, String>();
    private long mLastRequestId;

    public MarketBillingService(Context context) throws GeneralSecurityException {
        mContext = context;
        // Signs with a key pair generated for each instance, unlike Google Play, which signs with
        // the key whose public half the developer console gives for the app.
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    @Override
    public Bundle sendBillingRequest(Bundle request) {
        long requestId = ++mLastRequestId;
        ResponseCode code = ResponseCode.RESULT_OK;
        ResponseCode later = ResponseCode.RESULT_OK; // broadcast later for the request
        String method = request.getString(Consts.BILLING_REQUEST_METHOD);
        Bundle response = new Bundle();
        String[] notifyIds = request.getStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS);
        switch (request.getInt(Consts.BILLING_REQUEST_API_VERSION) == 1 ? method : "") {
            case "CHECK_BILLING_SUPPORTED":
                break;
            case "REQUEST_PURCHASE":
                response.putParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT, PendingIntent.getActivity(
                        mContext, 0, new Intent("market.BUY_PAGE"), PendingIntent.FLAG_IMMUTABLE));
                // The final code is broadcast at once and no buy page is waited on, unlike Google
                // Play, which waits for the user to finish its buy page.
                later = pay ? ResponseCode.RESULT_OK : ResponseCode.RESULT_USER_CANCELED;
                if (pay) {
                    String notifyId = "notify" + requestId;
                    mNotifications.put(notifyId, request.getString(Consts.BILLING_REQUEST_ITEM_ID));
                    mContext.sendBroadcast(new Intent(Consts.ACTION_NOTIFY).putExtra(Consts.NOTIFICATION_ID, notifyId));
                }
                break;
            case "GET_PURCHASE_INFORMATION":
                String orders = "";
                for (String notifyId : notifyIds) {
                    orders += (orders.isEmpty() ? "" : ",") + String.format(
                            "{\"notificationId\":\"%s\",\"orderId\":\"order%s\",\"packageName\":\"%s\","
                                    + "\"productId\":\"%s\",\"purchaseTime\":%d,\"purchaseState\":0}",
                            notifyId, notifyId, request.getString(Consts.BILLING_REQUEST_PACKAGE_NAME),
                            mNotifications.get(notifyId), System.currentTimeMillis());
                }
                String data = String.format("{\"nonce\":%d,\"orders\":[%s]}",
                        request.getLong(Consts.BILLING_REQUEST_NONCE), orders);
                try {
                    Signature signer = Signature.getInstance("SHA1withRSA");
                    signer.initSign(keys.getPrivate());
                    signer.update(data.getBytes("UTF-8"));
                    mContext.sendBroadcast(new Intent(Consts.ACTION_PURCHASE_STATE_CHANGED)
                            .putExtra(Consts.INAPP_SIGNED_DATA, data)
                            .putExtra(Consts.INAPP_SIGNATURE, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)));
                } catch (Exception e) {
                    code = ResponseCode.RESULT_ERROR;
                }
                break;
            case "CONFIRM_NOTIFICATIONS":
                confirmed.addAll(Arrays.asList(notifyIds));
                break;
            default:
                code = ResponseCode.RESULT_DEVELOPER_ERROR;
        }
        response.putInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, code.ordinal());
        if (!"CHECK_BILLING_SUPPORTED".equals(method) && code == ResponseCode.RESULT_OK) {
            response.putLong(Consts.BILLING_RESPONSE_REQUEST_ID, requestId);
            mContext.sendBroadcast(new Intent(Consts.ACTION_RESPONSE_CODE)
                    .putExtra(Consts.INAPP_REQUEST_ID, requestId)
                    .putExtra(Consts.INAPP_RESPONSE_CODE, later.ordinal()));
        }
        return response;
    }
}
