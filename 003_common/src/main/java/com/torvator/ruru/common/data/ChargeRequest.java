/*
 * Turns a pipe-separated charge message into named fields and keeps the raw text, which toString
 * returns unchanged. The constructor reads positions 0, 3, 4, 5, 10 and 11 once. getAmount later
 * turns the charge level into a decimal amount string.
 */
package com.torvator.ruru.common.data;

public class ChargeRequest {

    private String message;

    private String chargeLevel;
    private String guid;
    private String msisdn;
    private String partnerId;
    private String serviceName;
    private String shortNumber;

    public ChargeRequest(String message) { //clientData=$level$|$amount$|$txTime$|$guid$|$msisdn$|$partnerId$|$smsTitle$|$smsCpaTitle$|$smsCpaText$|$serviceDesc$|$serviceTitle$|$sc$
        this.message = message;
        // The bar is escaped because split takes a regex. Trailing empty fields are dropped, so a
        // message that yields fewer than 12 pieces throws ArrayIndexOutOfBoundsException.
        String[] fields = message.split("\\|");

        this.chargeLevel = fields[0];
        this.guid = fields[3];
        this.msisdn = fields[4];
        this.partnerId = fields[5];
        this.serviceName = fields[10];
        this.shortNumber = fields[11];

    }

    public String getMessage() {
        return this.message;
    }

    public String getChargeLevel() {
        return this.chargeLevel;
    }

    public String getGuid() {
        return this.guid;
    }

    public String getMsisdn() {
        // The trimmed value is stored back, so '79001234567' becomes '9001234567', and later calls
        // leave that 10-character value as it is.
        if (msisdn.length() > 10) {
            msisdn = msisdn.substring(1);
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

    public String getAmount() {
        String amount = this.getChargeLevel();
        // Drops a three-character prefix, and the last two digits become the fraction. Zeros are
        // then stripped two at a time while the next character is also '0'. For '881000150' this
        // gives '0001.50', then '1.50'. For '881000050' it gives '0000.50', then '0.50', because a
        // zero before the dot is kept.
        String integerPart = amount.substring(3, amount.length() - 2);
        String fractionPart = amount.substring(amount.length() - 2);
        amount = integerPart + "." + fractionPart;
        int index = 0;
        Character zero = '0';
        Character first = amount.charAt(index);
        Character second = amount.charAt(index + 1);
        while (zero.equals(first) && zero.equals(second)) {
            index++;
            first = amount.charAt(index);
            second = amount.charAt(index + 1);
        }
        if (zero.equals(first) && !second.equals('.')) {
            index++;
        }
        amount = amount.substring(index);
        return amount;
    }

    public String toString() {
        return this.message;
    }

}
