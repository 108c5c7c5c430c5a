// Stand-in for the host framework's record queries (see the README): the rows of a select query, read
// into memory, as a stream of records.
package com.zoho.mickey.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

public class Records {
    private final SelectQuery query;
    private Connection connection;

    private Records(SelectQuery query) {
        this.query = query;
    }

    public static Records query(SelectQuery query) {
        return new Records(query);
    }

    /** The connection to read with; without one, a connection of its own is opened and closed. */
    public Records connection(Connection connection) {
        this.connection = connection;
        return this;
    }

    /** Records are always read into memory. */
    public Records type(Record.Type type) {
        return this;
    }

    public <R> R forAllMap(Function<Stream<Record>, R> function) throws SQLException {
        try (Stream<Record> records = stream()) {
            return function.apply(records);
        }
    }

    public Stream<Record> stream() throws SQLException {
        List<Map<String, Object>> rows;
        if (connection != null) {
            rows = RelationalAPI.getInstance().read(query, connection);
        } else {
            try (Connection own = RelationalAPI.getInstance().getConnection()) {
                rows = RelationalAPI.getInstance().read(query, own);
            }
        }
        return rows.stream().map(Record::new);
    }
}
