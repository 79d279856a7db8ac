/*
 * Gives each charge progress constant an integer code: 0 to 8 in declaration order, then UNKNOWN
 * at 10, so 9 is unassigned. Use getStatus, not ordinal(), which gives 9 for UNKNOWN.
 */
package com.torvator.ruru.common.data.enums;

public enum ChargeProgressStatus {

    REQUEST_RECEIVED(0),
    PREINIT_EXECUTED(1),
    INIT_RECEIVED(2),
    PAYMENT_RECEIVED(3),
    CANCELINIT_RECEIVED(4),
    STATUS_CHECK_EXECUTED(5),
    RESPONSE_SENT(6),
    INITIALIZATION_ERROR(7),
    PREINIT_ERROR(8),

    UNKNOWN(10);

    private Integer status;

    ChargeProgressStatus(Integer status) {
        this.status = status;
    }

    public Integer getStatus() {
        return this.status;
    }

}
