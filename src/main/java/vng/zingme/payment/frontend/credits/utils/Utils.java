/*
 * Small helpers: an account-name to user-id lookup through the profile handler built from
 * Configuration's profile host and port, and string helpers for URLs and amounts whose output does
 * not depend on the default locale.
 */
package vng.zingme.payment.frontend.credits.utils;

import com.vng.zing.stdprofile2.thrift.TUIDResult;
import com.vng.zing.zcommon.thrift.OpHandle;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import vng.zingme.payment.frontend.credits.config.Configuration;

public class Utils {

    /** The user id of an account name; negative when the name is unknown. */
    public static int getUIDFromUName(String uname) throws Exception {
        TUIDResult result = STDProfile2Handler.getMainInstance(Configuration.PROFILE_HOST, Configuration.PROFILE_PORT)
                .getUID(new OpHandle(), uname);
        // An error code below zero or a result without a uid both give -1.
        return result.getError() >= 0 && result.isSetUid() ? result.getUid() : -1;
    }

    public static String removeHTTP(String url) {
        return url == null ? null : url.replaceFirst("^https?://", "");
    }

    /** 100.0 gives "100", 12.5 gives "12.5". */
    public static String removeDouble(double value) {
        // Going through Double.toString avoids the long binary expansion that new
        // BigDecimal(double) would keep. toPlainString keeps 100.0 from coming out as "1E+2".
        return new BigDecimal(Double.toString(value)).stripTrailingZeros().toPlainString();
    }

    /** 1234567.5 gives "1,234,567.5". */
    public static String formatMoney(Double value) {
        // US symbols fix comma grouping and a dot decimal point whatever the default locale is.
        // More than two decimals are rounded to two.
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }
}
