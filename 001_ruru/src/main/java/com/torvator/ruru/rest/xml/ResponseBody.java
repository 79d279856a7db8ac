/*
 * Plain JAXB bean for the response body. The element names sit on the setters, so JAXB maps each
 * getter/setter pair as one property named Amount, Date, ExternalId, Id or Info, and the private
 * fields are not bound on their own.
 */
package com.torvator.ruru.rest.xml;

import javax.xml.bind.annotation.XmlElement;

/**
 * "ResponseBody" of the ServiceResponse: amount, date, externalId, id and info.
 */
public class ResponseBody {

    /**
     * Boxed, so an absent Amount stays null instead of 0.
     */
    private Long amount;
    private String date;
    private String externalId;
    private String id;
    private String info;

    public Long getAmount() {
        return amount;
    }

    @XmlElement(name = "Amount")
    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    @XmlElement(name = "Date")
    public void setDate(String date) {
        this.date = date;
    }

    public String getExternalId() {
        return externalId;
    }

    @XmlElement(name = "ExternalId")
    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getId() {
        return id;
    }

    @XmlElement(name = "Id")
    public void setId(String id) {
        this.id = id;
    }

    public String getInfo() {
        return info;
    }

    @XmlElement(name = "Info")
    public void setInfo(String info) {
        this.info = info;
    }
}
