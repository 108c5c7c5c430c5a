// Stand-in for the host framework's join of a query (see the README): inner joins only.
package com.adventnet.ds.query;

public class Join {
    public static final int INNER_JOIN = 2;

    final String referencedTable;
    final Criteria criteria;

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        if (joinType != INNER_JOIN) {
            throw new IllegalArgumentException("Unsupported join type " + joinType);
        }
        this.referencedTable = referencedTable;
        this.criteria = criteria;
    }
}
