/*
 * Wraps calls to the Oracle packages CHARGE_PKG, REST_PKG and ERRORS_PKG. They save charge
 * requests, responses, preinit results, status changes, external ids and error records, and they
 * read charge requests back. Each method builds a fresh SimpleJdbcCall on the shared DataSource,
 * declares its parameters and runs it. Functions return a number that is converted to int, and
 * procedures return a cursor mapped to ChargeRequest objects. On a DataAccessException every
 * method logs the exception; all except registerErrors also write an error row through
 * registerErrors and return 0, null or an empty list. registerErrors only logs its own failures,
 * so recording an error never loops back into itself.
 */
package com.torvator.ruru.components.database;

import com.torvator.ruru.common.data.ChargeRequest;
import com.torvator.ruru.common.data.ChargeResponse;
import com.torvator.ruru.common.data.PreinitResponse;
import com.torvator.ruru.common.data.enums.ChargeProgressStatus;
import com.torvator.ruru.common.data.enums.RuruStatus;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.stereotype.Component;

import static java.sql.Types.NUMERIC;
import static java.sql.Types.VARCHAR;

/**
 * Component designated for accessing the database. Realizes
 * CRUD-operations with the database, captures exceptions, logs actions.
 */

@Component
@Scope("singleton")
public class DbServiceSingleton {
    private final static Logger logger = Logger.getLogger(DbServiceSingleton.class.getName());
    /**
     * Chosen by the ruruDataSource qualifier. Spring JDBC takes connections from it for each call,
     * so this component holds no connection of its own.
     */
    private final DataSource dataSource;

