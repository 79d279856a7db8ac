/*
 * Runs one status check for a charge. It builds a signed query from the configured partner and
 * service ids, calls the remote status endpoint, records the answer and moves the charge to
 * STATUS_CHECK_EXECUTED. It then maps the returned status_id to a ruru status. For final outcomes
 * it saves a ChargeResponse built from the stored charge request and sends it to the configured
 * response queue, and only then writes RESPONSE_SENT with that status.
 */
package com.torvator.ruru.loss.check;

import com.torvator.ruru.common.data.ChargeRequest;
import com.torvator.ruru.common.data.ChargeResponse;
import com.torvator.ruru.common.data.StatusCheckResponse;
import com.torvator.ruru.common.data.enums.ChargeCpaStatus;
import com.torvator.ruru.common.data.enums.ChargeProgressStatus;
import com.torvator.ruru.common.data.enums.RuruStatus;
import com.torvator.ruru.common.sign.Signer;
import com.torvator.ruru.loss.JmsSender;
import com.torvator.ruru.loss.database.ConfigManagementSingleton;
import com.torvator.ruru.loss.database.DbServiceSingleton;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.jms.JmsException;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class RuruStatusCheck {

	private static final Logger logger = Logger.getLogger(RuruStatusCheck.class.getName());
	private static final String CFG_SECRET = "secret";
	private static final String CFG_PARTNER_ID = "partner_id";
	private static final String CFG_SERVICE_ID = "service_id";
	private static final String CFG_STATUS_URL = "status_url";
	private static final String CFG_WAY = "way";
	private static final String CFG_CHARGE_RESPONSE_QUEUE = "charge_response_queue";
	private final ConfigManagementSingleton config;
	private final DbServiceSingleton db;
	private final JmsSender sender;
	private final StatusCheckRequester requester;

	@Autowired
	public RuruStatusCheck(ConfigManagementSingleton config, DbServiceSingleton db, JmsSender sender,
			StatusCheckRequester requester) {
		this.config = config;
		this.db = db;
		this.sender = sender;
		this.requester = requester;
	}

	/**
	 * orderId is the charge guid. Exceptions from configuration, signing or the database are not
	 * caught here and reach the scan loop.
	 */
	public void request(String orderId, String amount, String phone) {

		logger.log(Level.INFO, "start executing status check for" + orderId);
		String partnerId = config.getValue(CFG_PARTNER_ID);
		String serviceId = config.getValue(CFG_SERVICE_ID);
		String statusUrl = config.getValue(CFG_STATUS_URL);

		// With partner P, service S and order O, the query is
		// partner_id=P&service_id=S&order_id=O. The signature is computed over exactly this string
		// with the configured secret and is appended as the last parameter.
		String query = new StringBuilder().append("partner_id").append("=").append(partnerId).append("&")
				.append("service_id").append("=").append(serviceId).append("&").append("order_id").append("=")
				.append(orderId).toString();

		String signature = Signer.calcSignatureUrlEncoded(query, config.getValue(CFG_SECRET));

		String url = new StringBuilder(statusUrl).append("?").append(query).
				append("&").append("signature").append("=").append(signature).toString();

		logger.log(Level.INFO, "preforming request for " + url);

		StatusCheckResponse response = requester.performStatusCheck(url, orderId);
		// A null answer ends the check with nothing recorded and the status left unchanged.
		if (response==null)
			return;
		db.registerStatusCheck(orderId, url, response);

		// Processing goes on only when exactly one row moved to STATUS_CHECK_EXECUTED. With 0 rows
		// the answer is still recorded, but no response is built or sent.
		int updated = db.updateChargeStatus(orderId, ChargeProgressStatus.STATUS_CHECK_EXECUTED);

		if (updated != 1) {
			return;
		}
		logger.log(Level.INFO, "get response for " + orderId + ", response status id= " + response.getStatus_id());

		processStatusCheckResponse(response, orderId);

	}

	/**
	 * Code 0 means success, codes 1 and 4 mean error, and codes 2, 3, 5, 6, 7 and the 999 fallback
	 * mean in progress. Anything else, including the 404 and 988 that the requester makes from
	 * HTTP errors, is registered as an error and marked UNKNOWN.
	 */
	private void processStatusCheckResponse(StatusCheckResponse response, String orderId) {
		RuruStatus rStatus = RuruStatus.UNKNOWN;
		// A missing status_id goes to the default branch as an unknown status.
		switch (response.getStatus_id() == null ? -1 : response.getStatus_id()) {
		case 0:
			// buildChargeResponse sits outside the try, so a failure loading the charge request
			// propagates to the scan loop and skips the final status update.
			ChargeResponse chargeResponseOnSuccess = buildChargeResponse(orderId);
			chargeResponseOnSuccess.setCpaStatus(ChargeCpaStatus.OK.getStringStatus());
			// The message is sent only after the charge response is saved. A save that throws or a
			// failed send leaves the ruru status as it is, so the charge is found lost and checked again.
			try {
				db.saveChargeResponse(chargeResponseOnSuccess);
				
				try {
					sender.sendMessage(config.getValue(CFG_CHARGE_RESPONSE_QUEUE), chargeResponseOnSuccess);
					
				} catch (JmsException e) {
					String msg = "chargeResponse success sent error for " + orderId;
					logger.log(Level.INFO, msg);
					db.registerErrors(orderId, msg, e.getMessage());
					return;
				}

			} catch (Exception e) {
				String msg = "Charge resposne after success status check for " + orderId + " was not saved to db";
				logger.log(Level.SEVERE, msg);
				db.registerErrors(orderId, msg, e.getMessage());
				return;
			}
			// Reached only when both the save and the send succeeded.
			rStatus = RuruStatus.SUCCESS_AFTER_CHECK;
			logger.log(Level.INFO, "chargeResponse success created , sent and statuses updated for " + orderId);
			break;
		case 1:
		case 4:
			ChargeResponse chargeResponseOnFail = buildChargeResponse(orderId);
			chargeResponseOnFail.setCpaStatus(ChargeCpaStatus.ERROR.getStringStatus());
			// The remote status_text becomes the error text sent to the queue.
			chargeResponseOnFail.setCpaErrorText(response.getStatus_text());
			
			try {
				db.saveChargeResponse(chargeResponseOnFail);
				try {
					sender.sendMessage(config.getValue(CFG_CHARGE_RESPONSE_QUEUE), chargeResponseOnFail);
				} catch (JmsException e) {
					String msg = "chargeResponse fail sent error for " + orderId;
					logger.log(Level.INFO, msg);
					db.registerErrors(orderId, msg, e.getMessage());
					return;
				}

			} catch (Exception e) {
				String msg = "Charge resposne after failed status check for " + orderId
						+ " was not saved to db";
				logger.log(Level.SEVERE, msg);
				db.registerErrors(orderId, msg, e
						.getMessage());
				return;
			}
			rStatus = RuruStatus.ERROR_AFTER_CHECK;
			logger.log(Level.INFO, "chargeResponse fail created, sent and statuses updated for " + orderId);
			break;
		case 2:
		case 3:
		case 5:
		case 6:
		case 7:
			// No charge response is built or sent for these codes; only the final status update
			// runs.
			rStatus = RuruStatus.IN_PROGRESS;
			logger.log(Level.INFO, "Check transaction status returned in_progress for " + orderId);
			break;
		case 999:
			rStatus = RuruStatus.IN_PROGRESS;
			logger.log(Level.INFO, "Check transaction status returned hystrix fallback for " + orderId);
			break;
		default:
			String msg = "Status check for " + orderId + " received unknown status - "
					+ response.getStatus_id() + " " + response.getStatus_text();
			logger.log(Level.SEVERE, msg);
			// An empty detail is passed because there is no exception here.
			db.registerErrors(orderId, msg, "");
			rStatus = RuruStatus.UNKNOWN;
			break;
		}

		// Runs for every branch that breaks. The early returns after a failed save or send skip
		// it.
		db.updateChargeStatus(orderId, ChargeProgressStatus.RESPONSE_SENT, rStatus);
	}

	private ChargeResponse buildChargeResponse(String orderId) {
		ChargeRequest request = db.getChargeDataByGuid(orderId);
		// substring(3) drops the first three characters of the stored charge level, so abc100
		// becomes 100. It throws if the level is shorter than three characters.
		ChargeResponse response = new ChargeResponse(request.getChargeLevel().substring(3), orderId, request.getMsisdn());
		response.setPartnerId(request.getPartnerId());
		response.setServiceName(request.getServiceName());
		response.setShortNumber(request.getShortNumber());
		return response;
	}

}
