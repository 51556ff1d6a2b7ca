/*
 * Reads the frontend's settings from the shared Config into public static fields once, when the
 * class is first loaded: page URLs and titles, the maintenance switch with its text and allowed
 * users, the whitelist switch, and the host and port of each cache and back-end service. Because
 * the fields are not final, running code can reassign them. The tests do this to flip maintenance
 * or to move the gateway port. A port or other number that is absent or not numeric makes
 * Integer.parseInt throw, so class initialization fails before any page is served.
 */
package vng.zingme.payment.frontend.credits.config;

import java.util.Arrays;
import java.util.List;

import vng.wte.common.Config;

public class Configuration {

    public static String SYSTEM_URL = Config.getParam("system", "url");
    public static String SYSTEM_CREDITS_URL = Config.getParam("system", "credits_url");
    public static String MOBILE_WAP_CREDITS_URL = Config.getParam("system", "wap_credits_url");
    public static String SYSTEM_BILLSTATUS_URL = Config.getParam("system", "billstatus_url");
    public static String STATIC_URL = Config.getParam("system", "static_url");
    public static String SYSTEM_REQUESTFORM_TITLE = Config.getParam("system", "requestform_title");
    public static String SYSTEM_BILLINGFORM_TITLE = Config.getParam("system", "billingform_title");

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case, so a missing or misspelt
     * flag leaves maintenance off.
     */
    public static boolean IS_MAINTAIN_FLG = Boolean.parseBoolean(Config.getParam("maintain", "flag"));
    public static String SYSTEM_MAINTAIN_TEXT = Config.getParam("maintain", "text");
    /**
     * The value is split on commas with any surrounding whitespace, so "a, b ,c" gives [a, b, c];
     * Arrays.asList makes the list fixed-size.
     */
    public static List<String> SYSTEM_MAINTAIN_ALOWS_USER = Arrays.asList(Config.getParam("maintain", "allow_users").split("\\s*,\\s*"));

    public static boolean IS_CHECK_WHITELIST_FLG = Boolean.parseBoolean(Config.getParam("whitelist", "check"));

    public static String TOKENCACHE_HOST = Config.getParam("tokencache", "host");
    /**
     * Each port comes from the "port" key of the section named here, through port().
     */
    public static int TOKENCACHE_PORT = port("tokencache");
    public static String USERAPPCACHE_HOST = Config.getParam("userappcache", "host");
    public static int USERAPPCACHE_PORT = port("userappcache");
    public static int USERAPPCACHE_EXPIRE = Integer.parseInt(Config.getParam("userappcache", "expire"));

    public static String PAYMENT_GATEWAY_HOST = Config.getParam("gateway", "host");
    public static int PAYMENT_GATEWAY_PORT = port("gateway");
    public static String TOKENBACKEND_HOST = Config.getParam("tokenbackend", "host");
    public static int TOKENBACKEND_PORT = port("tokenbackend");
    public static String BALANCE_HOST = Config.getParam("balance", "host");
    public static int BALANCE_PORT = port("balance");
    public static String LASTEDCACHE_HOST = Config.getParam("lastedcache", "host");
    public static int LASTEDCACHE_PORT = port("lastedcache");
    public static String APPSERVICE_HOST = Config.getParam("appservice", "host");
    public static int APPSERVICE_PORT = port("appservice");

    public static String ZAUTH_HOST = Config.getParam("session", "host");
    public static int ZAUTH_PORT = port("session");
    public static String PROFILE_HOST = Config.getParam("profile", "host");
    public static int PROFILE_PORT = port("profile");
    public static String HUGELIST_HOST = Config.getParam("hugelist", "host");
    public static int HUGELIST_PORT = port("hugelist");
    /**
     * Read from the listid key of the hugelist section, not from a port, so it has its own
     * parseInt.
     */
    public static int HUGELIST_READ_APPID = Integer.parseInt(Config.getParam("hugelist", "listid"));

    private static int port(String section) {
        return Integer.parseInt(Config.getParam(section, "port"));
    }
}
