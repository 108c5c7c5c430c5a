// Stand-in for the host framework's persistence bean (see the README): rows written to and read from
// the H2 database of RelationalAPI; a table's first column is its key.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Persistence {

    /** Inserts every row of the data object, in one transaction. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            connection.setAutoCommit(false);
            for (Row row : dataObject.rows) {
                List<String> columns = checkedColumns(row);
                execute(connection, "INSERT INTO " + row.getTableName() + " (" + String.join(", ", columns) + ") VALUES ("
                        + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", new ArrayList<>(row.values.values()));
            }
            connection.commit();
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return dataObject;
    }

    /** Writes the rows passed to updateRow, each found by its key. */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            connection.setAutoCommit(false);
            for (Row row : dataObject.updated) {
                String key = RelationalAPI.getInstance().getColumns(row.getTableName()).get(0)[0];
                List<String> columns = checkedColumns(row);
                List<Object> values = new ArrayList<>(row.values.values());
                values.add(row.get(key));
                execute(connection, "UPDATE " + row.getTableName() + " SET " + String.join(" = ?, ", columns) + " = ? WHERE " + key + " = ?", values);
            }
            connection.commit();
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return dataObject;
    }

    /** Deletes the rows that match every column set in the row. */
    public void delete(Row row) throws DataAccessException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            List<String> columns = checkedColumns(row);
            execute(connection, "DELETE FROM " + row.getTableName() + " WHERE " + String.join(" = ? AND ", columns) + " = ?", new ArrayList<>(row.values.values()));
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** The rows of the table that match the criteria; all rows when it is null. */
    public DataObject get(String table, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.setCriteria(criteria);
        return get(query);
    }

    /** The rows of the query, as rows of its table. */
    public DataObject get(SelectQuery query) throws DataAccessException {
        DataObject dataObject = new WritableDataObject();
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            for (Map<String, Object> values : RelationalAPI.getInstance().read(query, connection)) {
                Row row = new Row(query.getTableName());
                row.values.putAll(values);
                dataObject.rows.add(row);
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return dataObject;
    }

    /** The columns set in the row, each checked to be a column of its table. */
    private static List<String> checkedColumns(Row row) throws SQLException {
        List<String> known = new ArrayList<>();
        RelationalAPI.getInstance().getColumns(row.getTableName()).forEach(column -> known.add(column[0]));
        for (String column : row.values.keySet()) {
            if (!known.contains(column)) {
                throw new SQLException("No column " + column + " in " + row.getTableName());
            }
        }
        return new ArrayList<>(row.values.keySet());
    }

    private static void execute(Connection connection, String sql, List<Object> values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            statement.executeUpdate();
        }
    }
}
