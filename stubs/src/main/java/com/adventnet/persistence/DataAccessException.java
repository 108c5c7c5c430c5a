// Stand-in for the host framework's persistence exception (see the README).
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
