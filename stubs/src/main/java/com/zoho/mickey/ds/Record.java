// Stand-in for the host framework's query record (see the README): a row's values by column name.
package com.zoho.mickey.ds;

import java.util.Map;

public class Record {
    public enum Type { IN_MEMORY }

    private final Map<String, Object> values;

    Record(Map<String, Object> values) {
        this.values = values;
    }

    public Object getObject(String column) {
        return values.get(column.toUpperCase());
    }
}
