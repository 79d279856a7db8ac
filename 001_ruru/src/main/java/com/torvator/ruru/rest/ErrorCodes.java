package com.torvator.ruru.rest;

/**
 * Error codes of the callback answer. OK must stay 0: rurugate compares the queued code with "0".
 */
public enum ErrorCodes {

    OK(0, "OK"),
    INVALID_SIGNATURE(1, "Invalid signature"),
    INVALID_AMOUNT(2, "Invalid amount"),
    UNKNOWN_ACTION(3, "Unknown action"),
    INTERNAL_ERROR(4, "Internal error");

    private final Integer code;
    private final String description;

    ErrorCodes(Integer code, String description) {
        this.code = code;
        this.description = description;
    }

    public Integer getCode() {
        return this.code;
    }

    public String getDescription() {
        return this.description;
    }
}
