// Stand-in for the host framework's query constants (see the README): the comparators its callers use.
package com.adventnet.ds.query;

public interface QueryConstants {
    int EQUAL = 0;
}
