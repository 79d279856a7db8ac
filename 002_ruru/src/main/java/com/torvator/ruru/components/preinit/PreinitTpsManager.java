/*
 * Owns the one rate-limited queue of preinit requests and runs each request through the send, save
 * and charge-update steps. Each addRequestToQueue call enqueues one request, then synchronously
 * takes one from the queue. It sends that request via PreinitRequester, stores the response
 * through the database service and passes the stored result to Charge. The rate is reread from
 * configuration before each take, a scheduled task logs the queue size every minute, and the queue
 * is closed when the bean is destroyed. Failures are logged and recorded with db.registerErrors
 * instead of being thrown to callers.
 */
package com.torvator.ruru.components.preinit;

import com.torvator.ruru.common.data.PreinitResponse;
import com.torvator.ruru.common.data.RequestTuple;
import com.torvator.ruru.common.tps.QueueAboutToStopException;
import com.torvator.ruru.common.tps.StoppableTpsQueue;
import com.torvator.ruru.common.tps.TpsQueue;
import com.torvator.ruru.components.charge.Charge;
import com.torvator.ruru.components.database.DbServiceSingleton;
import com.torvator.ruru.components.initialization.ConfigManagementSingleton;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataAccessException;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Scope("singleton")
public class PreinitTpsManager {
    private static final Logger logger = Logger.getLogger(PreinitTpsManager.class.getName());

    private static final String CFG_PREINIT_TPS = "preinit_tps";
    /**
     * Used when preinit_tps is missing, empty or not an integer.
     */
    private static final Integer DEFAULT_PREINIT_TPS = 1;

    private final TpsQueue<RequestTuple> tpsQueue;
    private final ConfigManagementSingleton config;
    private final DbServiceSingleton db;

    /**
     * A concurrent set because addRequestToQueue can run on several caller threads at once.
     * Entries are only added here, never removed.
     */
    private Set<String> takenOrderIds = ConcurrentHashMap.newKeySet();

    /**
     * Field-injected, so this field and charge are still null while the constructor runs and must
     * not be used there.
     */
    @SuppressWarnings("all")
    @Autowired
    private PreinitRequester requester;

    @SuppressWarnings("all")
    @Autowired
    private Charge charge;

    @Autowired
    public PreinitTpsManager(ConfigManagementSingleton config, DbServiceSingleton db) {
        this.config = config;
        // The initial rate is read here, so configuration must already hold its values when this
        // bean is created.
        this.tpsQueue = new StoppableTpsQueue<>(this.getPreinitRate());
        this.db = db;
    }

    /**
     * The request processed afterwards is whichever one the queue yields next. It need not be
     * requestTuple when other requests are waiting.
     */
    public void addRequestToQueue(RequestTuple requestTuple) {
        try {
            tpsQueue.add(requestTuple);
            logger.log(Level.INFO, "preinit request successfully added to queue");
            this.performPreinitRequestWithTPS();
        }
        catch (QueueAboutToStopException e) {
            String msg = String.format("Preinit request %s was not added to queue cause queue is about to close", requestTuple.getOrderId());
            logger.log(Level.SEVERE, msg, e);
            // Recorded with the order id so the rejected order can be traced.
            db.registerErrors(requestTuple.getOrderId(), msg, e.getMessage());
        }
    }

    private void performPreinitRequestWithTPS() {
        // Refreshing the rate before each take lets a changed preinit_tps apply without a restart.
        this.tpsQueue.setRatePerSecond(this.getPreinitRate());
        try {
            // The future is already complete, so each thenApply stage runs here on the calling
            // thread. join() rethrows an exception of those stages, wrapped, to the last catch below.
            CompletableFuture.completedFuture(this.get())
                .thenApply(requester::performPreinit)
                .thenApply(this::savePreInit)
                .thenApply(charge::updateChargeAfterPreinit)
                .join();
        }
        catch (InterruptedException e) {
            // An InterruptedException comes from get() before any stage runs, so no order id is
            // known and an empty one is recorded.
            String msg = "tps queue was interrupted on sleeping";
            logger.log(Level.SEVERE, msg, e);
            db.registerErrors("", msg, e.getMessage());
        }
        catch (QueueAboutToStopException e) {
            String msg = "Couldn't get preinit request cause queue is about to close";
            logger.log(Level.SEVERE, msg, e);
            db.registerErrors("", msg, e.getMessage());
        }
        catch (Exception e) {
            String msg = "Unknown exception occurred on preforming preinit request";
            logger.log(Level.SEVERE, msg, e);
            db.registerErrors("", msg, e.getMessage());
        }
    }

    /**
     * Passes the response on only when registerPreInit reports a non-zero count. On a zero count,
     * a DataAccessException or a null input it returns null, and that null is what the Charge
     * stage receives. For example, a count of 1 passes the response through, while 0 yields null.
     */
    private PreinitResponse savePreInit(PreinitResponse preinitResponse) {
        int requestCreated = 0;

        if (preinitResponse != null) {
            try {
                requestCreated = db.registerPreInit(preinitResponse);
                logger.log(Level.INFO, "Preinit registered for " + preinitResponse.getChargedGuid());
            }
            catch (DataAccessException e) {
                String msg = "Exception on saving preInit response to db";
                logger.log(Level.SEVERE, msg, e);
                db.registerErrors(preinitResponse.getChargedGuid(), msg, e.getMessage());
            }
        }
        else {
            String msg = "preInit response is null";
            logger.log(Level.SEVERE, msg);
            db.registerErrors("", msg, "");
        }

        return requestCreated == 0 ? null : preinitResponse;
    }

    /**
     * Runs every 60000 ms (one minute). The rate it logs is read from configuration now, which the
     * queue adopts only at its next take.
     */
    @SuppressWarnings("unused")
    @Scheduled(fixedRate = 60 * 1000)
    private void logQueueState() {
        logger.log(Level.INFO, "queue size = " + tpsQueue.size());
        logger.log(Level.INFO, "perform requests with TPS started for rate = " + this.getPreinitRate());
    }

    /**
     * An order id seen before is logged as SEVERE, but the request is still returned and
     * processed. The check and the add are two separate steps.
     */
    private RequestTuple get() throws InterruptedException {
        RequestTuple rt = tpsQueue.get();
        String order = rt.getOrderId();
        if (this.takenOrderIds.contains(order)) logger.log(Level.SEVERE, "get this order id from tps queue " + order);
        this.takenOrderIds.add(order);

        return rt;
    }

    /**
     * "5" gives 5, while "" or null gives 1. "five" or " 5" logs a warning and gives 1. Zero or
     * negative values parse and are returned unchanged.
     */
    private int getPreinitRate() {
        int rate = DEFAULT_PREINIT_TPS;

        String preinitRate = config.getValue(CFG_PREINIT_TPS);

        try {
            if (preinitRate != null && !preinitRate.isEmpty()) {
                rate = Integer.valueOf(preinitRate);
            }
        }
        catch (NumberFormatException e) {
            logger.log(Level.WARNING, String.format("Preinit tps value in config (%s) cannot be converted to integer", preinitRate), e);
        }

        return rate;
    }

    /**
     * Runs at bean destruction. The cast holds because the constructor always creates a
     * StoppableTpsQueue.
     */
    @SuppressWarnings("unused")
    @PreDestroy
    private void onClose() {
        ((StoppableTpsQueue) tpsQueue).close();
    }

}
