// Stand-in for the host server's generated-key placeholder (com.adventnet.persistence.internal.UniqueValueHolder), not served by any registry.
package com.adventnet.persistence.internal;

/** Stands for a key the database generates when the row that holds it is inserted; getValue() is null until then. */
public class UniqueValueHolder {
    private final String table, column;
    private Object value;

    public UniqueValueHolder(String table, String column) {
        this.table = table;
        this.column = column;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : table + "." + column + ":<generated>";
    }
}
