/*
 * Gives each CPA outcome a fixed integer code from 0 to 4. getStringStatus returns it as text, for
 * example NOT_ENOUGH_MONEY gives '4'.
 */
package com.torvator.ruru.common.data.enums;

public enum ChargeCpaStatus {

    OK(0),
    ERROR(1),
    EXPIRED(2),
    BLACKLISTED(3),
    NOT_ENOUGH_MONEY(4);

    private Integer status;

    ChargeCpaStatus(Integer status) {
        this.status = status;
    }

    public Integer getStatus() {
        return this.status;
    }

    public String getStringStatus() { return this.status.toString(); }

}
