// Stand-in for the host framework's table row (see the README): values by column name in any case,
// or by the 1-based position of the column in the table.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class Row implements Cloneable {
    private final String table;
    final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String table) {
        this.table = table;
    }

    public String getTableName() {
        return table;
    }

    public void set(String column, Object value) {
        values.put(column.toUpperCase(), value);
    }

    public void set(int position, Object value) {
        try {
            set(RelationalAPI.getInstance().getColumns(table).get(position - 1)[0], value);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public Object get(String column) {
        return values.get(column.toUpperCase());
    }

    public Integer getInt(String column) {
        Object value = get(column);
        return value == null ? null : ((Number) value).intValue();
    }

    public String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    public Boolean getBoolean(String column) {
        return (Boolean) get(column);
    }

    @Override
    public Object clone() {
        Row row = new Row(table);
        row.values.putAll(values);
        return row;
    }

    @Override
    public String toString() {
        return table + values;
    }
}
