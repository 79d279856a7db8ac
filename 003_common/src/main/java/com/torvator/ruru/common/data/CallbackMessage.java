/*
 * Immutable holder for one parsed callback text. It keeps the eleven values in the queue's field
 * order and does no parsing or checking itself.
 */
package com.torvator.ruru.common.data;

/**
 * A callback as ruru-rest queues it: action|id|externalId|code|account|amount|date|params|reason|signature|errorCode.
 * The guid is the callback's externalId. Absent values arrive as the text "null".
 */
public class CallbackMessage {

    /**
     * Every value is text, including amount, date and error code, so callers compare or parse them
     * themselves.
     */
    private final String action;
    private final String ruruId;
    private final String guid;
    private final String code;
    private final String account;
    private final String amount;
    private final String date;
    private final String params;
    private final String reason;
    private final String signature;
    private final String errorCode;

    /**
     * Arguments follow the queue text's order from action to error code. All eleven are Strings,
     * so swapping two of them compiles but silently misplaces fields.
     */
    public CallbackMessage(String action, String ruruId, String guid, String code, String account, String amount,
            String date, String params, String reason, String signature, String errorCode) {
        this.action = action;
        this.ruruId = ruruId;
        this.guid = guid;
        this.code = code;
        this.account = account;
        this.amount = amount;
        this.date = date;
        this.params = params;
        this.reason = reason;
        this.signature = signature;
        this.errorCode = errorCode;
    }

    public String getAction() {
        return this.action;
    }

    public String getGuid() {
        return this.guid;
    }

    public String getAccount() {
        return this.account;
    }

    public String getAmount() {
        return this.amount;
    }

    public String getDate() {
        return this.date;
    }

    public String getReason() {
        return this.reason;
    }

    public String getErrorCode() {
        return this.errorCode;
    }
}
