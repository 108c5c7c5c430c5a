// Stand-in for the host framework's data object (see the README): rows of one or more tables.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataObject {
    final List<Row> rows = new ArrayList<>();
    final List<Row> updated = new ArrayList<>();

    /** A row whose key (its table's first column) is unset gets the key's generated value at once. */
    public void addRow(Row row) throws DataAccessException {
        try {
            String[] key = RelationalAPI.getInstance().getColumns(row.getTableName()).get(0);
            if (row.get(key[0]) == null && key[1] != null) {
                row.set(key[0], RelationalAPI.getInstance().evaluate(key[1]));
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        rows.add(row);
    }

    public Row getRow(String table) {
        Iterator<Row> found = getRows(table);
        return found.hasNext() ? found.next() : null;
    }

    public Iterator<Row> getRows(String table) {
        return rows.stream().filter(row -> row.getTableName().equalsIgnoreCase(table)).iterator();
    }

    public void updateRow(Row row) {
        updated.add(row);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }
}
