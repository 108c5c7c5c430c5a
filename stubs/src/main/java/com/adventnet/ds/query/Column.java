// Stand-in for the host framework's column of a query (see the README); "*" stands for all columns.
package com.adventnet.ds.query;

public class Column {
    private final String table;
    private final String name;

    public Column(String table, String name) {
        this.table = table;
        this.name = name;
    }

    public static Column getColumn(String table, String name) {
        return new Column(table, name);
    }

    @Override
    public String toString() {
        return table + "." + name;
    }
}
