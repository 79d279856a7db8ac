/*
 * Consumes callback messages, turns each pipe-separated body into a callback record and drives the
 * matching charge through its status changes. onMessage hands the work to another thread, where
 * processMessage first records the received status. Then, for payment and cancelinit callbacks, or
 * any callback with a non-zero error code, it builds a charge response from the callback and the
 * stored charge request, saves it and marks the charge as response sent. Only the payment and
 * cancelinit path also sends the response, to the queue named by the charge_response_queue config
 * entry.
 */
package com.torvator.ruru.components.jms.listener;

import com.torvator.ruru.common.data.CallbackMessage;
import com.torvator.ruru.common.data.ChargeRequest;
import com.torvator.ruru.common.data.ChargeResponse;
import com.torvator.ruru.common.data.enums.ChargeCpaStatus;
import com.torvator.ruru.common.data.enums.ChargeProgressStatus;
import com.torvator.ruru.common.data.enums.RuruStatus;
import com.torvator.ruru.components.database.DbServiceSingleton;
import com.torvator.ruru.components.initialization.ConfigManagementSingleton;
import com.torvator.ruru.components.jms.JmsSender;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.stereotype.Service;

@Service
public class CallbackListener {
	private static final Logger logger = Logger.getLogger(CallbackListener.class.getName());
	private static final String CFG_CHARGE_RESPONSE_QUEUE = "charge_response_queue";

	private DbServiceSingleton db;
	private JmsSender sender;
	private final ConfigManagementSingleton config;

	@Autowired
	public CallbackListener(DbServiceSingleton db, JmsSender sender, ConfigManagementSingleton config) {
		this.db = db;
		this.sender = sender;
		this.config = config;
	}

	@JmsListener(destination = "callbacks_queue", containerFactory = "ruruCF")
	public void onMessage(Message message) {
		logger.log(Level.INFO, "callback message received");
		CompletableFuture<Message> futureMessage = CompletableFuture.completedFuture(message);

		// thenApplyAsync without an executor runs processMessage on the common fork-join pool, so
		// the listener returns at once. Any exception thrown there, such as one from a body with
		// fewer than eleven fields, arrives here wrapped in a CompletionException and is recorded
		// with an empty guid.
		futureMessage.thenApplyAsync(this::processMessage).exceptionally(e -> {
			String msg = "Exception on processing callback message";
			logger.log(Level.SEVERE, msg, e);
			db.registerErrors("", msg, e.getMessage());
			return null;
		});
	}

	private Object processMessage(Message message) {
		CallbackMessage callback = getMessageData(message);
		if (callback == null)
			return null;
		logger.log(Level.INFO, "callback " + callback.getAction() + " for " + callback.getGuid());

		int updated = updateChargeStatus(callback);
		logger.log(Level.INFO, "charge status was updated " + updated);

		// Exactly one charge row must match the guid; zero or several matches stop processing
		// before any response is built.
		if (updated != 1) {
			String msg = "Charge status update failed";
			logger.log(Level.SEVERE, msg);
			db.registerErrors(callback.getGuid(), msg, "");
			return null;
		}

		String action = callback.getAction();

		if(action.equals("payment") || action.equals("cancelinit")) {
			ChargeResponse cr = getChargeResponse(callback);
			if (cr == null)
				return null;

			logger.log(Level.INFO, "about to save charge response " + cr.getGuid());

			int savedChargeResponse = 0;
			try {
				savedChargeResponse = db.saveChargeResponse(cr);
			} catch (Exception e) {
				String msg = "Saving charge response to db failed for " + cr.getGuid();
				logger.log(Level.INFO, msg, e);
				db.registerErrors(callback.getGuid(), msg, e.getMessage());
			}

			logger.log(Level.INFO, "Charge response saved - " + savedChargeResponse);

			// Only a response stored as exactly one row is sent. A save that threw leaves the
			// count at 0 and falls to the else branch, which records a second error.
			if (savedChargeResponse == 1) {
				try {
					sender.sendMessage(config.getValue(CFG_CHARGE_RESPONSE_QUEUE), cr);
				} catch (Exception e) {
					String msg = "Exception occurred on sending charge response to jms for " + cr.getGuid();
					logger.log(Level.INFO, msg, e);
					db.registerErrors(callback.getGuid(), msg, e.getMessage());
					return null;
				}
				logger.log(Level.INFO, "chargeResponse was created and send to queue for " + callback.getGuid());

				RuruStatus status;

				if (action.equals("payment"))
					status = RuruStatus.PAYMENT;
				else
					status = RuruStatus.CANCELINIT;

				// Any error code other than "0", an empty field included, overrides the action
				// status with ERROR.
				int updatedStatuses = db.updateChargeStatus(callback.getGuid(), ChargeProgressStatus.RESPONSE_SENT, !"0".equals(callback.getErrorCode()) ? RuruStatus.ERROR : status);

				if (updatedStatuses != 1) {
					String msg = "No charges were updated!!!!";
					logger.log(Level.SEVERE, msg);
					db.registerErrors(callback.getGuid(), msg, "");
				}

				logger.log(Level.INFO, "callback processing finished - statuses updated for " + action + " for " + callback.getGuid());
			} else {
				String msg = "chargeResponse was not saved to db for " + callback.getGuid();
				logger.log(Level.SEVERE, msg);
				db.registerErrors(callback.getGuid(), msg, "");
			}
		} else if (!"0".equals(callback.getErrorCode())) {
			// Reached for other actions such as init with a non-zero error code: the response is
			// saved and the charge closed as ERROR, but nothing is sent to the queue.
			ChargeResponse cr = getChargeResponse(callback);
			if (cr == null)
				return null;

			logger.log(Level.INFO, "about to save charge response " + cr.getGuid());

			int savedChargeResponse = 0;
			try {
				savedChargeResponse = db.saveChargeResponse(cr);
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception occurred " + e);
				db.registerErrors(callback.getGuid(), "Saving charge response to db failed for " + cr.getGuid(), e.getMessage());
			}
			// A failed or zero-row save ends processing without the final status update.
			if (savedChargeResponse != 1)
				return null;

			int updatedStatuses = db.updateChargeStatus(callback.getGuid(), ChargeProgressStatus.RESPONSE_SENT, RuruStatus.ERROR);

			if (updatedStatuses != 1) {
				String msg = "No charges were updated!!!!";
				logger.log(Level.SEVERE, msg);
				db.registerErrors(callback.getGuid(), msg, "");
			}
		}

		return null;
	}

