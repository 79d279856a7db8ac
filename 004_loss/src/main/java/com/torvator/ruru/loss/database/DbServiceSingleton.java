/*
 * Wraps Oracle stored procedures in CHARGE_PKG and ERRORS_PKG. Each method borrows a connection
 * from the ruru data source, calls one procedure, and closes the statement and connection through
 * try-with-resources. Reads build ChargeRequest objects from the "text" column of a returned
 * cursor, and writes return the procedure's numeric result. An SQLException is logged, and every
 * method except registerErrors also records it through registerErrors. Callers therefore get null,
 * an empty list or 0 rather than an exception. The data source is the only state shared between
 * calls.
 */
package com.torvator.ruru.loss.database;

import com.codahale.metrics.annotation.Timed;
import com.torvator.ruru.common.data.ChargeRequest;
import com.torvator.ruru.common.data.ChargeResponse;
import com.torvator.ruru.common.data.StatusCheckResponse;
import com.torvator.ruru.common.data.enums.ChargeProgressStatus;
import com.torvator.ruru.common.data.enums.RuruStatus;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Service for all database operations
 */
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_SINGLETON)
public class DbServiceSingleton {

    private static final Logger logger = Logger.getLogger(DbServiceSingleton.class.getName());

    /**
     * Every call gets a fresh connection from this pool, so the methods keep no connection or
     * transaction open between calls.
     */
    private final DataSource dataSource;

    @Autowired
    public DbServiceSingleton(@Qualifier("ruruDataSource") DataSource dataSource){
        this.dataSource = dataSource;
    }

    /**
     * Select charge request by guid
     */
    @Timed(name = "db.getChargeDataByGuid")
    public ChargeRequest getChargeDataByGuid(String id){
        logger.log(Level.INFO, "start get charge request by guid " + id);
        ChargeRequest cr = null;
        try (Connection con = dataSource.getConnection()) {
            try (CallableStatement stmt = con.prepareCall("{call CHARGE_PKG.GET_CHARGE_REQUEST(?,?)}")) {
                // The out cursor and the guid are bound by name, so "c_cursor" and "p_guid" must
                // match the procedure's parameter names, even though the call text uses positional
                // placeholders.
                stmt.registerOutParameter("c_cursor", OracleTypes.CURSOR);
                stmt.setString("p_guid", id);
                stmt.execute();
                // The cursor comes back as a JDBC ResultSet and is closed here, before the
                // statement and the connection.
                try (ResultSet rs = (ResultSet) stmt.getObject("c_cursor")) {
                    // Only the first row is read. With no rows, or after an SQLException, the
                    // method returns null.
                    if (rs.next()) {
                        cr = new ChargeRequest(rs.getString("text"));
                    }
                }
            }
            // END CALLABLE STATEMENT
        } catch (SQLException sqle) {
            String msg = "Exception occurred while selecting charge by guid";
            logger.log(Level.SEVERE, msg, sqle);
            // The inner resources are already closed when this runs, so registerErrors opens a
            // separate connection to store the failure under this guid.
            registerErrors(id, msg, sqle.getMessage());
        }
        // END CONNECTION
        logger.log(Level.INFO, "get charge request by guid " + id);
        return cr;
    }

    /**
     * Select lost charges
     */
    @Timed(name = "db.selectLostCharges")
    public List<ChargeRequest> selectLostCharges() {
        logger.log(Level.INFO, "start select lost charges");
        List<ChargeRequest> lostCharges = new ArrayList<>();
        // On failure the list built so far is still returned. It may be empty, or it may hold the
        // rows read before the error.
        try (Connection con = dataSource.getConnection()) {
            try (CallableStatement stmt = con.prepareCall("{call CHARGE_PKG.GET_LOST_CHARGES(?)}")) {
                stmt.registerOutParameter("c_cursor", OracleTypes.CURSOR);
                stmt.execute();
                try (ResultSet rs = (ResultSet) stmt.getObject("c_cursor")) {
                    while (rs.next()) {
                        lostCharges.add(new ChargeRequest(rs.getString("text")));
                    }
                }
            }
            // END CALLABLE STATEMENT
        } catch (SQLException sqle) {
            String msg = "Exception occurred while selecting lost charges";
            logger.log(Level.SEVERE, msg, sqle);
            // A batch query has no single charge, so the error is stored under the fixed key
            // "noGuid".
            registerErrors("noGuid", msg, sqle.getMessage());
        }
        // END CONNECTION
        logger.log(Level.INFO, "return lost charges with size =" + lostCharges.size());
        return lostCharges;
    }

