/*
 * Writes each payment step as one info line: the current time in milliseconds, then the step
 * number and the step's fields, all separated by tabs. All three step methods go through log. log
 * appends every field with StringBuilder, so a null field shows as "null".
 */
package vng.zingme.payment.frontend.credits.utils;

import org.apache.log4j.Logger;

/**
 * Step logs of a payment: one tab-separated line a step through the "scriber.payment" logger.
 */
public class ScriberPayment {

    private static final Logger logger_ = Logger.getLogger("scriber.payment");

    public static void sendLogStep1(int userID, String appID, String clientIP, String systemURL, String host) {
        // Step 1 passes an empty refID so that its later columns line up with steps 2 and 3.
        log(1, userID, appID, "", clientIP, systemURL, host);
    }

    public static void sendLogStep2(int userID, String appID, String refID, String clientIP, String systemURL, String host) {
        log(2, userID, appID, refID, clientIP, systemURL, host);
    }

    public static void sendLogStep3(int userID, String appID, String refID, int code, String refNo,
            String clientIP, String systemURL, String host) {
        // Step 3 adds code and refNo after host, so its line has two more columns than step 2's:
        // "<millis>\t3\t1001\tntvv\tt1\t<ip>\t<url>\t<host>\t<code>\t<refNo>".
        log(3, userID, appID, refID, clientIP, systemURL, host, code, refNo);
    }

    private static void log(Object... fields) {
        StringBuilder line = new StringBuilder().append(System.currentTimeMillis());
        for (Object field : fields) {
            line.append('\t').append(field);
        }
        logger_.info(line);
    }
}