	/**
	 * Maps the action to its received statuses. Any other action keeps both at UNKNOWN and is
	 * still written. Returns the row count from db.updateChargeStatus.
	 */
	private int updateChargeStatus(CallbackMessage callback) {
		RuruStatus rStatus = RuruStatus.UNKNOWN;
		ChargeProgressStatus cStatus = ChargeProgressStatus.UNKNOWN;
		switch (callback.getAction()) {
			case "cancelinit":
				rStatus = RuruStatus.CANCELINIT;
				cStatus = ChargeProgressStatus.CANCELINIT_RECEIVED;
				break;
			case "init":
				rStatus = RuruStatus.INIT;
				cStatus = ChargeProgressStatus.INIT_RECEIVED;
				break;
			case "payment":
				rStatus = RuruStatus.PAYMENT;
				cStatus = ChargeProgressStatus.PAYMENT_RECEIVED;
				break;
		}

		return db.updateChargeStatus(callback.getGuid(), cStatus, !"0".equals(callback.getErrorCode()) ? RuruStatus.ERROR : rStatus);
	}

	private ChargeResponse getChargeResponse(CallbackMessage msg) {
		ChargeResponse cr = null;

		try {
			ChargeRequest request = db.getChargeDataByGuid(msg.getGuid());

			// A charge with no stored request returns null with nothing logged or recorded.
			if(request == null)
				return null;

			String amount = msg.getAmount();

			// A missing amount (null, empty or the text "null") falls back to the stored request
			// amount with the dot removed, then padded to four digits when three remain: "1.50"
			// becomes "150", then "0150", while "12.50" becomes "1250".
			if (amount == null || amount.isEmpty() || amount.equals("null")) {
				amount = request.getAmount();
				amount = amount.replace(".", "");

				if (amount.length() == 3)
					amount = "0" + amount;
			}

			cr = new ChargeResponse(amount, msg.getGuid(), msg.getAccount());
			cr.setPartnerId(request.getPartnerId());
			cr.setServiceName(request.getServiceName());
			cr.setShortNumber(request.getShortNumber());

			// A response whose msisdn is the text "null" takes the msisdn from the stored request.
			if (cr.getMsisdn().equals("null"))
				cr.setMsisdn(request.getMsisdn());

			cr.setTxEnded(msg.getDate());
			cr.setCpaErrorText(msg.getReason());
			cr.setCpaStatus(getCpaStatus(msg.getReason()));
		}
		catch (Exception e) {
			String message = "Get charge response exception occurred";
            logger.log(Level.SEVERE, message, e);
            db.registerErrors(msg.getGuid(), message, e.getMessage());
		}

		return cr;
	}

	private String getCpaStatus(String reason) {
		// OK unless the reason carries text other than "null": "timeout" gives ERROR, while "" or
		// "null" gives OK.
		String result = ChargeCpaStatus.OK.getStringStatus();

		logger.log(Level.INFO, "reason is " + reason);

		if (reason != null && !reason.isEmpty() && !reason.equals("null"))
			result = ChargeCpaStatus.ERROR.getStringStatus();

		return result;
	}

	private CallbackMessage getMessageData(Message message) {
		String body;
		try {
			// A message that is not a TextMessage throws ClassCastException, which this catch does
			// not cover and which reaches the handler in onMessage.
			body = ((TextMessage) message).getText();
		} catch (JMSException e) {
			String msg = "Exception on parsing jms message to data";
			logger.log(Level.SEVERE, msg, e);
			db.registerErrors("", msg, e.getMessage());
			return null;
		}

		logger.log(Level.INFO, "callback message body " + body);

		// The limit -1 keeps trailing empty fields, so a body ending in empty fields still yields
		// all eleven entries, taken by position from action to error code.
		String [] data = body.split("\\|", -1);

		String action = data[0];
		String ruruId = data[1];
		String guid = data[2];
		String code = data[3];
		String account = data[4];
		String amount = data[5];
		String date = data[6];
		String params = data[7];
		String reason = data[8];
		String signature = data[9];
		String errorCode = data[10];

		return new CallbackMessage(action, ruruId, guid, code, account, amount, date, params, reason, signature, errorCode);
	}
}
