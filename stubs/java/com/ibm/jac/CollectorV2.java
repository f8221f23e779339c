// Stand-in for the host program's CollectorV2 class and its table definitions: the host program
// that loads collectors does not run here.
package com.ibm.jac;

import java.util.Vector;

public abstract class CollectorV2 extends Collector {

    public abstract CollectorTable[] getTables();

    public abstract Message[] executeV2();

    public static class CollectorTable {

        private final String name;
        private final Vector columns = new Vector();

        public CollectorTable(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void addColumn(Column column) {
            columns.add(column);
        }

        public Vector getColumns() {
            return columns;
        }

        public static class Column {

            private final String name;
            private final int type;
            private final int length;

            public Column(String name, int type, int length) {
                this.name = name;
                this.type = type;
                this.length = length;
            }

            public String getName() {
                return name;
            }

            public String toString() {
                return name + " (type " + type + ", length " + length + ")";
            }
        }
    }
}
