/*
 * Turns a throwable's printed stack trace, causes included, into one string for a single log
 * message.
 */
package vng.zingme.payment.frontend.credits.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtil {

    public static String stackTrace(Throwable ex) {
        StringWriter out = new StringWriter();
        ex.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
