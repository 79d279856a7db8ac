/*
 * Handles an init callback. Unlike the other actions, it takes the starting error code from the
 * caller, and the inherited signature check may replace that code with INVALID_SIGNATURE or
 * INTERNAL_ERROR. It then builds a body from the amount, date, guid and ruru id, with info fixed
 * to "init". Finally it signs seven response values with the configured secret. The signed error
 * fields are read after the check, so the signature always covers the code actually returned.
 * Spring creates a new prototype instance per lookup and injects the configuration through the
 * constructor.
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
 * Задачи - обрабатывает сам init запрос и генерит ответ
 */
@Component
@Scope("prototype")
public class Init extends BaseAction {

    private static final Logger logger = Logger.getLogger(Init.class.getName());

    private static final String INIT_ACTION = "init";
    /**
     * Configuration key for the shared secret used to check the request URL and to sign the
     * response.
     */
    private static final String CFG_SECRET = "secret";

    private ConfigManagmentSingleton config;

    @Autowired
    Init(ConfigManagmentSingleton config) {
        this.config = config;
    }

    public CallbackResponse process(String url, String ruruId, String guid, String code, String account, String amount, 
            String date, String params, String signature, ErrorCodes errorCode) {
        logger.log(Level.INFO, "process init callback");

        CallbackResponse serviceResponse = new CallbackResponse();

        //Код ответа задаётся до проверки подписи, чтобы ошибка проверки не затиралась
        serviceResponse.setErrorCode(errorCode.getCode());
        serviceResponse.setErrorDescription(errorCode.getDescription());

        //---ДОПОЛНИТЕЛЬНАЯ ПРОВЕРКА ПОДПИСИ---
        serviceResponse = checkSignature(url, signature, config.getValue(CFG_SECRET), "Error on signature creation", serviceResponse);
          
        //---ФОРМИРОВАНИЕ ТЕЛА ОТВЕТА---
        ResponseBody responseBody = new ResponseBody();
        
        // A null or non-numeric amount becomes 0, so for example "abc" is both returned and signed
        // as amount 0.
        responseBody.setAmount(getLong(amount));
        responseBody.setDate(date);
        responseBody.setExternalId(guid);
        responseBody.setId(ruruId);

        // The info value is fixed, so it is identical for every init response whatever the error
        // code.
        responseBody.setInfo(INIT_ACTION);

        serviceResponse.setBody(responseBody);

        //---УСТАНОВКА НОВОЙ ПОДПИСИ---
        //Формируем список параметров для подсчета подписи ответа
        List<String> myParams = new ArrayList<String>();

        // These seven values must stay in this order for the receiver to rebuild the signature.
        // The amount is the parsed Long turned back into text, so "0050" is signed as "50".
        myParams.add(serviceResponse.getErrorCode().toString());             //errorCode
        myParams.add(serviceResponse.getErrorDescription());                 //errorDescription
        myParams.add(serviceResponse.getBody().getAmount().toString());      //amount
        myParams.add(serviceResponse.getBody().getDate());                   //date
        myParams.add(serviceResponse.getBody().getExternalId());             //external_id
        // Adds the constant rather than reading getInfo back; both hold the same value set above.
        myParams.add(INIT_ACTION);                                           //info
        myParams.add(serviceResponse.getBody().getId());                     //id

        String mySignature = calcSignature(myParams, config.getValue(CFG_SECRET), serviceResponse);
        // If calculation failed, the signature is empty and the error fields were overwritten with
        // INTERNAL_ERROR after the list above was built.
        serviceResponse.setSignature(mySignature);

        logger.log(Level.INFO, "returning response for init callback");

        return serviceResponse;

    }
}
