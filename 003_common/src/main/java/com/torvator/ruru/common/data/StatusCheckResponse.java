/*
 * Two-field bean for the status URL's JSON answer; the underscore property names match the JSON
 * keys status_id and status_text.
 */
package com.torvator.ruru.common.data;

/**
 * JSON answer of the status URL; toString is the text stored by CHARGE_PKG.INSERT_STATUS_CHECK.
 */
public class StatusCheckResponse {

    /**
     * Boxed, so a missing status_id stays null and prints as null in toString.
     */
    private Integer status_id;
    private String status_text;

    public Integer getStatus_id() {
        return this.status_id;
    }

    public void setStatus_id(Integer status_id) {
        this.status_id = status_id;
    }

    public String getStatus_text() {
        return this.status_text;
    }

    public void setStatus_text(String status_text) {
        this.status_text = status_text;
    }

    @Override
    public String toString() {
        return "StatusCheckResponse{status_id=" + status_id + ", status_text=" + status_text + "}";
    }
}
