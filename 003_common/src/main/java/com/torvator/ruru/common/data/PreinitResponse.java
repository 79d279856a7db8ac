/*
 * Mutable bean filled in two steps. id and status_id are set from the preinit URL's JSON answer,
 * and their underscore names match the JSON keys. The caller then adds the HTTP status code, any
 * error text, the requested URL and the charge guid.
 */
package com.torvator.ruru.common.data;

/**
 * JSON answer of the preinit URL (id, status_id), plus what rurugate records about the call. toString
 * is the text stored by REST_PKG.INSERT_PREINIT.
 */
public class PreinitResponse {

    private String id;
    private Integer status_id;
    private String error;
    /**
     * Primitive int, so it reads 0 until set.
     */
    private int statusCode;
    private String requestedUrl;
    private String chargedGuid;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getStatus_id() {
        return this.status_id;
    }

    public void setStatus_id(Integer status_id) {
        this.status_id = status_id;
    }

    public String getError() {
        return this.error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getRequestedUrl() {
        return this.requestedUrl;
    }

    public void setRequestedUrl(String requestedUrl) {
        this.requestedUrl = requestedUrl;
    }

    public String getChargedGuid() {
        return this.chargedGuid;
    }

    public void setChargedGuid(String chargedGuid) {
        this.chargedGuid = chargedGuid;
    }

    @Override
    public String toString() {
        // requestedUrl is not part of this text, and any field never set prints as null.
        return "PreinitResponse{id=" + id + ", status_id=" + status_id + ", error=" + error + ", statusCode=" + statusCode
                + ", chargedGuid=" + chargedGuid + "}";
    }
}
