/*
 * Handles a payment callback. The response starts at OK, the inherited signature check may change
 * the error fields, and the body is filled from the request with info fixed to "success". The
 * response is then signed over seven values in a fixed order. The flow matches Init except that
 * the starting code is always OK here. The signing secret comes from the injected configuration,
 * and a fresh prototype instance is created per lookup.
 */
package com.torvator.ruru.rest.action;

import com.torvator.ruru.oracle.cfg.ConfigManagmentSingleton;
import com.torvator.ruru.rest.ErrorCodes;
import com.torvator.ruru.rest.xml.CallbackResponse;
import com.torvator.ruru.rest.xml.ResponseBody;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Задачи - обрабатывает сам запрос и готовит ответ
 */
@Component
@Scope("prototype")
public class Payment extends BaseAction {
    
    private static final Logger logger = Logger.getLogger(Payment.class.getName());
    
    private static final String SUCCESS_INFO = "success";
    /**
     * Configuration key for the shared secret used both for the incoming check and for the
     * outgoing signature.
     */
    private static final String CFG_SECRET = "secret";
    
    private ConfigManagmentSingleton config;

    @Autowired
    Payment(ConfigManagmentSingleton config){
        this.config = config;
    }
    
    public CallbackResponse process(String url,
                                    String id,
                                    String externalId,
                                    String code,
                                    String account,
                                    String amount,
                                    String date,
                                    String params,
                                    String signature) {

        logger.log(Level.INFO, "start processing for payment callback");
        
        CallbackResponse serviceResponse = new CallbackResponse();

        //Этот метод устанавливает errorCode и errorDescription в случае чего
        serviceResponse.setErrorCode(ErrorCodes.OK.getCode());
        serviceResponse.setErrorDescription(ErrorCodes.OK.getDescription());
        
        //---ДОПОЛНИТЕЛЬНАЯ ПРОВЕРКА ПОДПИСИ---
        serviceResponse = checkSignature(url, signature, config.getValue(CFG_SECRET), "Error on signature creation", serviceResponse);

        
        //---ФОРМИРОВАНИЕ ТЕЛА ОТВЕТА---
        ResponseBody responseBody = new ResponseBody();
        
        // An unparsable or missing amount yields 0, not an error, so "12.5" becomes 0 because
        // Long.valueOf rejects decimals.
        responseBody.setAmount(getLong(amount));
        responseBody.setDate(date);
        responseBody.setExternalId(externalId);
        responseBody.setId(id);
        // Info is "success" regardless of the error code set by the signature check.
        responseBody.setInfo(SUCCESS_INFO);
        
        serviceResponse.setBody(responseBody);
        
        //---УСТАНОВКА НОВОЙ ПОДПИСИ---
        //Формируем список параметров для подсчета подписи ответа
        List<String> myParams = new ArrayList<String>();
        
        // The signed order is code, description, amount, date, external id, info, id. The code and
        // description are read after the check, so a rejected request is signed with its
        // INVALID_SIGNATURE values.
        myParams.add(serviceResponse.getErrorCode().toString());
        myParams.add(serviceResponse.getErrorDescription());
        // getLong never returns null, so toString here cannot fail on the amount.
        myParams.add(serviceResponse.getBody().getAmount().toString());
        myParams.add(serviceResponse.getBody().getDate());
        myParams.add(serviceResponse.getBody().getExternalId());
        myParams.add(SUCCESS_INFO);
        myParams.add(serviceResponse.getBody().getId());
        
        //Подсчитали и установили новую подпись
        String mySignature = calcSignature(myParams, config.getValue(CFG_SECRET), serviceResponse);
        // The signature is empty when calculation fails, and in that case the error fields now
        // report INTERNAL_ERROR.
        serviceResponse.setSignature(mySignature);
        
        logger.log(Level.INFO, "sending response to payment callback");
        
        return serviceResponse;
    }
}
