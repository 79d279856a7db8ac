/*
 * Stand-in for Oracle's JDBC driver: a driver for URLs "jdbc:pgbridge:" + the URL of PostgreSQL's own
 * driver (jdbc:pgbridge:postgresql://localhost:5432/ruru) that lets the services' Oracle-style calls
 * run unchanged on PostgreSQL, where each Oracle package is a schema of plpgsql functions:
 * - a package given as SimpleJdbcCall's catalog is looked up as the schema;
 * - a cursor OUT parameter (OracleTypes.CURSOR) is registered as Types.REF_CURSOR, and its call runs
 *   in a transaction of its own so that the cursor is still open while the driver reads it;
 * - CallableStatement parameters named by argument name go to their index in pg_proc.proargnames;
 * - getInt and getLong on an OUT parameter read any number, as Oracle's driver does.
 * The services reach it by settings alone (URL and driver-class-name).
 */
package com.torvator.stubs.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PgBridgeDriver implements Driver {

    private static final String PREFIX = "jdbc:pgbridge:";
    /** oracle.jdbc.OracleTypes.CURSOR */
    private static final int ORACLE_CURSOR = -10;
    /**
     * Group 2 is the routine name used for the pg_proc lookup, and group 1 is set only for the {?
     * = call ...} form.
     */
    private static final Pattern CALL = Pattern.compile("^\\s*\\{\\s*(\\?\\s*=\\s*)?call\\s+([\\w.$]+)", Pattern.CASE_INSENSITIVE);
    /** Argument indexes by SQL text of the call. */
    private static final Map<String, Map<String, Integer>> INDEXES = new ConcurrentHashMap<>();

    static {
        try {
            DriverManager.registerDriver(new PgBridgeDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private interface Handler {
        Object invoke(Method method, Object[] args) throws Throwable;
    }

    private static <T> T proxy(Class<T> type, Handler handler) {
        return type.cast(Proxy.newProxyInstance(PgBridgeDriver.class.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            try {
                return handler.invoke(method, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection connection = DriverManager.getConnection("jdbc:" + url.substring(PREFIX.length()), info);
        return proxy(Connection.class, (method, args) -> {
            switch (method.getName()) {
                case "prepareCall":
                    return callableStatement(connection, (String) args[0], (CallableStatement) method.invoke(connection, args));
                case "getMetaData":
                    return metaData(connection.getMetaData());
                default:
                    return method.invoke(connection, args);
            }
        });
    }

    private static DatabaseMetaData metaData(DatabaseMetaData metaData) {
        return proxy(DatabaseMetaData.class, (method, args) -> {
            if (method.getName().equals("supportsCatalogsInProcedureCalls")) {
                return true;
            }
            // getProcedures, getProcedureColumns, getFunctions, getFunctionColumns: the package, given as catalog, is the schema
            if (method.getName().matches("get(Procedure|Function)(s|Columns)") && args[0] != null) {
                // The catalog argument moves into the schema position of the wrapped metadata
                // call; a null catalog leaves the arguments as they are.
                args[1] = args[0];
                args[0] = null;
            }
            return method.invoke(metaData, args);
        });
    }

    private static CallableStatement callableStatement(Connection connection, String sql, CallableStatement statement) {
        boolean[] cursorOut = {false};
        return proxy(CallableStatement.class, (method, args) -> {
            String name = method.getName();
            if (args != null && method.getParameterTypes()[0] == String.class
                    && (name.startsWith("set") || name.startsWith("get") || name.equals("registerOutParameter"))) {
                Class<?>[] types = method.getParameterTypes().clone();
                types[0] = int.class;
                method = CallableStatement.class.getMethod(name, types);
                args[0] = index(connection, sql, (String) args[0]);
            }
            // The Oracle cursor code is replaced by Types.REF_CURSOR before the wrapped statement
            // sees it. The flag makes later execute calls on this statement run in their own
            // transaction.
            if (name.equals("registerOutParameter") && Integer.valueOf(ORACLE_CURSOR).equals(args[1])) {
                args[1] = Types.REF_CURSOR;
                cursorOut[0] = true;
            }
            // Any Number is read through getObject and converted, instead of the wrapped driver's
            // typed getter; SQL NULL gives 0.
            if ((name.equals("getInt") || name.equals("getLong")) && args[0] instanceof Integer) {
                Number value = (Number) statement.getObject((Integer) args[0]);
                long number = value == null ? 0 : value.longValue();
                return name.equals("getInt") ? (Object) (int) number : (Object) number;
            }
            // This happens only while auto-commit is on; a transaction the caller opened is left
            // to the caller.
            if (name.equals("execute") && cursorOut[0] && connection.getAutoCommit()) {
                connection.setAutoCommit(false);
                try {
                    Object result = method.invoke(statement, args);
                    connection.commit();
                    return result;
                } catch (InvocationTargetException e) {
                    connection.rollback();
                    throw e;
                } finally {
                    connection.setAutoCommit(true);
                }
            }
            return method.invoke(statement, args);
        });
    }

    private static int index(Connection connection, String sql, String argument) throws SQLException {
        Map<String, Integer> indexes = INDEXES.get(sql);
        if (indexes == null) {
            Matcher call = CALL.matcher(sql);
            if (!call.find()) {
                throw new SQLException("No routine named in " + sql);
            }
            indexes = new HashMap<>();
            try (PreparedStatement select = connection.prepareStatement("SELECT proargnames FROM pg_proc WHERE oid = to_regproc(?)::oid")) {
                select.setString(1, call.group(2));
                try (ResultSet rs = select.executeQuery()) {
                    if (rs.next() && rs.getArray(1) != null) {
                        String[] names = (String[]) rs.getArray(1).getArray();
                        for (int i = 0; i < names.length; i++) {
                            // for {? = call ..} index 1 is the return value
                            indexes.put(names[i].toLowerCase(), i + 1 + (call.group(1) != null ? 1 : 0));
                        }
                    }
                }
            }
            INDEXES.put(sql, indexes);
        }
        Integer index = indexes.get(argument.toLowerCase());
        if (index == null) {
            throw new SQLException("No argument " + argument + " in " + sql);
        }
        return index;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