    /**
     * Update status of specified request
     *
     * @param chargeProgressStatus ChargeProgressStatus status to set
     * @param guid                 String guid of charge request
     * @param ruruStatus           RuruStatus related ruru status
     * @return number of updates done
     */
    @Timed(name = "db.updateChargeStatus")
    public int updateChargeStatus(String guid, ChargeProgressStatus chargeProgressStatus, RuruStatus ruruStatus) {
        try (Connection connection = dataSource.getConnection()) {
            try (CallableStatement stmt = connection.prepareCall("{? = call CHARGE_PKG.UPDATE_CHARGE_STATUSES(?,?,?)}")) {
                logger.log(Level.INFO, "start update charge ststuses for " + guid + " to " + chargeProgressStatus.getStatus() + " and " + ruruStatus.getStatus());
                // Index 1 is the function's return value, which is why the three inputs start at
                // index 2.
                stmt.registerOutParameter(1, Types.NUMERIC);
                stmt.setString(2, guid);
                // Statuses are passed as their numeric codes from getStatus, not as enum names.
                stmt.setLong(3, chargeProgressStatus.getStatus());
                stmt.setLong(4, ruruStatus.getStatus());
                stmt.execute();
                // The procedure's count is returned from inside the try block, and both resources
                // are closed after this value is taken.
                int updatedCharges = stmt.getInt(1);
                logger.log(Level.INFO, "Charge with " + guid + " - " + updatedCharges + " rows were updated");
                return updatedCharges;
            }
        } catch (SQLException sqle) {
            String msg = "Exception on updating charge status";
            logger.log(Level.SEVERE, msg, sqle);
            registerErrors(guid, msg, sqle.getMessage());
        }
        // This is reached only after an SQLException, so a failed call and an update of zero rows
        // both give 0.
        return 0;
    }

    /**
     * Update status of specified request
     *
     * @param chargeProgressStatus status to set
     * @param guid                 guid of charge request
     * @return number of updates done
     */
    @Timed(name = "db.updateChargeStatus")
    public int updateChargeStatus(String guid, ChargeProgressStatus chargeProgressStatus) {
        try (Connection connection = dataSource.getConnection()) {
            // This differs from the three-argument overload in that it calls UPDATE_CHARGE_STATUS
            // and sets only the progress status, leaving the ruru status unchanged.
            try (CallableStatement stmt = connection.prepareCall("{? = call CHARGE_PKG.UPDATE_CHARGE_STATUS(?,?)}")) {
                stmt.registerOutParameter(1, Types.NUMERIC);
                stmt.setString(2, guid);
                stmt.setLong(3, chargeProgressStatus.getStatus());
                stmt.execute();
                int updated = stmt.getInt(1);
                logger.log(Level.INFO, "start update charge stastus for " + guid + " to " + chargeProgressStatus.getStatus());
                return updated;
            }
        } catch (SQLException sqle) {
            String msg = "Exception on updating charge status";
            logger.log(Level.SEVERE, msg, sqle);
            registerErrors(guid, msg, sqle.getMessage());
        }
        return 0;
    }

