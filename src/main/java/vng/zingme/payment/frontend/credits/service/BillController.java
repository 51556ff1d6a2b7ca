/*
 * Servlet that finishes a billing step. Once the user passes validUser and the request carries
 * appID, data, pToken and refID, it checks the one-time token held in memcache, marks it used,
 * charges through the payment gateway and renders the result page from hapax templates. GET is
 * handled as POST. Any exception escaping processRequest is logged and answered with the
 * maintenance text. The token entry is read twice: once by getTokenMemCache for the check, and
 * again by a gets/cas pair in updateTokenCached, which keeps two concurrent requests from both
 * billing.
 */
package vng.zingme.payment.frontend.credits.service;

import hapax.Template;
import hapax.TemplateDataDictionary;
import hapax.TemplateDictionary;
import hapax.TemplateException;
import hapax.TemplateLoader;
import hapax.TemplateResourceLoader;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.spy.memcached.CASResponse;
import net.spy.memcached.CASValue;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

import vng.wte.common.Config;
import vng.zingme.payment.bo.thrift.AppServiceHandler;
import vng.zingme.payment.bo.thrift.PaymentGatewayHandler;
import vng.zingme.payment.frontend.credits.config.Configuration;
import vng.zingme.payment.frontend.credits.utils.LogUtil;
import vng.zingme.payment.frontend.credits.utils.Monitor;
import vng.zingme.payment.frontend.credits.utils.ScriberPayment;
import vng.zingme.payment.frontend.credits.utils.Utils;
import vng.zingme.payment.thrift.T_AppInfo;
import vng.zingme.payment.thrift.T_Response;
import vng.zingme.payment.thrift.T_Token;

public class BillController extends CreditsCore {

    private final String PARAM_STATS = "stats";
    private static Logger logger_ = Logger.getLogger(BillController.class);
    /**
     * Collects latencies only from requests that reach the final render; every early return
     * through redirectError is left out of these figures.
     */
    private final Monitor readStats = new Monitor();

