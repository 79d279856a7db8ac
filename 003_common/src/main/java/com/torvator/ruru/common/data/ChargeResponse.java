/*
 * Collects the outcome of a charge and renders it with toString as one pipe-separated line. The
 * order is charge level, guid, msisdn, partner, service, short number, CPA status, error text and
 * end time in epoch milliseconds. The constructor fixes level, guid and msisdn. Setters fill the
 * rest, whose defaults are empty strings. Null, empty or the literal 'null' print as nothing, so
 * the separators stay in place.
 */
package com.torvator.ruru.common.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChargeResponse {

    private final String chargeLevel;
    private final String guid;
    private String msisdn;
    private String partnerId = "";
    private String serviceName = "";
    private String shortNumber = "";
    private String cpaStatus = "";
    private String cpaErrorText = "";
    private Date txEnded;

    public ChargeResponse(String chargeLevel, String guid, String msisdn) {
        // Pads the numeric level to six digits after '881', so '150' becomes '881000150', the
        // layout ChargeRequest.getAmount reads. Input that is not numeric throws
        // NumberFormatException.
        this.chargeLevel = String.format("881%06d", Long.parseLong(chargeLevel));
        this.guid = guid;
        this.msisdn = msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public void setCpaStatus(String cpaStatus) {
        this.cpaStatus = cpaStatus;
    }

    public void setCpaErrorText(String cpaErrorText) {
        this.cpaErrorText = cpaErrorText;
    }

    public void setTxEnded(String txEnded) {
        // The pattern is parsed in the JVM default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // If parsing fails, the exception is swallowed and this current time stays as the end
        // time.
        Date date = new Date();
        try {
            date = sdf.parse(txEnded);
        } catch (ParseException e) {
        }
        this.txEnded = date;
    }

    public String getChargeLevel() {
        return this.chargeLevel;
    }

    public String getGuid() {
        return this.guid;
    }

    public String getMsisdn() {
        // A 10-digit number gets '7' in front and is stored back, so '9001234567' becomes
        // '79001234567'. This is the reverse of ChargeRequest's trim.
        if (msisdn.length() == 10) {
            msisdn = "7" + msisdn;
        }
        return msisdn;
    }

    public String getPartnerId() {
        return this.partnerId;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public String getShortNumber() {
        return this.shortNumber;
    }

    public String getCpaStatus() {
        return this.cpaStatus;
    }

    public String getCpaErrorText() {
        return this.cpaErrorText;
    }

    /**
     * Returns 0 when no end time was set, while toString prints an empty field in that case.
     */
    public Long getTxEnded() {
        if (txEnded != null) {
            return txEnded.getTime();
        }
        return 0L;
    }

    @Override
    public String toString() {
        // msisdn goes through getMsisdn so the '7' prefix applies. The other fields are read
        // directly.
        StringBuilder messageBuilder = new StringBuilder(show(chargeLevel))
                .append("|")
                .append(show(guid))
                .append("|")
                .append(show(getMsisdn()))
                .append("|")
                .append(show(partnerId))
                .append("|")
                .append(show(serviceName))
                .append("|")
                .append(show(shortNumber))
                .append("|")
                .append(show(cpaStatus))
                .append("|")
                .append(show(cpaErrorText))
                .append("|")
                .append(txEnded == null ? "" : txEnded.getTime());

        return messageBuilder.toString();
    }

    /**
     * Maps null, empty and the text 'null' to an empty string.
     */
    private String show(String s) {
        if (s == null || s.isEmpty() || s.equals("null")) {
            return "";
        }
        return s;
    }

}
