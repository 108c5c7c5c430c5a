// Stand-in for the host framework's table of a query (see the README).
package com.adventnet.ds.query;

public class Table {
    private final String name;

    private Table(String name) {
        this.name = name;
    }

    public static Table getTable(String name) {
        return new Table(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
