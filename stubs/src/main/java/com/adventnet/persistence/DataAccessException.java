// Stand-in for the host server's persistence API (com.adventnet.persistence), not served by any registry: data objects stored in PostgreSQL over JDBC.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
