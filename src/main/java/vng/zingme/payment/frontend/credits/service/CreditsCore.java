/*
 * Base servlet for the credits controllers. It holds two lazily created memcached clients, one for
 * tokens and one for user-app flags, each guarded by its own lock and replaced after a failed
 * call. Get, set and delete wrappers retry up to three times. validUser runs cookie decoding,
 * session lookup (getSession, then name2id), the maintenance check and the whitelist check in
 * order. At the first failure it writes a message and returns false; on success the zme.* request
 * attributes carry the user. echo writes each HTML response, the redirect*Error methods render
 * error controllers through it, and further helpers build token cache keys, the client IP,
 * template text from ExtraConfig and native ZCypher decoding.
 */
package vng.zingme.payment.frontend.credits.service;

import FwSession.SessionResult;

import com.vng.zing.jni.zcommon.std__vectorT_std__string_t;
import com.vng.zing.jni.zcommon.zcommon_StringHolder;
import com.vng.zing.jni.zcypher.ZCypher;

import hapax.TemplateDataDictionary;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.spy.memcached.MemcachedClient;

import org.apache.log4j.Logger;

import vng.zingme.payment.common.AppInfoCache;
import vng.zingme.payment.frontend.credits.config.Configuration;
import vng.zingme.payment.frontend.credits.config.ExtraConfig;
import vng.zingme.payment.frontend.credits.utils.HttpHelper;
import vng.zingme.payment.frontend.credits.utils.HugeListReadHandler;
import vng.zingme.payment.frontend.credits.utils.LogUtil;
import vng.zingme.payment.frontend.credits.utils.Utils;
import vng.zingme.payment.frontend.credits.utils.ZAuthHandler;
import vng.zingme.payment.frontend.credits.utils.ZAuthStruct;
import vng.zingme.payment.thrift.T_AppInfo;
import vng.zingme.payment.thrift.T_Transaction;

public abstract class CreditsCore extends HttpServlet {

    private static Logger logger_ = Logger.getLogger(CreditsCore.class);
    /**
     * Token cache client, created and replaced only while holding _tokenmemClientLock.
     */
    protected MemcachedClient _memClient = null;
    protected final Object _tokenmemClientLock = new Object();
    protected final Object _appmemClientLock = new Object();
    /**
     * User-app cache client, created and replaced only while holding _appmemClientLock.
     */
    protected MemcachedClient _userAppMemClient = null;
    /**
     * Prefix joined to the app's key1 to form the decoding key in zingUnSignature.
     */
    private final String KEY_PREFIX_PAY = "pay";

    /**
     * Creates the client on the first call. The result can still be null if construction failed,
     * and a later call tries again.
     */
    protected MemcachedClient getMemClient() {
        synchronized (_tokenmemClientLock) {
            if (_memClient == null) {
                _memClient = getTokenMemCacheClient(Configuration.TOKENCACHE_HOST, Configuration.TOKENCACHE_PORT);
            }
        }
        return _memClient;
    }

    /**
     * Shuts down the old client before creating its replacement. The retry loops below call this
     * after each exception.
     */
    protected MemcachedClient renewMemClient() {
        synchronized (_tokenmemClientLock) {
            if (_memClient != null) {
                _memClient.shutdown();
            }
            _memClient = getTokenMemCacheClient(Configuration.TOKENCACHE_HOST, Configuration.TOKENCACHE_PORT);
        }
        return _memClient;
    }

    protected MemcachedClient getUserAppMemClient() {
        synchronized (_appmemClientLock) {
            if (_userAppMemClient == null) {
                _userAppMemClient = getTokenMemCacheClient(Configuration.USERAPPCACHE_HOST, Configuration.USERAPPCACHE_PORT);
            }
        }
        return _userAppMemClient;
    }

    /**
     * Same replacement scheme as renewMemClient, applied to the user-app cache.
     */
    protected MemcachedClient renewUserAppMemClient() {
        synchronized (_appmemClientLock) {
            if (_userAppMemClient != null) {
                _userAppMemClient.shutdown();
            }
            _userAppMemClient = getTokenMemCacheClient(Configuration.USERAPPCACHE_HOST, Configuration.USERAPPCACHE_PORT);
        }
        return _userAppMemClient;
    }

    /**
     * Returns true when the request is blocked, and the maintenance text has then already been
     * written. While maintenance is on, allowed users are matched by calling contains with the
     * decimal user ID.
     */
    protected boolean checkMainTain(int userID, HttpServletRequest request, HttpServletResponse response) {
        if (!Configuration.IS_MAINTAIN_FLG) {
            return false;
        } else if (Configuration.IS_MAINTAIN_FLG && Configuration.SYSTEM_MAINTAIN_ALOWS_USER.contains(userID + "")) {
            return false;
        }
        //Neu he thong bao tri thi hien thong bao bao tri!

        echo(Configuration.SYSTEM_MAINTAIN_TEXT, response);
        return true;
    }

