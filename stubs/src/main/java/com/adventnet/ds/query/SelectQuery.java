// Stand-in for the host framework's select query (see the README): turned into SQL with parameters.
package com.adventnet.ds.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SelectQuery {
    private final Table table;
    private final List<Column> columns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public SelectQuery(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public String getTableName() {
        return table.toString();
    }

    /** The query as a statement on the connection, its values bound; all columns of the table when none was added. */
    public PreparedStatement prepare(Connection connection) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(columns.isEmpty() ? table + ".*" : columns.stream().map(Column::toString).collect(Collectors.joining(", ")))
                .append(" FROM ").append(table);
        List<Object> values = new ArrayList<>();
        for (Join join : joins) {
            sql.append(" INNER JOIN ").append(join.referencedTable).append(" ON ").append(join.criteria.sql);
            values.addAll(join.criteria.values);
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.sql);
            values.addAll(criteria.values);
        }
        PreparedStatement statement = connection.prepareStatement(sql.toString());
        for (int i = 0; i < values.size(); i++) {
            statement.setObject(i + 1, values.get(i));
        }
        return statement;
    }
}
