// Stand-in for the host framework's select query implementation (see the README).
package com.adventnet.ds.query;

public class SelectQueryImpl extends SelectQuery {
    public SelectQueryImpl(Table table) {
        super(table);
    }
}
