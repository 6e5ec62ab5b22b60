/*
 * Reads the call file line by line. Each line is split at the first whitespace into the method and
 * its JSON parameters, with {} when there are none, and blank lines are skipped.
 */
package com.dorrobex.arcfacepublic;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The example start: the host of HostCase, run on a file of calls, one a line,
 * "method {JSON parameters}". Each answer prints as one line with the method, ret and err. It
 * does not mark the engine activated. Not a test: run it with
 * mvn -B -q test -Dtest=ExampleHost -Dcalls=FILE [-DappId=ID -DappKey=KEY]
 */
public class ExampleHost extends HostCase {
    @Test
    public void run() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] call = line.trim().split("\\s+", 2);
            if (!call[0].isEmpty()) {
                // Asking for Integer.MAX_VALUE answers makes call wait the full 1500 ms. Every
                // answer arriving in that window prints, including repeated ones.
                for (JSONObject[] answer : call(module, call[0], call.length > 1 ? call[1] : "{}", Integer.MAX_VALUE, 1500)) {
                    System.out.println(call[0] + " ret=" + answer[0] + " err=" + answer[1]);
                }
            }
        }
    }
}
