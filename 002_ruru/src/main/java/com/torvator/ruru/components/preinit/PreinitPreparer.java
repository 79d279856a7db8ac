/*
 * Builds a signed preinit request URL for one order from configuration values plus the order's
 * amount and phone, then passes it with the order id to the shared TPS manager. Configuration is
 * read on every call, so changed values apply to the next order.
 */
package com.torvator.ruru.components.preinit;

import com.torvator.ruru.common.data.RequestTuple;
import com.torvator.ruru.common.sign.Signer;
import com.torvator.ruru.components.initialization.ConfigManagementSingleton;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class PreinitPreparer {
    private static final Logger logger = Logger.getLogger(PreinitPreparer.class.getName());

    /**
     * Keys read through ConfigManagementSingleton.getValue. The secret is used only for signing
     * and never appears in the URL.
     */
    private static final String CFG_BASEURL = "widget_url";
    private static final String CFG_SECRET = "secret";
    private static final String CFG_PARTNER_ID = "partner_id";
    private static final String CFG_SERVICE_ID = "service_id";
    private static final String CFG_WAY = "way";

    private final ConfigManagementSingleton config;
    private final PreinitTpsManager tpsManager;

    @Autowired
    public PreinitPreparer(ConfigManagementSingleton config, PreinitTpsManager tpsManager) {
        this.config = config;
        this.tpsManager = tpsManager;
    }

    /**
     * Values are appended as given, without URL encoding, and a null argument becomes the text
     * "null". For amount 100 the query starts "amount=100&partner_id=" and ends with
     * "phonenumber=" plus the phone.
     */
    public void prepareAndAddToQueue(String orderId, String amount, String phone) {
        logger.log(Level.INFO, "about to execute preInit request for " + orderId);

        String partnerId = config.getValue(CFG_PARTNER_ID);
        String serviceId = config.getValue(CFG_SERVICE_ID);
        String baseurl = config.getValue(CFG_BASEURL);
        String way = config.getValue(CFG_WAY);

        // The signature below is computed over this exact string, so parameter names, order
        // and values here must match what is appended to the URL below.
        String query = new StringBuilder()
            .append("amount").append("=").append(amount).append("&")
            .append("partner_id").append("=").append(partnerId).append("&")
            .append("service_id").append("=").append(serviceId).append("&")
            .append("order_id").append("=").append(orderId).append("&")
            .append("way").append("=").append(way).append("&")
            .append("phonenumber").append("=").append(phone)
            .toString();

        String signature = Signer.calcSignatureUrlEncoded(query, config.getValue(CFG_SECRET));

        // "?" is appended unconditionally, so the base URL must not already carry a query string.
        // The signature is always the last parameter.
        String url = new StringBuilder(baseurl)
            .append("?").append(query).append("&")
            .append("signature").append("=").append(signature)
            .toString();

        RequestTuple request = new RequestTuple(url, orderId);
        // addRequestToQueue also processes one queued request before it returns, so this call
        // blocks through the remote request and the database writes.
        tpsManager.addRequestToQueue(request);
    }
}
