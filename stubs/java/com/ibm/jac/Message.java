// Stand-in for the host program's Message class: the host program that loads collectors does not
// run here. It holds one returned table (a name and its rows, the header row first) or one error
// message (an id and its text).
package com.ibm.jac;

import java.util.Vector;

public class Message {

    private final String name;
    private final String text;
    private final Vector dataVector = new Vector();

    /** A table message named by its table. */
    public Message(String name) {
        this(name, null);
    }

    /** An error message: the message id and its formatted text. */
    public Message(String name, String text) {
        this.name = name;
        this.text = text;
    }

    public String getName() {
        return name;
    }

    /** The error text, or null for a table message. */
    public String getText() {
        return text;
    }

    public Vector getDataVector() {
        return dataVector;
    }
}
