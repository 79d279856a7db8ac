/*
 * Consumes charge messages from RURU_QUEUE, stores each as a charge request and queues a preinit
 * call for it. onMessage chains three asynchronous stages: parse the text body into a
 * ChargeRequest, save it, then combine the parsed request with the saved-row count to hand guid,
 * amount and msisdn to PreinitPreparer. A failed parse yields null, which the later stages turn
 * into a count of 0 and a recorded error instead of a preinit.
 */
package com.torvator.ruru.components.jms.listener;

import com.codahale.metrics.MetricRegistry;
import com.torvator.ruru.common.data.ChargeRequest;
import com.torvator.ruru.common.data.PreinitResponse;
import com.torvator.ruru.components.database.DbServiceSingleton;
import com.torvator.ruru.components.jms.JmsSender;
import com.torvator.ruru.components.preinit.PreinitPreparer;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.stereotype.Service;

@Service
public class ChargeListener {
	private static final Logger logger = Logger.getLogger(ChargeListener.class.getName());

	private final DbServiceSingleton db;
	private final PreinitPreparer preinit;
	private final JmsSender sender;
	private final MetricRegistry registry;

	@Autowired
	public ChargeListener(DbServiceSingleton db, PreinitPreparer preinit, JmsSender sender, MetricRegistry registry) {
		this.db = db;
		this.preinit = preinit;
		this.sender = sender;
		this.registry = registry;
	}

	@JmsListener(destination = "RURU_QUEUE", containerFactory = "jmsCF")
	public void onMessage(Message message) {
		logger.log(Level.INFO, "charge listener got message");
		CompletableFuture<Message> getMessageFuture = CompletableFuture.completedFuture(message);

		// Both stages run on the common fork-join pool; the save waits only for the parse, and the
		// combine below waits for both results.
		CompletableFuture<ChargeRequest> chargeCreatedFuture = getMessageFuture.thenApplyAsync(this::buildChargeRequest);
		CompletableFuture<Integer> chargeSavedFuture = chargeCreatedFuture.thenApplyAsync(this::saveChargeRequest);

		// Exceptions not caught inside the stages, such as a ClassCastException for a non-text
		// message, make the combined stage fail and are recorded here with an empty guid.
		chargeCreatedFuture.thenCombineAsync(chargeSavedFuture, this::performPreInitRequest).exceptionally(e -> {
			String msg = "Exception on processing charge message";
			logger.log(Level.SEVERE, msg, e);
			db.registerErrors("", msg, e.getMessage());
			return null;
		});
	}

	private ChargeRequest buildChargeRequest(Message message) {
		try {
			String body = ((TextMessage) message).getText();

			logger.log(Level.INFO, "charge message body = " + body);

			return new ChargeRequest(body);
		} catch (JMSException e) {
			String msg = "Exception occurred while getting text from charge jms message";
			logger.log(Level.SEVERE, msg, e);
			db.registerErrors("", msg, e.getMessage());
		}
		return null;
	}

	private int saveChargeRequest(ChargeRequest request) {

		// A null request from a failed parse returns 0 without touching the database; only
		// DataAccessException is caught, so other failures propagate to onMessage.
		if (request != null) {
			try {
				return db.saveChargeRequest(request);
			} catch (DataAccessException d) {
				String msg = "Exception on saving charge Request";
				logger.log(Level.SEVERE, msg, d);
				db.registerErrors("", msg, d.getMessage());
			}
		}

		return 0;
	}

	private int acknowledgeJmsMessage(Message message, int savedCharges) {
		if (savedCharges > 0) {
			try {
				message.acknowledge();
				logger.log(Level.INFO, "Charge message acknowledged");
				return 1;
			} catch (JMSException e) {
				String msg = "Exception on acknowledging jms about message processing";
				logger.log(Level.SEVERE, msg, e);
				db.registerErrors("", msg, e.getMessage());
			}
		}
		else {
			String msg = "No data charges was saved to db.";
			logger.log(Level.SEVERE, msg);
			db.registerErrors("", msg, "");
		}

		return 0;
	}

	private PreinitResponse performPreInitRequest(ChargeRequest request, int chargeCreated) {
		// Only a positive saved-row count triggers preinit; 0 covers a failed parse, a failed save
		// or a save that stored nothing.
		if(chargeCreated > 0) {
			try {
				logger.log(Level.INFO, "charge request saved with " + chargeCreated + " new records ");
				this.preinit.prepareAndAddToQueue(request.getGuid(), request.getAmount(), request.getMsisdn());

				logger.log(Level.INFO, "Preinit added to exec queue " + request.getGuid());

			} catch (Throwable t) {
				String msg = "Exception on executing PreInit request";
				logger.log(Level.SEVERE, msg, t);
				db.registerErrors("", msg, t.getMessage());
			}
		} else {
			String msg = "no charges created";
			logger.log(Level.SEVERE, msg);
			db.registerErrors("", msg, "");
		}

		return null;
	}
}
