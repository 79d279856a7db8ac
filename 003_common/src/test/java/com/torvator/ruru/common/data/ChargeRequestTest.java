/*
 * Unit checks of how ChargeRequest splits the pipe-separated charge text into fields and derives
 * the msisdn and amount from them.
 */
package com.torvator.ruru.common.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ChargeRequestTest {

    private static final String MESSAGE = "881000150|150|2026-12-18 10:00:00|guid-1|79161234567|partner1|title|cpa title|cpa text|desc|Service One|4444";

    @Test
    void readsTheFieldsOfTheMessage() {
        ChargeRequest request = new ChargeRequest(MESSAGE);
        assertEquals("881000150", request.getChargeLevel());
        assertEquals("guid-1", request.getGuid());
        // The msisdn drops the leading 7 of the text's 79161234567.
        assertEquals("9161234567", request.getMsisdn());
        assertEquals("partner1", request.getPartnerId());
        assertEquals("Service One", request.getServiceName());
        assertEquals("4444", request.getShortNumber());
        assertEquals(MESSAGE, request.getMessage());
        // A text whose last fields are empty must fail with ArrayIndexOutOfBoundsException.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new ChargeRequest("881000150|150|time|guid-1|79161234567|partner1|title||||"));
    }

    @Test
    void readsTheAmountFromTheChargeLevel() {
        // The last six digits of the level are the amount in hundredths: 000150 gives 1.50, 000050
        // gives 0.50 and 012345 gives 123.45.
        assertEquals("1.50", amount("881000150"));
        assertEquals("0.50", amount("881000050"));
        assertEquals("123.45", amount("881012345"));
    }

    private static String amount(String level) {
        return new ChargeRequest(MESSAGE.replace("881000150", level)).getAmount();
    }
}
