/*
 * Checks the text form of ChargeResponse: nine pipe fields in the order level, guid, msisdn,
 * partner, service, short number, cpa status, error text, end time.
 */
package com.torvator.ruru.common.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class ChargeResponseTest {

    @Test
    void isTheNinePipeSeparatedFields() throws Exception {
        // The first argument 150 becomes level 881000150, and the msisdn 9161234567 is written
        // back with a leading 7.
        ChargeResponse response = new ChargeResponse("150", "guid-1", "9161234567");
        response.setPartnerId("partner1");
        response.setServiceName("Service One");
        // The text null as short number prints as an empty field.
        response.setShortNumber("null");
        response.setCpaStatus("1");
        response.setCpaErrorText("user cancelled");
        response.setTxEnded("2026-12-18 01:00:00");
        // The end time prints as epoch milliseconds, parsed in the JVM's default time zone.
        long txEnded = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-18 01:00:00").getTime();
        assertEquals("881000150|guid-1|79161234567|partner1|Service One||1|user cancelled|" + txEnded, response.toString());
    }

    @Test
    void leavesTheEndTimeEmptyUntilSetAndTakesNowForUnreadableText() {
        ChargeResponse response = new ChargeResponse("5", "guid-1", "");
        assertEquals("881000005|guid-1|||||||", response.toString());
        assertEquals(0L, response.getTxEnded());
        // Text that cannot be read as a time, such as null, gives the current time.
        response.setTxEnded("null");
        assertTrue(Math.abs(System.currentTimeMillis() - response.getTxEnded()) < 10_000);
    }
}
