/*
 * Handles signed callback requests at the root path. The action parameter picks the Init, Payment
 * or CancelInit handler, and that handler's CallbackResponse is returned as XML. For init, the
 * amount and external id are first checked against the charge request stored under that id. After
 * dispatch, the request fields joined with pipes, plus the response error code, are queued over
 * JMS, and then the callback is written to the database. A failure at either of those steps
 * replaces the response with a signed internal-error response, and the elapsed time of each stage
 * is logged.
 */
package com.torvator.ruru.rest;

import com.torvator.ruru.common.data.ChargeRequest;
import com.torvator.ruru.common.sign.Signer;
import com.torvator.ruru.jms.JmsSender;
import com.torvator.ruru.oracle.DbService;
import com.torvator.ruru.oracle.cfg.ConfigManagmentSingleton;
import com.torvator.ruru.rest.action.CancelInit;
import com.torvator.ruru.rest.action.Init;
import com.torvator.ruru.rest.action.Payment;
import com.torvator.ruru.rest.xml.CallbackResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Produces;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jms.JmsException;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CallbackController {

    private static final Logger logger = Logger.getLogger(CallbackController.class.getName());
    /**
     * Name of the config entry whose value is the signing secret.
     */
    private static final String CFG_SECRET = "secret";
    private static final String PARAM_NAME_ACTION = "action";
    private static final String PARAM_NAME_ID = "id";
    private static final String PARAM_NAME_EXTERNAL_ID = "externalId";
    private static final String PARAM_NAME_CODE = "code";
    private static final String PARAM_NAME_ACCOUNT = "account";
    private static final String PARAM_NAME_AMOUNT = "amount";
    private static final String PARAM_NAME_DATE = "date";
    private static final String PARAM_NAME_PARAMS = "params";
    private static final String PARAM_NAME_REASON = "reason";
    private static final String PARAM_NAME_SIGNATURE = "signature";
    private static final String ACTION_INIT = "init";
    private static final String ACTION_CANCEL_INIT = "cancelinit";
    private static final String ACTION_PAYMENT = "payment";
    @Autowired
    private Init init;
    @Autowired
    private Payment payment;
    @Autowired
    private CancelInit cancel;
    private final DbService db;
    private JmsSender sender;
    private final ConfigManagmentSingleton config;

    @Autowired
    public CallbackController(DbService db, JmsSender sender, ConfigManagmentSingleton config) {
        this.db = db;
        this.sender = sender;
        this.config = config;
    }

    @RequestMapping(value = "/", produces = MediaType.APPLICATION_XML_VALUE)
    @Produces(MediaType.APPLICATION_XML_VALUE)
    public @ResponseBody
    String getCallback(@RequestParam(value = PARAM_NAME_ACTION) String action,
            @RequestParam(value = PARAM_NAME_ID) String id,
            @RequestParam(value = PARAM_NAME_EXTERNAL_ID, required = false) String externalId,
            @RequestParam(value = PARAM_NAME_CODE, required = false) String code,
            @RequestParam(value = PARAM_NAME_ACCOUNT, required = false) String account,
            @RequestParam(value = PARAM_NAME_AMOUNT, required = false) String amount,
            @RequestParam(value = PARAM_NAME_DATE, required = false) String date,
            @RequestParam(value = PARAM_NAME_PARAMS, required = false) String params,
            @RequestParam(value = PARAM_NAME_REASON, required = false) String reason,
            @RequestParam(value = PARAM_NAME_SIGNATURE) String signatureFromRequest,
            HttpServletRequest request) throws JMSException {

        Long start = System.nanoTime();
        CallbackResponse serviceResponse = null;
        // Raw query string, or null if the request has none. It is passed to the handler and
        // stored with the callback as its url.
        String url = request.getQueryString();
        logger.log(Level.INFO, String.format("get query %s", url));

        // Missing optional parameters are appended as the text null, for example
        // init|42|g1|null|... This string is logged and, with the error code added, becomes the
        // queued message.
        String requestData = new StringBuilder(action).append("|").append(id).append("|").append(externalId).append("|").append(code).append("|").append(account).append("|").append(amount)
                .append("|").append(date).append("|").append(params).append("|").append(reason).append("|").append(signatureFromRequest).toString();
        logger.log(Level.INFO, "data to send " + requestData);
        Long step1 = System.nanoTime();

        // Matching is exact and case-sensitive, so Init or INIT falls to the default branch.
        switch (action) {
            case ACTION_INIT:
                // The check result is handed to the Init handler instead of being returned here.
                // The handler therefore builds the response even when the charge request is
                // missing or the amount differs.
                ErrorCodes errorCode = checkInitParameters(id, externalId, amount);
                serviceResponse = init.process(url, id, externalId, code, account, amount, date, params, signatureFromRequest, errorCode);
                break;
            case ACTION_PAYMENT:
                serviceResponse = payment.process(url, id, externalId, code, account, amount, date, params, signatureFromRequest);
                break;
            case ACTION_CANCEL_INIT:
                serviceResponse = cancel.process(url, id, externalId, reason, signatureFromRequest);
                break;
            default:
                // An unknown action returns at once, so nothing is queued or saved for it.
                return internalErrorOccurred(String.format("Exception. Unknown action - %s", action), ErrorCodes.UNKNOWN_ACTION).toString();
        }
        Long step2 = System.nanoTime();
        // The queued text is the request data with the handler's error code appended as the last
        // field.
        String textToSend = new StringBuilder(requestData).append("|").append(serviceResponse.getErrorCode()).toString();
        Long step25 = System.nanoTime();
        // JmsTemplate reports failures as the unchecked JmsException. On one, the error is
        // recorded against externalId and a signed INTERNAL_ERROR response replaces the handler's,
        // and the database insert is skipped.
        try {
            this.sender.sendMessage(textToSend);
        } catch (JmsException e) {
            String msg = "Exception on sending message to jms on " + action;
            this.db.registerErrors(externalId, msg, e.getMessage());
            return internalErrorOccurred(msg, ErrorCodes.INTERNAL_ERROR).toString();
        }

        Long step3 = System.nanoTime();
        // Runs only after the message is queued, so a failed insert still leaves that message on
        // the queue. The stored message is the serialized response.
        int savedCallbacks = this.db.insertCallback(url, action, serviceResponse.toString(), externalId, reason);

        // insertCallback returns 0 after an SQLException, and any count other than 1 gives a
        // signed INTERNAL_ERROR response.
        if (savedCallbacks != 1) {
            return internalErrorOccurred(String.format("Exception on saving callback for %s to db", id), ErrorCodes.INTERNAL_ERROR).toString();
        }
        long end = System.nanoTime();

        // Step 1 covers building requestData, step 2 the action handler, step 25 building the
        // message and step 3 the JMS send. The database insert shows only in the total.
        // Nanoseconds are divided by 1,000,000.0 to give milliseconds, so 2,500,000 ns logs as
        // 2.5.
        logger.log(Level.WARNING, "Callback response for " + action + "\n time is " + (end - start) / 1_000_000.0 + "\n step 1 " + (step1 - start) / 1_000_000.0 + "\n step 2 " + (step2 - step1) / 1_000_000.0 + "\n step 25 " + (step25 - step2) / 1_000_000.0 + "\n step 3 " + (step3 - step25) / 1_000_000.0 + "\n step 3 for " + requestData + "|" + serviceResponse.getErrorCode());

        return serviceResponse.toString();
    }

    /**
     * Builds an error response whose signature is computed over a list holding the code as text
     * and then the description, with the configured secret.
     */
    private CallbackResponse internalErrorOccurred(String msg, ErrorCodes error) {
        logger.log(Level.SEVERE, msg);
        CallbackResponse serviceResponse = new CallbackResponse();
        serviceResponse.setErrorCode(error.getCode());
        serviceResponse.setErrorDescription(error.getDescription());
        List<String> params = new ArrayList<>();
        params.add(error.getCode() + "");
        params.add(error.getDescription());
        // The secret comes from the config cache and is null here if no active secret row was
        // loaded.
        String signature = Signer.calcSignature(params, config.getValue(CFG_SECRET));
        serviceResponse.setSignature(signature);
        return serviceResponse;
    }

    /**
     * ruruId is used only in the log. The stored charge request is looked up by guid, which is the
     * externalId request parameter.
     */
    private ErrorCodes checkInitParameters(String ruruId, String guid, String amount) {
        ChargeRequest cr = db.getChargeDataByGuid(guid);

        // getChargeDataByGuid also returns null after a database error, so both cases give
        // INTERNAL_ERROR.
        if (cr == null) {
            logger.log(Level.WARNING, "Charge request is null for " + ruruId + " and " + guid);
            return ErrorCodes.INTERNAL_ERROR;
        }

        // The stored amount loses its dots before the comparison. For example, 12.50 becomes 1250,
        // so only a callback amount of exactly 1250 passes, and 12.50 or 1250.0 in the callback
        // does not.
        String crAmount = cr.getAmount().replace(".", "");

        // A missing amount parameter is null here and so always yields INVALID_AMOUNT.
        if (!crAmount.equals(amount)) {
            logger.log(Level.INFO, guid + " - amount from db " + cr.getAmount() + " does not equals to init callback " + amount);
            return ErrorCodes.INVALID_AMOUNT;
        }
        return ErrorCodes.OK;
    }
}
