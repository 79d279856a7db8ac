/*
 * Once a minute, loads the charges the database reports as lost and runs a status check for each
 * one. A failure on one charge is logged and written to the error records, and the loop goes on to
 * the next charge, so one bad charge does not stop the scan.
 */
package com.torvator.ruru.loss;

import com.torvator.ruru.common.data.ChargeRequest;
import com.torvator.ruru.loss.check.RuruStatusCheck;
import com.torvator.ruru.loss.database.DbServiceSingleton;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class SearchForLostChargesSingleton {

	private static final Logger logger = Logger.getLogger(SearchForLostChargesSingleton.class.getName());

	private final DbServiceSingleton db;
	private final RuruStatusCheck statusCheck;

	@Autowired
	public SearchForLostChargesSingleton(DbServiceSingleton db, RuruStatusCheck statusCheck) {
		this.db = db;
		this.statusCheck = statusCheck;
	}

	/**
	 * fixedRate counts 60000 ms from the start of each run, not from its end.
	 */
	@Scheduled(fixedRate = 60000)
	public void checkLostCharges() {

		logger.log(Level.INFO, "start looking for lost charges");
		List<ChargeRequest> lost = db.selectLostCharges();

		int processed = 0;

		for (ChargeRequest request : lost) {
			
			try {
				statusCheck.request(request.getGuid(), request.getAmount(), request.getMsisdn());
				// Counts only checks that returned without throwing, so with 5 lost charges and 2
				// failures the summary reads found 5, processed 3.
				processed++;
			} catch (Exception e) {
				String msg = "Exception occurred on getting status for " + request.getGuid();
				logger.log(Level.SEVERE, msg, e);				
				db.registerErrors(request.getGuid(), msg, e.getMessage());
			}
		}
		logger.log(Level.INFO, "found " + lost.size() + " lost charges and processed " + processed + " of them");
	}

}
