/*
 * Gives each status constant an integer code: 0 to 7 in declaration order, then UNKNOWN at 10.
 * Codes 8 and 9 are unassigned, so ordinal() differs from getStatus for UNKNOWN.
 */
package com.torvator.ruru.common.data.enums;

public enum RuruStatus {

    WAITING(0),
    INIT(1),
    PAYMENT(2),
    CANCELINIT(3),
    SUCCESS_AFTER_CHECK(4),
    ERROR_AFTER_CHECK(5),
    IN_PROGRESS(6),
    ERROR(7),

    UNKNOWN(10);

    private Integer status;

    RuruStatus(Integer status) {
        this.status = status;
    }

    public Integer getStatus() {
        return this.status;
    }

}
