/*
 * Handles a cancel-init callback. The response starts at OK, the inherited signature check may
 * downgrade it, and the body is then filled with the current time and the passed ids before the
 * response is signed. The response signature covers the error code and description as they stand
 * after the check, so a failed check is part of the signed values. Spring creates a new instance
 * each time this prototype bean is obtained and injects the configuration through the constructor.
 */
package com.torvator.ruru.rest.action;

import com.torvator.ruru.oracle.cfg.ConfigManagmentSingleton;
import com.torvator.ruru.rest.ErrorCodes;
import com.torvator.ruru.rest.xml.CallbackResponse;
import com.torvator.ruru.rest.xml.ResponseBody;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
public class CancelInit extends BaseAction {

    private static final Logger logger = Logger.getLogger(CancelInit.class.getName());

    /**
     * Configuration key for the shared secret, which is used both to verify the incoming URL and
     * to sign the reply.
     */
    private static final String CFG_SECRET = "secret";

    private ConfigManagmentSingleton config;

    @Autowired
    CancelInit(ConfigManagmentSingleton config) {
        this.config = config;
    }

    public CallbackResponse process(String url,
            String id,
            String externalId,
            String reason,
            String signature) {

        logger.log(Level.INFO, "process cancel init callback");

        CallbackResponse serviceResponse = new CallbackResponse();

        //Этот метод устанавливает errorCode и errorDescription в случае чего
        serviceResponse.setErrorCode(ErrorCodes.OK.getCode());
        serviceResponse.setErrorDescription(ErrorCodes.OK.getDescription());

        //---ДОПОЛНИТЕЛЬНАЯ ПРОВЕРКА ПОДПИСИ---
        serviceResponse = checkSignature(url, signature, config.getValue(CFG_SECRET), "Error on signature creation", serviceResponse);

        //предварительно установим время
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // This is local server time in the 19-character pattern above. The same string goes into
        // the body and into the signature, so the two agree.
        String date = sdf.format(new Date());

        //---ФОРМИРОВАНИЕ ТЕЛА ОТВЕТА---
        ResponseBody responseBody = new ResponseBody();
        responseBody.setDate(date);
        responseBody.setExternalId(externalId);
        responseBody.setId(id);

        serviceResponse.setBody(responseBody);

        //Формируем список параметров для подсчета подписи ответа
        List<String> myParams = new ArrayList<String>();

        // The receiver must join these five values in this order (code, description, date,
        // external id, id) to verify the signature; unlike Init and Payment, there is no amount or
        // info.
        myParams.add(serviceResponse.getErrorCode().toString());
        myParams.add(serviceResponse.getErrorDescription());
        myParams.add(date);
        myParams.add(serviceResponse.getBody().getExternalId());
        myParams.add(serviceResponse.getBody().getId());

        //Подсчитали и установили новую подпись
        String mySignature = calcSignature(myParams, config.getValue(CFG_SECRET), serviceResponse);
        // If the calculation failed, this value is empty and the error fields now hold
        // INTERNAL_ERROR.
        serviceResponse.setSignature(mySignature);

        logger.log(Level.INFO, "return service response for cancel init callback");

        return serviceResponse;
    }
}
