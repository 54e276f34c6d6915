/*
 * Plain holders for a payment transaction request and its reply, with public fields and no logic.
 * Every Request value, amount and date included, is a string.
 */
package com.mivador.school.data;

import com.google.gson.annotations.SerializedName;

public class PhiCommerceModel {

    public static class Request {

        public String merchantId;
        public String merchantTxnNo;
        public String secureHash;
        public String transactionType;
        public String returnURL;
        public String txnDate;
        public String amount;
        public String currencyCode;
        public String payType;
        public String customerEmailID;
        public String customerMobileNo;
    }

    public static class Response {

        /**
         * Gson fills each Response field from the JSON key named in its annotation.
         */
        @SerializedName("responseCode")
        public String responseCode;

        @SerializedName("tranCtx")
        public String tranCtx;

        @SerializedName("redirectURI")
        public String redirectURI;

        @SerializedName("respDescription")
        public String respDescription;

        /**
         * It has no annotation, so Gson reads it under its own field name, and as a JSON boolean
         * rather than a string like the others.
         */
        public boolean secureHash;
    }
}
