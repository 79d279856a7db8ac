/*
 * Records the outcome of a preinit call against its charge and, when the call failed, reports back
 * through a charge response. After a null check, updateChargeAfterPreinit takes one of three
 * paths: the response carries error text, the response has a status id of 1 or 4, or neither. Both
 * failure paths update charge statuses, rebuild a response from the stored request through
 * buildChargeResponse, save it, and send it to the queue named by the charge_response_queue
 * setting. The remaining path marks the preinit as executed and stores the external id.
 */
package com.torvator.ruru.components.charge;

import com.torvator.ruru.common.data.ChargeRequest;
import com.torvator.ruru.common.data.ChargeResponse;
import com.torvator.ruru.common.data.PreinitResponse;
import com.torvator.ruru.common.data.enums.ChargeCpaStatus;
import com.torvator.ruru.common.data.enums.ChargeProgressStatus;
import com.torvator.ruru.common.data.enums.RuruStatus;
import com.torvator.ruru.components.database.DbServiceSingleton;
import com.torvator.ruru.components.initialization.ConfigManagementSingleton;
import com.torvator.ruru.components.jms.JmsSender;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataAccessException;
import org.springframework.jms.JmsException;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point or context lookup its own instance. The instance
 * holds only its injected collaborators, so instances share no charge state.
 */
@Component
@Scope("prototype")
public class Charge {
    private final static Logger logger = Logger.getLogger(Charge.class.getName());
    /**
     * Configuration key that is looked up at send time; its value names the queue that receives
     * charge responses.
     */
    private final static String CFG_CHARGE_RESPONSE_QUEUE = "charge_response_queue";
    private final DbServiceSingleton db;
    private final JmsSender sender;
    private final ConfigManagementSingleton config;

    @Autowired
    public Charge(DbServiceSingleton db, JmsSender sender, ConfigManagementSingleton config){
        this.db = db;
        this.sender = sender;
        this.config = config;
    }

    /**
     * This method commits charge data updating changes after preinit request executed
     *
     * @param preinitResponse mapped preinit request
     */
    public int updateChargeAfterPreinit(PreinitResponse preinitResponse) {
        // A null response has no guid, so the error is stored under the placeholder guid noGuid
        // and nothing else is updated.
        if (preinitResponse == null) {
            String msg = "get null for preinitResponse while updating charge";
            logger.log(Level.WARNING, msg);
            this.db.registerErrors("noGuid", msg, "");
            return 0;
        }
        try {
            String error = preinitResponse.getError();
            if (error != null && !error.isEmpty()) {
                String msg = String.format("Preinit request is erroneous %s", error);
                logger.log(Level.SEVERE, msg);
                db.registerErrors(preinitResponse.getChargedGuid(), msg, "");
                // The result of this status update is this path's return value, and it is returned
                // even when building or sending the response below fails.
                int updatedStatus = this.db.updateChargeStatus(
                        preinitResponse.getChargedGuid(),
                        ChargeProgressStatus.INITIALIZATION_ERROR,
                        RuruStatus.ERROR);
                try {
                    // The response is saved before it is sent, so a stored record exists even if
                    // the queue send throws. The charge moves to RESPONSE_SENT only after both
                    // steps succeed.
                    ChargeResponse response = this.buildChargeResponse(preinitResponse.getChargedGuid());
                    response.setCpaStatus(ChargeCpaStatus.ERROR.getStringStatus());
                    response.setCpaErrorText("Error on executing preinit request");
                    this.db.saveChargeResponse(response);
                    this.sender.sendMessage(this.config.getValue(CFG_CHARGE_RESPONSE_QUEUE), response);
                    this.db.updateChargeStatus(response.getGuid(), ChargeProgressStatus.RESPONSE_SENT, RuruStatus.ERROR);
                    return updatedStatus;
                } catch (Exception e) {
                    String unknownMsg = "Unknown exception on preinit error";
                    logger.log(Level.SEVERE, unknownMsg, e);
                    this.db.registerErrors(preinitResponse.getChargedGuid(), unknownMsg, e.getMessage());
                    return updatedStatus;
                }
            } else {
                Integer status = preinitResponse.getStatus_id();
                // Comparing with Integer.valueOf(...).equals tolerates a null status id:
                // equals(null) is false for both checks, so a null id goes to the last branch.
                if (Integer.valueOf(1).equals(status) || Integer.valueOf(4).equals(status)) {
                    logger.log(Level.WARNING, "Preinit fail on " + preinitResponse.getChargedGuid());
                    db.updateChargeStatus(
                            preinitResponse.getChargedGuid(),
                            ChargeProgressStatus.PREINIT_ERROR,
                            RuruStatus.ERROR);
                    // Unlike the error-text path, this path does not move the charge to
                    // RESPONSE_SENT, and the method ends by returning 0.
                    try {
                        ChargeResponse response = this.buildChargeResponse(preinitResponse.getChargedGuid());
                        response.setCpaStatus(ChargeCpaStatus.ERROR.getStringStatus());
                        response.setCpaErrorText("Preinit request was responded with " + preinitResponse.getStatus_id());
                        this.db.saveChargeResponse(response);
                        this.sender.sendMessage(this.config.getValue(CFG_CHARGE_RESPONSE_QUEUE), response);
                    } catch (Exception e){
                        String unknownMsg = "Exception on creating charge response and sending it";
                        logger.log(Level.SEVERE, unknownMsg, e);
                        this.db.registerErrors(preinitResponse.getChargedGuid(), unknownMsg, e.getMessage());
                    }
                } else {
                    // Statuses are written before the external id. setChargeExternalId records its
                    // own database failures and returns 0 instead of throwing.
                    this.db.updateChargeStatus(preinitResponse.getChargedGuid(), ChargeProgressStatus.PREINIT_EXECUTED,
                            RuruStatus.WAITING);
                    this.db.setChargeExternalId(preinitResponse);
                    logger.log(Level.INFO, "Charge statuses saved after preinit executed for " + preinitResponse.getChargedGuid());
                }
            }
        } catch ( JmsException e){
            String msg = "Exception in sending charge response";
            logger.log(Level.SEVERE, msg, e);
            db.registerErrors(preinitResponse.getChargedGuid(), msg, e.getMessage());
        } catch (DataAccessException e) {
            String msg = "Exception in updating charge after executing preInit request";
            logger.log(Level.SEVERE, msg, e);
            db.registerErrors(preinitResponse.getChargedGuid(), msg, e.getMessage());
        }
        return 0;
    }

    /**
     * Rebuilds a response from the stored request: the charge level loses its first three
     * characters (a six-character level keeps its last three), and the partner id, service name
     * and short number are copied. A null request or a level shorter than three characters makes
     * this throw; both callers wrap it in catch (Exception).
     */
    private ChargeResponse buildChargeResponse(String orderId) {
        ChargeRequest request = db.getChargeDataByGuid(orderId);
        ChargeResponse response = new ChargeResponse(
                request.getChargeLevel().substring(3),
                orderId,
                request.getMsisdn()
        );
        response.setPartnerId(request.getPartnerId());
        response.setServiceName(request.getServiceName());
        response.setShortNumber(request.getShortNumber());
        return response;
    }
}
