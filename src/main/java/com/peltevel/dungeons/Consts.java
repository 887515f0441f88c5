package com.peltevel.dungeons;

/** Names and codes of Google Play's in-app billing, version 1. */
public class Consts {

    /** The store's response codes, in the order of the numbers that it sends. */
    public enum ResponseCode {
        /**
         * The order is the protocol: valueOf maps the store's number by ordinal, so RESULT_OK must
         * stay first and no entry may be inserted or moved.
         */
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /** Maps the store's number to its code; an unknown number is RESULT_ERROR. */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = values();
            // An out-of-range number, e.g. -1 or 7, gives RESULT_ERROR instead of throwing.
            return index >= 0 && index < values.length ? values[index] : RESULT_ERROR;
        }
    }

    /**
     * Android refuses to bind an implicit service intent, so binding sets MARKET_PACKAGE on this
     * action too.
     */
    public static final String MARKET_BILLING_SERVICE_ACTION =
            "com.android.vending.billing.MarketBillingService.BIND";
    public static final String MARKET_PACKAGE = "com.android.vending";

    // The store's broadcasts and their extras
    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    public static final String ACTION_PURCHASE_STATE_CHANGED =
            "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    /**
     * These extras are read in BillingService.onReceive, by these exact names.
     */
    public static final String INAPP_REQUEST_ID = "request_id";
    public static final String INAPP_RESPONSE_CODE = "response_code";
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
    public static final String INAPP_SIGNATURE = "inapp_signature";

    // Keys of the requests to the store and of its answers
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    /**
     * send puts method, version and package name in every request Bundle before the request's own
     * keys.
     */
    public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String BILLING_REQUEST_NONCE = "NONCE";
    public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
    public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
}