    /**
     * Returns true to let the user through. This happens when the check is switched off, when the
     * user is listed, or when the list lookup throws.
     */
    protected boolean checkWhiteList(int userID, HttpServletRequest request, HttpServletResponse response) {
        //kiem tra tot ca user co nam trong white list
        if (!Configuration.IS_CHECK_WHITELIST_FLG) {
            return true;
        }
        HugeListReadHandler hugeListClient;
        try {
            hugeListClient = HugeListReadHandler.getMainInstance();
            boolean hasEntry = hugeListClient.li_HasEntry(Configuration.HUGELIST_READ_APPID, userID);
            if (hasEntry) {
                return true;
            } else {
                // The denial text is written here, so the caller only needs to return.
                echo("<p style='text-align:center'>Bạn không được phép truy cập hệ thống Zing Credits</p>", response);
                return false;
            }
        } catch (Exception ex) {
            logger_.error(ex.getMessage());
            //hugeread loi => cho qua
            return true;
        }
    }

    protected void setView(String key, Object value, HttpServletRequest request) {
        request.setAttribute(key, value);
    }

    /**
     * The content type is set before getWriter so the UTF-8 charset applies to the writer. The
     * writer is closed after printing, so a second echo in the same request has nowhere to write.
     */
    protected void echo(Object text, HttpServletResponse response) {
        PrintWriter out = null;
        try {
            response.setContentType("text/html;charset=UTF-8");
            out = response.getWriter();
            if (out != null) {
                out.print(text);
                out.close();
            }
        } catch (IOException ex) {
            logger_.error(LogUtil.stackTrace(ex));
            return;
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * If the error controller fails, the failure is only logged and nothing is written to the
     * response.
     */
    protected void redirectError(HttpServletRequest request, HttpServletResponse response) {
        try {
            String html = ErrorController.processRequest(request, response);
            echo(html, response);
        } catch (Exception ex) {
            logger_.error(LogUtil.stackTrace(ex));
        }
    }

    protected void redirectMobileError(HttpServletRequest request, HttpServletResponse response) {
        try {
            String html = ErrorMobileController.processRequest(request, response);
            echo(html, response);
        } catch (Exception ex) {
            logger_.error(ex.getMessage());
        }
    }
    
    protected void redirectWapError(HttpServletRequest request, HttpServletResponse response) {
        try {
            String html = ErrorWapController.processRequest(request, response);
            echo(html, response);
        } catch (Exception ex) {
            logger_.error(ex.getMessage());
        }
    }

    /**
     * All four zme.* attributes are set on both paths. A failed login leaves viewerId as 0 and the
     * name and session as empty strings.
     */
    protected boolean initUser(String zauth, HttpServletRequest req,
            HttpServletResponse resp) {
        if (zauth != null && !zauth.equals("")) {
            ZAuthStruct userLogin = new ZAuthStruct();
            int ret = getUserLogged(zauth, userLogin);
            // getUserLogged returns 0 only when the session is valid and the account name maps to
            // a non-negative user ID.
            if (ret >= 0) {
                req.setAttribute("zme.isLogged", true);
                req.setAttribute("zme.viewerId", userLogin.userid);
                req.setAttribute("zme.viewerName", userLogin.uname);
                req.setAttribute("zme.session_id", zauth);
                return true;
            }
        }
        req.setAttribute("zme.isLogged", false);
        req.setAttribute("zme.viewerId", 0);
        req.setAttribute("zme.viewerName", "");
        req.setAttribute("zme.session_id", "");
        return false;
    }

    /**
     * Tries up to three times until a result with a session arrives. Otherwise it returns the last
     * result, which may be null or have no session.
     */
    private SessionResult getSession(String zauth) {
        SessionResult result = null;
        boolean res = false;
        int hope_count = 3;
        while (hope_count > 0 && !res) {
            try {
                result = ZAuthHandler.getMainInstance().GetSession(zauth);
                if (result != null && result.getSession() != null) {
                    res = true;
                }
            } catch (Exception ex) {
                logger_.warn(ex);
            }
            hope_count--;
        }
        return result;
    }

    /**
     * Tries up to three times until the ID is non-negative. It stays -1 if every attempt throws.
     */
    private int name2id(String name) {
        int result = -1;
        boolean res = false;
        int hope_count = 3;
        while (hope_count > 0 && !res) {
            try {
                result = Utils.getUIDFromUName(name);
                if (result >= 0) {
                    res = true;
                }
            } catch (Exception ex) {
                logger_.warn(ex);
            }
            hope_count--;
        }
        return result;
    }

    /**
     * Fills struct.userid even when the lookup fails, so callers must check the return value,
     * which is 0 or -1.
     */
    public int getUserLogged(String zauth, ZAuthStruct struct) {
        try {
            SessionResult sessionResult = getSession(zauth);
            if (sessionResult != null
                    && sessionResult.getSession() != null
                    && sessionResult.getResultCode() >= 0) {
                String uname = sessionResult.getSession().getAccountName();
                struct.userid = name2id(uname);
                struct.uname = uname;
                // A negative user ID from name2id fails the login even though the session was
                // valid.
                return struct.userid >= 0 ? 0 : -1;
            } else {
                return -1;
            }
        } catch (Exception ex) {
            return -1;
        }
    }

    protected String getClientIP(HttpServletRequest request) {
        // The header value is returned whole. If it is absent, the socket's remote address is
        // used.
        String ipAddress = request.getHeader("X-FORWARDED-FOR");
        if (ipAddress == null) {
            ipAddress = request.getRemoteAddr();
        }
        return ipAddress;
    }

    protected static T_AppInfo getAppInfo(String appID) {
        AppInfoCache cache = AppInfoCache.getInstance();
        return cache.get(appID);
    }

    /**
     * Returns null when the client cannot be built. The error is only logged.
     */
    protected MemcachedClient getTokenMemCacheClient(String host, int port) {
        MemcachedClient client = null;
        try {
            client = new MemcachedClient(
                    new InetSocketAddress[]{
                        new InetSocketAddress(host, port)
                    });
        } catch (Exception ex) {
            logger_.warn(ex);
        }
        return client;
    }

    /**
     * Stores with expiry 0 and makes up to three attempts, renewing the client after each
     * exception. Returns false only if all three attempts throw.
     */
    protected boolean setTokenMemCache(String key, Object val) {
        boolean res = false;
        int hope_count = 3;
        while (hope_count > 0 && !res) {
            try {
                _memClient.set(key, 0, val);
                res = true;
            } catch (Exception ex) {
                logger_.warn(ex);
                renewMemClient();
            }
            hope_count--;
        }
        return res;
    }

    /**
     * Same retry scheme as setTokenMemCache, with the expiry taken from
     * Configuration.USERAPPCACHE_EXPIRE.
     */
    protected boolean setUserAppMemCache(int userID, String appID, int val) {
        boolean res = false;
        int hope_count = 3;
        while (hope_count > 0 && !res) {
            try {
                _userAppMemClient.set(getUserAppMemCacheKey(userID, appID),
                        Configuration.USERAPPCACHE_EXPIRE,
                        val);
                res = true;
            } catch (Exception ex) {
                logger_.warn(ex);
                renewUserAppMemClient();
            }
            hope_count--;
        }
        return res;
    }

    /**
     * For example, user 42 and app "a1" give the key "42_a1".
     */
    private String getUserAppMemCacheKey(int userID, String appID) {
        return userID + "_" + appID;
    }

    protected boolean delUserAppMemCache(int userID, String appID) {
        boolean res = false;
        int hope_count = 3;
        while (hope_count > 0 && !res) {
            try {
                _userAppMemClient.delete(
                        getUserAppMemCacheKey(userID, appID));
                res = true;
            } catch (Exception ex) {
                logger_.warn(ex);
                renewUserAppMemClient();
            }
            hope_count--;
        }
        return res;
    }

    /**
     * A plain miss also repeats, so an absent key costs three gets before null is returned. An
     * exception also renews the client.
     */
    protected Object getTokenMemCache(String key) {
        boolean flag = false;
        Object value = null;
        int hope_count = 3;
        while (hope_count > 0 && !flag) {
            try {
                value = _memClient.get(key);
                if (value != null) {
                    flag = true;
                }
            } catch (Exception ex) {
                logger_.warn(ex);
                renewMemClient();
            }
            hope_count--;
        }
        return value;
    }

    protected Object getUserAppMemCache(int userID, String appID) {
        boolean flag = false;
        Object value = null;
        int hope_count = 3;
        while (hope_count > 0 && !flag) {
            try {
                value = _userAppMemClient.get(getUserAppMemCacheKey(userID, appID));
                if (value != null) {
                    flag = true;
                }
            } catch (Exception ex) {
                logger_.warn(ex);
                renewUserAppMemClient();
            }
            hope_count--;
        }
        return value;
    }

    /**
     * Appends the refID with no separator. The transaction takes priority, then the request
     * attribute, then the parameter. For example, appID "a1" and refID "b2" give "a1b2", and a
     * missing appID gives a key starting with "null".
     */
    protected String getTokenCachedKey(T_Transaction transaction, HttpServletRequest request) {
        String key = request.getParameter("appID");
        if (transaction != null) {
            key += transaction.getRefID();
        } else if (request.getAttribute("refID") != null) {
            key += request.getAttribute("refID");
        } else {
            key += request.getParameter("refID");
        }
        return key;
    }

    protected boolean validUser(HttpServletRequest request, HttpServletResponse response) {
        //Kiem tra User dang nhap
        String zauth = HttpHelper.getCookie(request, "vngauth");
        if (zauth == null) {
            echo("<p style='text-align:center'>Bạn không được phép truy cập hệ thống Zing Credits</p>", response);
            return false;
        }
        try {
            zauth = URLDecoder.decode(zauth, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            echo("<p style='text-align:center'>Bạn không được phép truy cập hệ thống Zing Credits</p>", response);
            return false;
        }
        boolean isLogged = initUser(zauth, request, response);
        if (!isLogged) {
            echo("<p style='text-align:center'>Bạn không được phép truy cập hệ thống Zing Credits</p>", response);
            return false;
        }

        //Kiem tra he thong co bao tri???
        int userID = Integer.parseInt(request.getAttribute("zme.viewerId").toString());
        // Maintenance is checked only after login succeeds, because the allowed-user list needs
        // the user ID.
        if (checkMainTain(userID, request, response)) {
            return false;
        }

        //kiem tra tot ca user co nam trong white list
        if (!checkWhiteList(userID, request, response)) {
            return false;
        }

        return true;
    }

    /**
     * The _type parameter picks the ExtraConfig section, with "default" when it is absent.
     * VIEWTYPE passes that section name to the template.
     */
    protected static void makeExt(TemplateDataDictionary dic, HttpServletRequest request) {
        String section = "default";
        if (request.getParameter("_type") != null) {
            section = request.getParameter("_type");
        }
        dic.setVariable("header-top", ExtraConfig.getParam(section, "header-top"));
        dic.setVariable("payfor", ExtraConfig.getParam(section, "payfor"));
        dic.setVariable("credits-info", ExtraConfig.getParam(section, "credits-info"));
        dic.setVariable("billing-table-column1", ExtraConfig.getParam(section, "billing-table-column1"));
        dic.setVariable("billing-table-column2", ExtraConfig.getParam(section, "billing-table-column2"));
        dic.setVariable("billing-table-column3", ExtraConfig.getParam(section, "billing-table-column3"));
        dic.setVariable("billing-table-column4", ExtraConfig.getParam(section, "billing-table-column4"));
        dic.setVariable("billing-table-column5", ExtraConfig.getParam(section, "billing-table-column5"));
        dic.setVariable("billing-table-column6", ExtraConfig.getParam(section, "billing-table-column6"));
        dic.setVariable("billing-footer", ExtraConfig.getParam(section, "billing-footer"));
        dic.setVariable("billing-error", ExtraConfig.getParam(section, "billing-error"));
        dic.setVariable("billing-success-waiting", ExtraConfig.getParam(section, "billing-success-waiting"));
        dic.setVariable("billing-success-success", ExtraConfig.getParam(section, "billing-success-success"));
        dic.setVariable("billing-success-unsuccess", ExtraConfig.getParam(section, "billing-success-unsuccess"));
        dic.setVariable("billing-success-quick", ExtraConfig.getParam(section, "billing-success-quick"));
        dic.setVariable("billing-success-quick-confirm1", ExtraConfig.getParam(section, "billing-success-quick-confirm1"));
        dic.setVariable("billing-success-quick-confirm2", ExtraConfig.getParam(section, "billing-success-quick-confirm2"));
        dic.setVariable("VIEWTYPE", section);
    }

    /**
     * The decoding key is "pay" followed by the app's key1.
     */
    protected std__vectorT_std__string_t zingUnSignature(T_AppInfo appInfo, String agentID, String encodedData) {
        return zma_decode(
                agentID,
                encodedData,
                KEY_PREFIX_PAY + appInfo.getKey1());
    }

    /**
     * Returns the vector filled by the native decoder. A negative return code gives null.
     */
    protected std__vectorT_std__string_t zma_decode(
            String agentID,
            String strEncoded,
            String keyString) {

        std__vectorT_std__string_t result = new std__vectorT_std__string_t();
        zcommon_StringHolder key
                = new zcommon_StringHolder();
        key.setValue(keyString);
        zcommon_StringHolder data
                = new zcommon_StringHolder();
        data.setValue(strEncoded);
        int ret = ZCypher.zma_decode(
                result,
                data,
                key,
                0, 5 * 60);
        if (ret < 0) {
            return null;
        }
        return result;
    }
}
