// Stand-in for the host framework's exception for a query that can't be built (see the README).
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
    private static final long serialVersionUID = 1L;
}
