// Stand-in for the host framework's criteria (see the README): column = value, column = column, and and().
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class Criteria {
    final String sql;
    final List<Object> values = new ArrayList<>();

    /** A null value matches SQL NULL. Only QueryConstants.EQUAL is supported. */
    public Criteria(Column column, Object value, int comparator) {
        if (comparator != QueryConstants.EQUAL) {
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        if (value instanceof Column) {
            sql = column + " = " + value;
        } else if (value == null) {
            sql = column + " IS NULL";
        } else {
            sql = column + " = ?";
            values.add(value);
        }
    }

    private Criteria(Criteria left, Criteria right) {
        sql = "(" + left.sql + ") AND (" + right.sql + ")";
        values.addAll(left.values);
        values.addAll(right.values);
    }

    public Criteria and(Criteria other) {
        return new Criteria(this, other);
    }
}
