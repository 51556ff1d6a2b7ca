/*
 * Serves the WAP billing page for one app payment. Each GET or POST is first checked for login,
 * maintenance and whitelist. The one-time pToken for the appID+refID pair is then looked up in the
 * token memcache, marked used through a CAS write, and only after that passed to the payment
 * gateway's bill call. The gateway response, the app info and a cached user-app flag fill the
 * "wap_layout" template, whose HTML is written back and timed into a shared Monitor. Any rejected
 * step renders the WAP error page instead, and a request with stats=stats dumps the Monitor's
 * timings.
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

public class BillWapController extends CreditsCore {

    /**
     * The same string serves as both the parameter name and the value, so only "stats=stats"
     * triggers the stats dump.
     */
    private final String PARAM_STATS = "stats";
    private static Logger logger_ = Logger.getLogger(BillWapController.class);
    /**
     * Shared by every request on this servlet instance. Only pages rendered through echoAndStats
     * add a timing, so error pages are not counted.
     */
    private final Monitor readStats = new Monitor();

    /**
     * Fills both memcached clients through the base class's lazy getters, so the cache helpers
     * have clients before the first request arrives.
     */
    public BillWapController() {
        _memClient = getMemClient();
        _userAppMemClient = getUserAppMemClient();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST take the same path.
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (Exception ex) {
            // Any exception from processRequest, such as a Thrift, template or number-parse
            // failure, is logged and the user sees the maintenance text.
            logger_.error(LogUtil.stackTrace(ex));
            echo(Configuration.SYSTEM_MAINTAIN_TEXT, response);
        }
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws TException, TemplateException {

        long startTime = System.nanoTime();

        String stats = request.getParameter(PARAM_STATS);
        if (stats != null && stats.equals(PARAM_STATS)) {
            echo(readStats.dumpHtmlStats(), response);
            return;
        }

        //Check User dang nhap
        if (!validUser(request, response)) {
            return;
        }

        //get user id
        int userID = Integer.parseInt(request.getAttribute("zme.viewerId").toString());

        // For pToken and refID, a request attribute takes priority over the query parameter of the
        // same name.
        String pToken = null;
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
        //kiem tra cac tham so dau vao
        if (!validateParams(request, pToken) || pToken == null || refID == null) {
            redirectWapError(request, response);
        } else {
            //Kiem tra co pToken da duoc su dung chua => dung cache
            String key = getTokenCachedKey(null, request);
            String[] dataToken = (String[]) getTokenMemCache(key);
            // The cached value is [status, token], where status "1" means the token is used. A
            // missing entry, a wrong shape, a used status or a different token all end on the
            // error page.
            if (dataToken == null || dataToken.length != 2 || dataToken[0].equals("1") || !dataToken[1].equals(pToken)) {
                redirectWapError(request, response);
            }
            else {
                //Gan gia tri pToken da duoc su dung len cache!
                if (!updateTokenCached(request, pToken)) {
                    redirectWapError(request, response);
                    return;
                }
                
                //1.call toi PaymentGateWay lay refNo
                T_Response resCode = bill(request, new T_Token(pToken, 0));
                // bill returns null only when no attempt returned a response. A response with a
                // null refNo still reaches the page.
                if (resCode == null) {
                    redirectWapError(request, response);
                    return;
                }
                
                //Log step 3
                ScriberPayment.sendLogStep3(userID, request.getParameter("appID"), refID, resCode.code, resCode.refNo, getClientIP(request), Configuration.SYSTEM_URL, Config.getParam("system", "host"));

                //3.get user app account from memcach
                Object userAppCache = getUserAppMemCache(userID, request.getParameter("appID"));

                //4.Render trang thong bao
                echoAndStats(startTime, renderByTemplate(refID, resCode, userID, userAppCache, request), response);
            }
        }
    }

    private void echoAndStats(long startTime, String html, HttpServletResponse response) {
        echo(html, response);
        readStats.addMicro((System.nanoTime() - startTime) / 1000);
    }

    /**
     * Requires non-empty appID and data parameters and a non-empty pToken.
     */
    boolean validateParams(HttpServletRequest request, String pToken) {
        //Kiem tra cac tham so truyen len
        if (request.getParameter("appID") == null || request.getParameter("appID").equals("")
                || request.getParameter("data") == null || request.getParameter("data").equals("")
                || pToken == null || pToken.equals("")) {
            return false;
        }
        return true;
    }

    /**
     * Makes up to three attempts and stops at the first response that has a refNo. It returns the
     * last response it received. For example, if attempt 1 throws, attempt 2 returns a null refNo
     * and attempt 3 throws, attempt 2's response is returned.
     */
    private T_Response bill(HttpServletRequest request, T_Token token) {
        boolean flag = false;
        T_Response result = null;
        int hope_count = 3;
        while (hope_count > 0 && !flag) {
            try {
                //1.call toi PaymentGateWay
                PaymentGatewayHandler gatewayHandler = PaymentGatewayHandler.getMainInstance(
                        Configuration.PAYMENT_GATEWAY_HOST,
                        Configuration.PAYMENT_GATEWAY_PORT);

                result = gatewayHandler.bill(request.getParameter("appID"),
                        request.getParameter("data"), token,
                        getClientIP(request));
                if (result != null && result.getRefNo() != null) {
                    flag = true;
                }
            } catch (Exception ex) {
                logger_.warn(ex);
            }
            hope_count--;
        }
        return result;
    }

    /**
     * Returns true only when this request may bill with pToken. If no well-formed entry exists, it
     * stores ["1", pToken] with no expiry and returns true.
     */
    private boolean updateTokenCached(HttpServletRequest request, String pToken) {
        //Kiem tra co pToken da duoc su dung chua => dung cache
        String key = getTokenCachedKey(null, request);
        // gets returns the value together with its CAS id, or null on a miss.
        CASValue<Object> cached = _memClient.gets(key);
        String[] dataToken = cached == null ? null : (String[]) cached.getValue();
        //dataToken[0] => 0: Token chua dung, 1: Token da dung
        if (dataToken == null || dataToken.length != 2) {
            dataToken = new String[2];
            dataToken[0] = "1";
            dataToken[1] = pToken;
            setTokenMemCache(key, dataToken);
        } else {
            // Only an unused entry for this exact token is flipped to "1". The cas succeeds only
            // if the entry is unchanged since the gets, so two concurrent requests cannot both get
            // true.
            if (dataToken[0].equals("0") && dataToken[1].equals(pToken)) {
                dataToken[0] = "1";
                //false khi request khac da danh dau truoc
                return _memClient.cas(key, cached.getCas(), dataToken) == CASResponse.OK;
            }
            // An entry that is already used, or that belongs to another token, refuses the
            // request.
            return false;
        }
        return true;
    }

    private String renderByTemplate(String refID, T_Response resCode,
            int userID, Object userAppCache, HttpServletRequest request)
            throws TemplateException, TException {

        //khai bao cac doi tuong su dung trong template
        TemplateLoader templateLoader = TemplateResourceLoader.create("view/");
        Template template = templateLoader.getTemplate("wap_layout");
        TemplateDataDictionary dic = TemplateDictionary.create();
        dic.setVariable("PAYTITLE", Configuration.SYSTEM_BILLINGFORM_TITLE);
        dic.setVariable("PAYURL", Configuration.SYSTEM_URL);
        dic.setVariable("CREDITSURL", Configuration.MOBILE_WAP_CREDITS_URL);
        dic.setVariable("STATIC_URL", Configuration.STATIC_URL);
        dic.setVariable("BILLSTATUS_URL", Configuration.SYSTEM_BILLSTATUS_URL);
        //Lay ve thong tin appInfo
        T_AppInfo appInfo = getAppInfo(request.getParameter("appID"));

        if (appInfo != null) {
            dic.setVariable("APPICON", appInfo.getIconPath());
            dic.setVariable("APPID", appInfo.getAppID());
            dic.setVariable("APPNAME", appInfo.getAppName());
            dic.setVariable("APPFULLURL", appInfo.getAppURL());
            dic.showSection("wap_top");
            dic.showSection("wap_header");
            // USERAPP appears for any non-negative code, including the success code 0.
            // LITE_CHECKED is added when the cached flag is the Integer 1.
            if (resCode.getCode() >= 0) {
                TemplateDataDictionary userAppSection = dic.addSection("USERAPP");
                if (userAppCache != null && (Integer) userAppCache == 1) {
                    userAppSection.addSection("LITE_CHECKED");
                }
                userAppSection.setVariable("APPNAME", appInfo.getAppName());
            }
        }
        dic.setVariable("REFID", refID);
        dic.setVariable("TRANXID", resCode.refNo);
        // USERID is set on the request, not on the template dictionary.
        request.setAttribute("USERID", userID);

        // Any non-zero code gives the fail form. -3 and -2 have their own result sections. -5 and
        // every other code, positive ones included, show BILL_RESULT_OTHER. For example, code 1
        // shows both USERAPP (because 1 >= 0) and the fail form with BILL_RESULT_OTHER.
        if (resCode.getCode() != 0) {
            dic.addSection("BILLING_FAIL_FORM");
            dic.showSection("wap_error");
            switch (resCode.getCode()) {
                case -5:
                    dic.addSection("BILL_RESULT_OTHER");
                    break;

                case -3:
                    //Credit khong du
                    dic.addSection("BILL_RESULT__3");
                    break;
                case -2:
                    dic.addSection("BILL_RESULT__2");
                    break;
                default:
                    dic.addSection("BILL_RESULT_OTHER");
                    break;
            }

        } else {
            dic.addSection("BILLING_SUCCESS_FORM");
            dic.showSection("wap_success");
        }
        // The footer is always added. Its APPURL is set only when appInfo exists, with the scheme
        // removed by Utils.removeHTTP.
        TemplateDataDictionary footer = dic.addSection("wap_footer");
        if (appInfo != null) {
            footer.setVariable("APPURL", Utils.removeHTTP(appInfo.appURL));
        }
        return template.renderToString(dic);
    }

    /**
     * Runs outside the servlet. It calls the app service to remove a fixed entry from its
     * whitelist and prints any Thrift error.
     */
    public static void main(String[] args) {
        try {
            AppServiceHandler.getMainInstance(
                    Configuration.APPSERVICE_HOST,
                    Configuration.APPSERVICE_PORT).removeIdFromWhitelist("ntvv", 777);
        } catch (TException ex) {
            ex.printStackTrace();
        }
    }
}
