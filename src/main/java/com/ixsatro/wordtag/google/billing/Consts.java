/*
 * Holds the action names, intent extras, bundle keys and numeric codes the billing classes
 * exchange with the Market, plus enums that turn its integer codes into names.
 */
package com.ixsatro.wordtag.google.billing;

// Names and codes of the Market's in-app billing protocol, version 2
public class Consts {

    /**
     * The order is the Market's numbering: valueOf(int) picks by position, so moving a constant
     * changes which code it names.
     */
    public enum ResponseCode {
        RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

        /**
         * Overloads the built-in valueOf(String); 0 gives RESULT_OK, 6 RESULT_ERROR, and -1 or 7
         * also RESULT_ERROR rather than throwing.
         */
        public static ResponseCode valueOf (int index) {
            return index >= 0 && index < values().length ? values()[index] : RESULT_ERROR;
        }
    }

    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED;

        public static PurchaseState valueOf (int index) {
            // 0 gives PURCHASED and 2 REFUNDED; any other number, such as 3, is treated as
            // CANCELED.
            return index >= 0 && index < values().length ? values()[index] : CANCELED;
        }
    }

    /**
     * Bind action, sent only to the MARKET_PACKAGE app by bindToMarketBilling.
     */
    public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    public static final String MARKET_PACKAGE = "com.android.vending";
    public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    // Intent extras of the broadcasts
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String INAPP_SIGNED_DATA = "inapp_signed_data";

    // Keys of the billing requests and their answers
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_ITEM_TYPE = "ITEM_TYPE";
    public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String BILLING_REQUEST_NONCE = "NONCE";
    public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
}