    /**
     * Register CHECK REQUEST
     *
     * @return number of updates done
     */
    @Timed(name = "db.registerStatusCheck")
    public int registerStatusCheck(String guid, String url, StatusCheckResponse response) {
        try (Connection connection = dataSource.getConnection()) {
            try (CallableStatement stmt = connection.prepareCall("{? = call CHARGE_PKG.INSERT_STATUS_CHECK(?,?,?,?)}")) {
                logger.log(Level.INFO, "start insert status check");
                stmt.registerOutParameter(1, Types.NUMERIC);
                stmt.setString(2, guid);
                stmt.setString(3, url);
                stmt.setString(4, "200");//Always 200
                // The whole response is stored as its toString text, so the stored form depends on
                // how StatusCheckResponse renders itself.
                stmt.setString(5, response.toString());
                stmt.execute();
                return stmt.getInt(1);
            }
        } catch (SQLException sqle) {
            String msg = "Exception on registering status check";
            logger.log(Level.SEVERE, msg, sqle);
            registerErrors(guid, msg, sqle.getMessage());
        }
        return 0;
    }

    /**
     * Register error connected with charge request
     *
     * @param guid      String guid of charge request
     * @param message   String error description
     * @param exception String exception message
     * @return number of changes done
     */
    @SuppressWarnings("Duplicates")
    public int registerErrors(String guid, String message, String exception){
        // This is the error sink for every other method, so it only logs its own SQLException. It
        // never calls itself, which prevents a loop when the database is unreachable.
        try (Connection connection = dataSource.getConnection()) {
            try (CallableStatement stmt = connection.prepareCall("{? = call ERRORS_PKG.INSERT_ERROR(?,?,?)}")) {
                logger.log(Level.INFO, "Exception occured for " + guid + " \n Description " + message);
                stmt.registerOutParameter(1, Types.NUMERIC);
                stmt.setString(2, guid);
                stmt.setString(3, message);
                stmt.setString(4, exception);
                stmt.execute();
                return stmt.getInt(1);
            }
        } catch (SQLException sqle) {
            // When error storage fails, the failure reaches only the log, and the method returns
            // 0.
            logger.log(Level.SEVERE, "Exception on registering error for " + guid + " charge - error " + message, sqle);
        }
        return 0;
    }

    /**
     * Save charge response
     */
    public int saveChargeResponse(ChargeResponse res){
        try (Connection connection = dataSource.getConnection()) {
            try(CallableStatement stmt = connection.prepareCall("{? = call CHARGE_PKG.INSERT_CHARGE_RESPONSE(?,?,?,?,?,?,?,?,?,?)}")) {
                logger.log(Level.INFO, "start insert charge response");
                stmt.registerOutParameter(1, Types.NUMERIC);
                // The full response text goes to position 2, and its individual fields go to
                // positions 3 to 11.
                stmt.setString(2, res.toString());
                stmt.setString(3, res.getGuid());
                stmt.setString(4, res.getChargeLevel());
                stmt.setString(5, res.getMsisdn());
                stmt.setString(6, res.getPartnerId());
                stmt.setString(7, res.getServiceName());
                stmt.setString(8, res.getShortNumber());
                // A missing or empty CPA status becomes -1. For example, "7" is stored as 7, while
                // null or "" is stored as -1. A non-numeric string throws NumberFormatException
                // from Integer.valueOf, which is not an SQLException and so passes to the caller.
                stmt.setLong(9, res.getCpaStatus() != null && !res.getCpaStatus().isEmpty() ? Integer.valueOf(res.getCpaStatus()) : -1);
                stmt.setString(10, res.getCpaErrorText());
                stmt.setLong(11, res.getTxEnded());

                stmt.execute();
                return stmt.getInt(1);
            }
        } catch (SQLException sqle) {
            String msg = "Exception on saving charge response";
            logger.log(Level.SEVERE, msg, sqle);
            // The guid is taken from the response so the stored error can be linked to its charge.
            registerErrors(res.getGuid(), msg, sqle.getMessage());
        }
        // Like the other writes, this returns 0 only after an SQLException has been logged and
        // registered.
        return 0;
    }


}
