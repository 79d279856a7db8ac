/*
 * XML reply sent back for a callback: the error code and description, a signature, a callback flag
 * and a nested ResponseBody. JAXB maps the properties through annotations on the setters under the
 * ServiceResponse root element. One JAXBContext is built once when the class loads and shared by
 * every instance. toString marshals the object to XML with a new marshaller, and if marshalling
 * fails it falls back to a plain field listing.
 */
package com.torvator.ruru.rest.xml;

import java.io.StringWriter;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * "ServiceResponse"
 * Ответ на callback: код и описание ошибки, подпись и тело ответа
 */
@XmlRootElement(name = "ServiceResponse") //<ServiceResponse>
public class CallbackResponse {

    private static final Logger logger = Logger.getLogger(CallbackResponse.class.getName());
    /**
     * Built once in the static block and shared; it stays null if initialization fails, and that
     * failure is only logged.
     */
    private static JAXBContext jaxbContext;

    /**
     * Null until a caller sets it; every action shown sets it before reading it back.
     */
    private Integer errorCode;
    /**
     * The defaults are empty strings and "false", so these elements carry a value even when a
     * caller never sets them.
     */
    private String errorDescription = "";
    private String signature = "";
    private String willCallback = "false";
    private ResponseBody body;

    static {
        try {
            jaxbContext = JAXBContext.newInstance(CallbackResponse.class);
        } catch (JAXBException e) {
            logger.log(Level.SEVERE, "Jaxb initialization failed", e);
        }
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    /**
     * Element names come from setter annotations, so the getter and setter must stay a matching
     * pair for JAXB to see the property.
     */
    @XmlElement(name = "ErrorCode")
    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    @XmlElement(name = "ErrorDescription")
    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public String getSignature() {
        return signature;
    }

    @XmlElement(name = "Signature")
    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getWillCallback() {
        return willCallback;
    }

    @XmlElement(name = "WillCallback")
    public void setWillCallback(String willCallback) {
        this.willCallback = willCallback;
    }

    public ResponseBody getBody() {
        return body;
    }

    @XmlElement(name = "ResponseBody")
    public void setBody(ResponseBody body) {
        this.body = body;
    }

    @Override
    public String toString() {
        try {
            Writer w = new StringWriter();
            // A new Marshaller is created on each call because marshallers are not thread-safe,
            // while the shared context is.
            Marshaller m = jaxbContext.createMarshaller();
            m.marshal(this, w);
            return w.toString();
        } catch (JAXBException e) {
            logger.log(Level.WARNING, "Exception occurred on converting CallbackResponse to xml ", e);
            // Fallback when marshalling throws, so logging a response still yields its field
            // values.
            return "CallbackResponse{" +
                    "errorCode=" + errorCode +
                    ", errorDescription=" + errorDescription +
                    ", signature=" + signature +
                    ", willCallback=" + willCallback +
                    ", body=" + body +
                    '}';
        }
    }
}
