// Stand-in for the host program's Collector base class: the host program that loads collectors does
// not run here. It keeps what the host hands a collector (its parameter values) and gives it the
// host's error messages, log and stack trace report, written to standard error.
package com.ibm.jac;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Collector {

    private final Hashtable parameterValues = new Hashtable();

    public abstract String getDescription();

    public abstract int getReleaseNumber();

    public abstract String[] getCompatibleOS();

    public abstract String[] getCompatibleJavaVersion();

    /** The names of the parameters the collector takes. */
    public abstract Vector getParameters();

    /** The host hands over one more value of a parameter. */
    public void addParameterValue(String name, String value) {
        Vector values = (Vector) parameterValues.get(name);
        if (values == null) {
            values = new Vector();
            parameterValues.put(name, values);
        }
        values.add(value);
    }

    /** The values the host handed over for a parameter, empty when none. */
    public Vector getParameterValues(String name) {
        Vector values = (Vector) parameterValues.get(name);
        return values == null ? new Vector() : new Vector(values);
    }

    public Message errorMessage(String text) {
        return new Message("ERROR", text);
    }

    public Message errorMessage(String id, String catalog, String text, Object[] args) {
        return new Message(id, MessageFormat.format(text, args));
    }

    public void logMessage(String id, String catalog, String text, Object[] args) {
        System.err.println(id + " " + MessageFormat.format(text, args));
    }

    public void stackTrace(Throwable t, Object where, String method) {
        String name = where instanceof String ? (String) where : where.getClass().getName();
        System.err.println("Exception in " + name + "." + method + ":");
        t.printStackTrace();
    }
}
