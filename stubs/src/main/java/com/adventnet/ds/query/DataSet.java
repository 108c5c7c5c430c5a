// Stand-in for the host framework's query result (see the README): the rows read, walked with next().
package com.adventnet.ds.query;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet {
    private final Iterator<Map<String, Object>> rows;

    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows.iterator();
    }

    public boolean next() {
        if (!rows.hasNext()) {
            return false;
        }
        rows.next();
        return true;
    }
}