    @Autowired
    public DbServiceSingleton(
            @Qualifier("ruruDataSource") DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Set charge external id
     * @param res response of Preinit request
     * @return status of update
     */
    public int setChargeExternalId(PreinitResponse res) {
        try {
            // The call object is created on every invocation, so this singleton keeps no shared
            // mutable JDBC state between threads.
            SimpleJdbcCall jdbcCall = new SimpleJdbcCall(dataSource).withCatalogName("CHARGE_PKG")
                    .withFunctionName("SET_EXTERNAL_ID");
            jdbcCall.addDeclaredParameter(new SqlParameter("p_guid", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_ext_id", VARCHAR));
            // Arguments bind by position to the declared parameters: the guid goes to p_guid and
            // the preinit id to p_ext_id. Reordering either list changes what the database
            // receives.
            BigDecimal i = jdbcCall.executeFunction(BigDecimal.class, res.getChargedGuid(), res.getId());
            // The catch block also returns 0, so a function result of 0 cannot be told apart from
            // a failure.
            return i.intValue();
        } catch (DataAccessException e) {
            String msg = "Exception on setting externalId for charge";
            logger.log(Level.SEVERE, msg, e);
            // The failure is recorded against the same guid through registerErrors, and the method
            // returns 0 instead of throwing.
            registerErrors(res.getChargedGuid(), msg, e.getMessage());
            return 0;
        }
    }

    /**
     * saves request from Ruru
     *
     * @param req java POJO to map to database
     * @return 0 if this not saved and another if it was saved successfully
     */
    public int saveChargeRequest(ChargeRequest req) {
        try {
            SimpleJdbcCall jdbcCall = new SimpleJdbcCall(dataSource).withCatalogName("CHARGE_PKG")
                    .withFunctionName("INSERT_CHARGE_REQUEST");
            jdbcCall.addDeclaredParameter(new SqlParameter("p_text", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_guid", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_charge_level", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_msisdn", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_partner_id", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_service_name", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_short_number", VARCHAR));
            // The seven values follow the seven declared parameters in order: message text, guid,
            // charge level, msisdn, partner id, service name and short number.
            BigDecimal i = jdbcCall.executeFunction(BigDecimal.class, req.getMessage(), req.getGuid(),
                    req.getChargeLevel(), req.getMsisdn(), req.getPartnerId(), req.getServiceName(), req.getShortNumber());
            return i.intValue();
        } catch (DataAccessException e) {
            String msg = "Exception on saving charge request";
            logger.log(Level.SEVERE, msg, e);
            registerErrors(req.getGuid(), msg, e.getMessage());
            return 0;
        }
    }

    /**
     * saves charge response together with its CPA status
     *
     * @param res java POJO to map to database
     * @return 0 if request was not saved and another integer if request was saved successfully
     */
    public int saveChargeResponse(ChargeResponse res) {
        try {
            SimpleJdbcCall jdbcCall = new SimpleJdbcCall(dataSource).withCatalogName("CHARGE_PKG")
                    .withFunctionName("INSERT_CHARGE_RESPONSE");
            jdbcCall.addDeclaredParameter(new SqlParameter("p_text", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_guid", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_charge_level", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_msisdn", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_partner_id", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_service_name", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_short_number", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_cpa_status", NUMERIC));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_cpa_error", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_tx_ended", NUMERIC));
            // The p_text value is res.toString(), so the stored text depends on how ChargeResponse
            // formats itself. The CPA status string is parsed to a number: "2" is sent as 2, and
            // null or empty is sent as -1. A non-numeric string throws NumberFormatException,
            // which is not a DataAccessException, so it leaves this method uncaught.
            BigDecimal i = jdbcCall.executeFunction(BigDecimal.class,
                    res.toString(),
                    res.getGuid(),
                    res.getChargeLevel(),
                    res.getMsisdn(),
                    res.getPartnerId(),
                    res.getServiceName(),
                    res.getShortNumber(),
                    res.getCpaStatus() != null && !res.getCpaStatus().isEmpty() ?
                            Integer.valueOf(res.getCpaStatus()) : -1,
                    res.getCpaErrorText(),
                    res.getTxEnded()
            );
            return i.intValue();
        } catch (DataAccessException e) {
            String msg = "Exception on saving charge response";
            logger.log(Level.SEVERE, msg, e);
            // The error row is keyed by the response guid, which is the charge guid the response
            // was built for.
            registerErrors(res.getGuid(), msg, e.getMessage());
            return 0;
        }
    }

    /**
     * saves PreInit request into database
     *
     * @param res java POJO to map to database
     * @return zero if not saved, any other Number if saved
     */
    public int registerPreInit(PreinitResponse res) {
        logger.log(Level.INFO, "About to insert preinit!");
        try {
            SimpleJdbcCall jdbcCall = new SimpleJdbcCall(dataSource).withCatalogName("REST_PKG")
                    .withFunctionName("INSERT_PREINIT");
            jdbcCall.addDeclaredParameter(new SqlParameter("p_guid", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_request", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_status", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_response", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_error", VARCHAR));
            // The status code is stored as its decimal string and the whole response as its
            // toString() text. A null error is passed as an empty string.
            BigDecimal i = jdbcCall.executeFunction(BigDecimal.class,
                    res.getChargedGuid(),
                    res.getRequestedUrl(),
                    String.valueOf(res.getStatusCode()),
                    res.toString(),
                    res.getError() != null ? res.getError() : ""
            );
            return i.intValue();
        } catch (DataAccessException e) {
            String msg = "Exception occurred while saving preInit requests";
            logger.log(Level.SEVERE, msg, e);
            registerErrors(res.getChargedGuid(), msg, e.getMessage());
            return 0;
        }
    }

    /**
     * selects not handled by ruru charge requests
     *
     * @return List of ChargeRequest objects
     */
    public List<ChargeRequest> selectLostCharges() {
        logger.log(Level.INFO, "start select lost charges");
        // Starts as an empty list, which is what callers get back when the procedure call fails.
        List<ChargeRequest> lostCharges = new ArrayList<>();
        try {
            SimpleJdbcCall jdbcCall = new SimpleJdbcCall(dataSource).withCatalogName("CHARGE_PKG")
                    .withProcedureName("GET_LOST_CHARGES");
            // The OUT cursor is declared with a RowMapper. Each row's text column is passed to the
            // ChargeRequest constructor, which builds the request from that single column.
            jdbcCall.addDeclaredParameter(new SqlOutParameter("c_cursor", OracleTypes.CURSOR,
                    new RowMapper<ChargeRequest>() {
                        @Override
                        public ChargeRequest mapRow(ResultSet resultSet, int i) throws SQLException {
                            return new ChargeRequest(resultSet.getString("text"));
                        }
                    }
            ));
            // No input values are sent. The result map is keyed by OUT parameter name, so the key
            // read below must match the declared name c_cursor.
            Map<String, Object> map = jdbcCall.execute(new MapSqlParameterSource());
            // Unchecked cast: Spring stores the mapped rows as a List under the c_cursor key.
            lostCharges = (List<ChargeRequest>) map.get("c_cursor");
        } catch (DataAccessException e) {
            String msg = "Exception occurred while selecting lost charges";
            logger.log(Level.SEVERE, msg, e);
            registerErrors("noGuid", msg, e.getMessage());
        }
        return lostCharges;
    }

    /**
     * Method selects charge from database by unique identifier
     *
     * @param guid identifier of charge row in table
     * @return constructed ChargeRequest object
     */
    public ChargeRequest getChargeDataByGuid(String guid) {
        logger.log(Level.INFO, "start get charge request by guid " + guid);
        ChargeRequest cr = null;
        try {
            SimpleJdbcCall jdbcCall = new SimpleJdbcCall(dataSource).withCatalogName("CHARGE_PKG")
                    .withProcedureName("GET_CHARGE_REQUEST");
            jdbcCall.addDeclaredParameter(new SqlOutParameter("c_cursor", OracleTypes.CURSOR,
                    new RowMapper<ChargeRequest>() {
                        @Override
                        public ChargeRequest mapRow(ResultSet resultSet, int i) throws SQLException {
                            return new ChargeRequest(resultSet.getString("text"));
                        }
                    }
            ));
            // The input parameter is declared after the cursor, but MapSqlParameterSource binds it
            // by name, so the declaration order does not matter here.
            jdbcCall.addDeclaredParameter(new SqlParameter("p_guid", VARCHAR));
            Map<String, Object> map = jdbcCall.execute(new MapSqlParameterSource().addValue("p_guid", guid));
            List<ChargeRequest> charges = (List<ChargeRequest>) map.get("c_cursor");
            // Only the first row is used; for example, if two rows match the guid, the first row
            // the procedure returned wins. An empty cursor makes get(0) throw
            // IndexOutOfBoundsException, which is not caught here.
            cr = charges.get(0);
        } catch (DataAccessException e) {
            String msg = "Exception occurred while selecting charge by guid";
            logger.log(Level.SEVERE, msg, e);
            registerErrors(guid, msg, e.getMessage());
        }
        // Null when the database call failed. buildChargeResponse in Charge dereferences the
        // result, so that case ends in its callers' catch blocks.
        return cr;
    }

    /**
     * updates charge statuses in database while charge is being processing by Ruru and it
     * other components
     *
     * @param guid                 identifier of charge row in table
     * @param chargeProgressStatus status of processing charge request
     * @param ruruStatus           status of charge data in Ruru
     * @return value returned by the database function, 0 on error
     */
    public int updateChargeStatus(String guid, ChargeProgressStatus chargeProgressStatus, RuruStatus ruruStatus) {
        try {
            SimpleJdbcCall jdbcCall = new SimpleJdbcCall(dataSource).withCatalogName("CHARGE_PKG")
                    .withFunctionName("UPDATE_CHARGE_STATUSES");
            jdbcCall.addDeclaredParameter(new SqlParameter("p_guid", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_status", NUMERIC));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_ruru_status", NUMERIC));
            // Both enums are passed as their numeric codes from getStatus(), which match the
            // NUMERIC parameter types declared above.
            BigDecimal i = jdbcCall.executeFunction(BigDecimal.class, guid,
                    chargeProgressStatus.getStatus(), ruruStatus.getStatus());
            return i.intValue();
        } catch (DataAccessException e) {
            String msg = "Exception on updating charge status";
            logger.log(Level.SEVERE, msg, e);
            // A failed status change is recorded under the charge guid, and the method returns 0
            // instead of throwing to the caller.
            registerErrors(guid, msg, e.getMessage());
            return 0;
        }
    }

    /**
     * registers error information into database
     *
     * @param guid      identifier of charge row in table
     * @param message   text of message
     * @param exception text of exception
     * @return value returned by the database function, 0 if error was not recorded
     */

    public int registerErrors(String guid, String message, String exception){
        // The catch below does not call registerErrors again, so when the database is down each
        // failure gives one log line instead of endless recursion.
        try{
            SimpleJdbcCall jdbcCall = new SimpleJdbcCall(dataSource).withCatalogName("ERRORS_PKG")
                    .withFunctionName("INSERT_ERROR");
            jdbcCall.addDeclaredParameter(new SqlParameter("p_guid", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_msg", VARCHAR));
            jdbcCall.addDeclaredParameter(new SqlParameter("p_exception", VARCHAR));
            // guid may be the placeholder noGuid, which callers pass when they have no charge
            // identifier.
            BigDecimal i = jdbcCall.executeFunction(BigDecimal.class, guid, message, exception);
            return i.intValue();
        } catch (DataAccessException e) {
            // The guid and message go into the log line so the lost error record can still be
            // traced from the logs.
            logger.log(Level.SEVERE, "Exception on registering error for "+guid+" charge - error " + message, e);
            return 0;
        }
    }
}
