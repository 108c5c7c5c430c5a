// Stand-in for the host framework's relational API (see the README): one H2 database, named by the
// setting db.url (default in memory), whose schema scripts conf/schema.sql, shipped by the modules on
// the class path, run on first use.
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.PersistenceInitializer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.jdbcx.JdbcDataSource;

public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private final Map<String, List<String[]>> columns = new ConcurrentHashMap<>();
    private JdbcDataSource dataSource;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public Connection getConnection() throws SQLException {
        return dataSource().getConnection();
    }

    private synchronized JdbcDataSource dataSource() throws SQLException {
        if (dataSource == null) {
            String url = PersistenceInitializer.getConfigurationValue("db.url");
            JdbcDataSource source = new JdbcDataSource();
            source.setURL(url != null ? url : "jdbc:h2:mem:security;DB_CLOSE_DELAY=-1");
            source.setUser("sa");
            try (Connection connection = source.getConnection(); Statement statement = connection.createStatement()) {
                for (URL script : Collections.list(RelationalAPI.class.getClassLoader().getResources("conf/schema.sql"))) {
                    try (InputStream in = script.openStream()) {
                        statement.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                throw new SQLException("Cannot read the schema scripts", e);
            }
            dataSource = source;
        }
        return dataSource;
    }

    public DataSet executeQuery(SelectQuery query, Connection connection) throws QueryConstructionException, SQLException {
        return new DataSet(read(query, connection));
    }

    /** The rows of the query, each a map from upper-case column name to value. */
    public List<Map<String, Object>> read(SelectQuery query, Connection connection) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement statement = query.prepare(connection); ResultSet result = statement.executeQuery()) {
            ResultSetMetaData meta = result.getMetaData();
            while (result.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toUpperCase(), result.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The columns of a table in their order, each {name, default expression or null}; the first is the key. */
    public List<String[]> getColumns(String table) throws SQLException {
        List<String[]> known = columns.get(table.toUpperCase());
        if (known != null) {
            return known;
        }
        List<String[]> found = new ArrayList<>();
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(
                "SELECT COLUMN_NAME, COLUMN_DEFAULT FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
            statement.setString(1, table.toUpperCase());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    found.add(new String[] { result.getString(1), result.getString(2) });
                }
            }
        }
        if (found.isEmpty()) {
            throw new SQLException("No table " + table);
        }
        columns.put(table.toUpperCase(), found);
        return found;
    }

    /** The value of a column's default expression, such as the next value of a key's sequence. */
    public Object evaluate(String expression) throws SQLException {
        try (Connection connection = getConnection(); Statement statement = connection.createStatement();
                ResultSet result = statement.executeQuery("SELECT " + expression)) {
            result.next();
            return result.getObject(1);
        }
    }
}