    public BillController() {
        _memClient = getMemClient();
        _userAppMemClient = getUserAppMemClient();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (Exception ex) {
            logger_.error(LogUtil.stackTrace(ex));
            echo(Configuration.SYSTEM_MAINTAIN_TEXT, response);
        }
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws TException, TemplateException {
        long startTime = System.nanoTime();
        // The query stats=stats returns the collected figures as HTML and ends the request before
        // validUser, so no billing happens.
        String stats = request.getParameter(PARAM_STATS);
        if (stats != null
                && stats.equals(PARAM_STATS)) {
            echo(readStats.dumpHtmlStats(), response);
            return;
        }

        if (!validUser(request, response)) {
            return;
        }

        // A missing or non-numeric zme.viewerId throws here, and doPost turns that into the
        // maintenance text.
        int userID = Integer.parseInt(request.getAttribute("zme.viewerId").toString());
        String pToken = null;
        // A request attribute takes precedence over the query parameter of the same name; refID
        // below is resolved the same way.
        if (request.getAttribute("pToken") != null) {
            pToken = request.getAttribute("pToken").toString();
        } else {
            pToken = request.getParameter("pToken");
        }

        String refID = null;
        if (request.getAttribute("refID") != null) {
            refID = request.getAttribute("refID").toString();
        } else {
            refID = request.getParameter("refID");
        }

        // pToken, appID and data must be non-empty, but refID only has to be non-null, so an empty
        // refID passes.
        if (!validateParams(request, pToken) || pToken == null || refID == null) {
            redirectError(request, response);
            return;
        }

        // A cache entry is {usedFlag, token}. A missing entry, a malformed one, one holding another
        // token, or a flag of "1" is refused, so a reload or back navigation cannot bill the same
        // token twice.
        String key = getTokenCachedKey(null, request);
        String[] dataToken = (String[]) getTokenMemCache(key);

        // first access or usedToken
        if (dataToken == null
                || dataToken.length != 2
                || dataToken[0].equals("1")
                || !dataToken[1].equals(pToken)) {
            redirectError(request, response);
            return;
        }

        // The token is marked used before the gateway call. A failed bill therefore cannot be
        // retried with the same token, and of two requests racing for it only one bills.
        if (!updateTokenCached(request, pToken)) {
            redirectError(request, response);
            return;
        }

        // resCode is null when every gateway attempt threw: the error page is shown.
        T_Response resCode = bill(request, new T_Token(pToken, 0L));
        if (resCode == null) {
            redirectError(request, response);
            return;
        }

        ScriberPayment.sendLogStep3(userID,
                request.getParameter("appID"),
                refID,
                resCode.code,
                resCode.refNo,
                getClientIP(request),
                Configuration.SYSTEM_URL,
                Config.getParam("system", "host"));

        // Read after billing and passed on to renderByTemplate, where a value of 1 ticks the
        // LITE_CHECKED box.
        Object userAppCache = this.getUserAppMemCache(userID, request.getParameter("appID"));
        echoAndStats(startTime, renderByTemplate(refID, resCode, userID, userAppCache, request), response);
    }

    private void echoAndStats(long startTime, String html, HttpServletResponse response) {
        echo(html, response);
        // Elapsed time in microseconds, e.g. 2,500,000 ns becomes 2500.
        readStats.addMicro((System.nanoTime() - startTime) / 1000L);
    }

    boolean validateParams(HttpServletRequest request, String pToken) {
        if (request.getParameter("appID") != null && !request.getParameter("appID").equals("")
                && request.getParameter("data") != null && !request.getParameter("data").equals("")
                && pToken != null && !pToken.equals("")) {
            return true;
        }

        return false;
    }

    /**
     * Tries the gateway up to three times and stops at the first reply that has a refNo. If
     * attempt 1 throws and attempt 2 returns a refNo, only two calls are made. A reply without
     * refNo is kept but retried. If a later attempt throws, the last reply received is still
     * returned, so null means no attempt returned anything.
     */
    private T_Response bill(HttpServletRequest request, T_Token token) {
        boolean flag = false;
        T_Response result = null;
        for (int hope_count = 3; hope_count > 0 && !flag; hope_count--) {
            try {
                // The handler is fetched inside the try, so a failure to obtain it also counts as
                // one used attempt.
                PaymentGatewayHandler gatewayHandler = PaymentGatewayHandler.getMainInstance(Configuration.PAYMENT_GATEWAY_HOST, Configuration.PAYMENT_GATEWAY_PORT);
                result = gatewayHandler.bill(request.getParameter("appID"), request.getParameter("data"), token, getClientIP(request));

                if (result != null && result.getRefNo() != null) {
                    flag = true;
                }
            } catch (Exception ex) {
                logger_.warn(ex);
            }
        }

        return result;
    }

    /** False when the entry was not this unused token, or another request marked it first. */
    private boolean updateTokenCached(HttpServletRequest request, String pToken) {
        String key = getTokenCachedKey(null, request);
        // gets returns the value together with its CAS id; the cas call below succeeds only if the
        // entry is unchanged since this read, and otherwise yields false.
        CASValue<Object> cached = _memClient.gets(key);
        String[] dataToken = cached == null ? null : (String[]) cached.getValue();

        // xu ly reload page bill; call back close; quay lai;
        if (dataToken != null && dataToken.length == 2) {
            // Only an unused entry for this same token is flipped to "1", and only if no other
            // request changed it since it was read. An entry holding another token is left as it is.
            if (dataToken[0].equals("0") && dataToken[1].equals(pToken)) { // pToken chua su dung
                dataToken[0] = "1";
                return _memClient.cas(key, cached.getCas(), dataToken) == CASResponse.OK;
            }
            return false;
        } else { // lan thu 1 pToken khong co trong cache
            // Reached only if the entry disappeared or changed shape after processRequest's check.
            // A fresh used entry is written unconditionally and the update is reported as
            // successful.
            dataToken = new String[2];
            dataToken[0] = "1";
            dataToken[1] = pToken;
            setTokenMemCache(key, dataToken);
        }
        return true;
    }

    private String renderByTemplate(String refID, T_Response resCode, int userID, Object userAppCache, HttpServletRequest request) throws TemplateException, TException {
        // _v: version giao dien (mac dinh 2)
        String version = request.getParameter("_v");
        // An absent _v means 2. "3" selects the DOMAINV3 section and any other value selects
        // DOMAINV2, while the footer below also tells "4" apart. For example, _v=4 gets DOMAINV2
        // with ME4JS.
        if (version == null) {
            version = "2";
        }
        String _t = request.getParameter("_t");
        if (_t == null) {
            _t = "0";
        }
        String _url = request.getParameter("_url");
        if (_url == null) {
            _url = "";
        }
        TemplateLoader templateLoader = TemplateResourceLoader.create("view/");

        Template template = templateLoader.getTemplate("layout");
        TemplateDataDictionary dic = TemplateDictionary.create();
        makeExt(dic, request);
        dic.setVariable("PAYTITLE", Configuration.SYSTEM_BILLINGFORM_TITLE);
        dic.setVariable("PAYURL", Configuration.SYSTEM_URL);
        dic.setVariable("CREDITSURL", Configuration.SYSTEM_CREDITS_URL);
        dic.setVariable("STATIC_URL", Configuration.STATIC_URL);
        dic.setVariable("BILLSTATUS_URL", Configuration.SYSTEM_BILLSTATUS_URL);
        // _url and _t come from the query string, so they are entity-escaped before being placed
        // in the page; refID is treated the same way below.
        dic.setVariable("_url", escapeHtml(_url));
        dic.setVariable("_t", escapeHtml(_t));

        if ("3".equals(version)) {
            dic.addSection("DOMAINV3");
        } else {
            dic.addSection("DOMAINV2");
        }

        T_AppInfo appInfo = getAppInfo(request.getParameter("appID"));
        // If no app info is found, the header variables, the top section and the USERAPP block are
        // all omitted, and the footer gets no APPURL.
        if (appInfo != null) {
            dic.setVariable("APPICON", appInfo.getIconPath());
            dic.setVariable("APPID", appInfo.getAppID());
            dic.setVariable("APPNAME", appInfo.getAppName());
            dic.showSection("top");

            // The USERAPP block appears for any non-negative code, so a positive code shows it
            // next to the failure form.
            if (resCode.getCode() >= 0) {
                TemplateDataDictionary userAppSection = dic.addSection("USERAPP");
                // The cached value is cast to Integer, so a cached object of another type throws
                // here.
                if (userAppCache != null && (Integer) userAppCache == 1) {
                    userAppSection.addSection("LITE_CHECKED");
                }
                userAppSection.setVariable("APPNAME", appInfo.getAppName());
            }
        }

        dic.setVariable("REFID", escapeHtml(refID));
        dic.setVariable("TRANXID", resCode.refNo);

        // Stored on the request rather than in the template dictionary.
        request.setAttribute("USERID", userID);

        // Only code 0 counts as success. Codes -2 and -3 have their own result sections; -5 and
        // every other nonzero code fall back to BILL_RESULT_OTHER.
        if (resCode.getCode() != 0) {
            dic.addSection("BILLING_FAIL_FORM");
            dic.showSection("error");
            switch (resCode.getCode()) {
                case -2:
                    dic.addSection("BILL_RESULT__2");
                    break;
                case -3:
                    dic.addSection("BILL_RESULT__3");
                    break;
                case -5:
                    dic.addSection("BILL_RESULT_OTHER");
                    break;
                default:
                    dic.addSection("BILL_RESULT_OTHER");
                    break;
            }
        } else {
            dic.addSection("BILLING_SUCCESS_FORM");
            dic.showSection("success");
        }

        TemplateDataDictionary footer = dic.addSection("footer");

        if ("3".equals(version)) {
            TemplateDataDictionary me3Dic = footer.addSection("ME3JS");
            if (appInfo != null) {
                me3Dic.setVariable("APPURL", Utils.removeHTTP(appInfo.appURL));
            }
        } else if ("4".equals(version)) {
            TemplateDataDictionary me4Dic = footer.addSection("ME4JS");
            if (appInfo != null) {
                me4Dic.setVariable("APPURL", Utils.removeHTTP(appInfo.appURL));
            }
        } else {
            footer.addSection("ME2JS");
        }

        return template.renderToString(dic);
    }

    /**
     * Null is returned as null. Each of & < > " ' becomes an entity, e.g. a<b becomes a&lt;b.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // The builder starts at the input length and grows as entities lengthen the text.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    public static void main(String[] args) {
        try {
            AppServiceHandler.getMainInstance(Configuration.APPSERVICE_HOST, Configuration.APPSERVICE_PORT).removeIdFromWhitelist("ntvv", 777);
        } catch (TException ex) {
            ex.printStackTrace();
        }
    }
}
