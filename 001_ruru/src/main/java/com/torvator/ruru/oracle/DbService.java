/*
 * Calls Oracle stored routines through the shared DataSource. It looks up a charge request by guid
 * through a procedure that returns a cursor, records each handled callback, and records errors.
 * Each method catches its database exception, logs it and returns a fallback (0 or null) instead
 * of throwing, so callers must check what comes back.
 */
package com.torvator.ruru.oracle;

import com.torvator.ruru.common.data.ChargeRequest;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleTypes;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.stereotype.Service;

@Service
public class DbService {

    private static final Logger logger = Logger.getLogger(DbService.class.getName());
    private final DataSource dataSource;
    private final SimpleJdbcCall getChargeRequestJdbcCall;

    @Autowired
    DbService(DataSource dataSource) {
        this.dataSource = dataSource;
        // Built once and reused by every lookup. The parameters are declared explicitly so that
        // the cursor out parameter can be given a row mapper.
        this.getChargeRequestJdbcCall = new SimpleJdbcCall(dataSource).withCatalogName("CHARGE_PKG").withProcedureName("GET_CHARGE_REQUEST");
        // Each row of the returned cursor becomes a ChargeRequest built from its text column, and
        // the whole list is put in the result map under c_cursor.
        getChargeRequestJdbcCall.addDeclaredParameter(new SqlOutParameter("c_cursor", OracleTypes.CURSOR, new RowMapper<ChargeRequest>() {
            @Override
            public ChargeRequest mapRow(ResultSet resultSet, int i) throws SQLException {
                return new ChargeRequest(resultSet.getString("text"));
            }
        }));
        getChargeRequestJdbcCall.addDeclaredParameter(new SqlParameter("p_guid", Types.VARCHAR));
    }

    /**
     * Calls the REST_PKG.INSERT_CALLBACK function on a fresh connection, which try-with-resources
     * closes, and returns the function's numeric result. The controller treats only 1 as success.
     */
    public int insertCallback(final String url, final String action, final String msg, final String guid, String reason) {
        try (final Connection connection = dataSource.getConnection();
                final CallableStatement stmt = connection.prepareCall("{? = call REST_PKG.INSERT_CALLBACK(?,?,?,?,?)}")) {
            logger.log(Level.INFO, "start insert callback");

            // An absent optional reason is bound as an empty string.
            if (reason == null) {
                reason = "";
            }

            // Index 1 is the return slot of the call escape. The five inputs follow at indexes 2
            // to 6, in the function's argument order.
            stmt.registerOutParameter(1, Types.NUMERIC);
            stmt.setString(2, url);
            stmt.setString(3, action);
            stmt.setString(4, msg);
            stmt.setString(5, guid);
            stmt.setString(6, reason);
            stmt.execute();
            return stmt.getInt(1);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Exception on saving callback to db", e);
        }
        // Reached only after an SQLException, so 0 means the callback was not saved.
        return 0;
    }

    public ChargeRequest getChargeDataByGuid(String guid) {
        logger.log(Level.INFO, "start get charge request by guid " + guid);
        ChargeRequest cr = null;
        try {
            // The out parameter's value is the mapped List, because the cursor parameter was
            // declared with a RowMapper.
            Map<String, Object> map = getChargeRequestJdbcCall.execute(new MapSqlParameterSource().addValue("p_guid", guid));
            List<ChargeRequest> charges = (List<ChargeRequest>) map.get("c_cursor");
            // Only the first row is used; an empty cursor leaves null.
            if (!charges.isEmpty()) {
                cr = charges.get(0);
            }
        } catch (DataAccessException e) {
            String msg = "Exception occurred while selecting charge by guid";
            logger.log(Level.SEVERE, msg, e);
        }
        // null when no charge request has this guid or a DataAccessException was caught.
        return cr;
    }

    public int registerErrors(String guid, String message, String exception) {
        try {
            // Unlike the charge lookup, this call is rebuilt on every invocation.
            SimpleJdbcCall regErrJdbcCall = new SimpleJdbcCall(dataSource).withCatalogName("ERRORS_PKG").withFunctionName("INSERT_ERROR");
            regErrJdbcCall.addDeclaredParameter(new SqlParameter("p_guid", Types.VARCHAR));
            regErrJdbcCall.addDeclaredParameter(new SqlParameter("p_msg", Types.VARCHAR));
            regErrJdbcCall.addDeclaredParameter(new SqlParameter("p_exception", Types.VARCHAR));

            // The arguments bind by position in the declared order: guid, message, exception. The
            // function's numeric result is read as a BigDecimal and narrowed to int.
            BigDecimal updatedRows = regErrJdbcCall.executeFunction(BigDecimal.class, new Object[]{guid, message, exception});
            return updatedRows.intValue();
        } catch (DataAccessException e) {
            logger.log(Level.SEVERE, "Exception on registering error for " + guid + " charge - error " + message, e);
        }
        // Returns 0 after a DataAccessException. The controller does not use this result.
        return 0;
    }
}
