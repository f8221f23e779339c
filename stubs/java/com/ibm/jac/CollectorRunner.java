// Stand-in for the host program that loads collectors: it loads a collector class by name, prints
// what the host reads when it registers the collector, hands it NAME=value parameter values from
// the command line, calls executeV2() and prints each returned table or error message.
package com.ibm.jac;

import java.util.Arrays;
import java.util.Iterator;

public class CollectorRunner {

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: CollectorRunner <collector class> [NAME=value ...]");
            System.exit(2);
        }
        CollectorV2 collector = (CollectorV2) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        System.out.println("Collector: " + args[0]);
        System.out.println("Description: " + collector.getDescription());
        System.out.println("Release: " + collector.getReleaseNumber());
        System.out.println("Compatible OS: " + Arrays.asList(collector.getCompatibleOS()));
        System.out.println("Compatible Java: " + Arrays.asList(collector.getCompatibleJavaVersion()));
        System.out.println("Parameters: " + collector.getParameters());
        CollectorV2.CollectorTable[] tables = collector.getTables();
        for (int i = 0; i < tables.length; i++) {
            System.out.println("Table " + tables[i].getName() + ": " + tables[i].getColumns());
        }
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq < 1) {
                System.err.println("not a NAME=value parameter: " + args[i]);
                System.exit(2);
            }
            collector.addParameterValue(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        Message[] messages = collector.executeV2();
        for (int i = 0; i < messages.length; i++) {
            if (messages[i].getText() != null) {
                System.out.println("Error message " + messages[i].getName() + ": " + messages[i].getText());
                continue;
            }
            System.out.println();
            System.out.println("== " + messages[i].getName());
            for (Iterator rows = messages[i].getDataVector().iterator(); rows.hasNext();) {
                Object[] row = (Object[]) rows.next();
                StringBuffer line = new StringBuffer();
                for (int j = 0; j < row.length; j++) {
                    line.append(j == 0 ? "" : " | ").append(row[j]);
                }
                System.out.println(line);
            }
        }
    }
}
