/*
 * Stand-in for the Teradata connector library's column description: a column's name and JDBC type.
 */
package com.teradata.connector.teradata.schema;

public class TeradataColumnDesc {

    private final String name;
    private final int type;

    public TeradataColumnDesc(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
