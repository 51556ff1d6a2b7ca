/*
 * Serves the mobile payment request form. GET and POST both go to processRequest. Unless the stats
 * parameter asks for timing data, it checks the viewer, requires appID and data, looks up the app,
 * decodes the signed data into an eight-field transaction and checks that its user name is the
 * viewer. It then obtains a payment token, cached per transaction, warms the gateway cache, and
 * either hands off to BillController or renders the "m_layout" template with the items, their
 * total and the viewer's name. Each failed check ends in redirectMobileError, some after setting a
 * "code" attribute, and exceptions that escape are logged and answered with the maintenance text.
 */
package vng.zingme.payment.frontend.credits.service;

import com.vng.zing.jni.zcommon.std__vectorT_std__string_t;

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

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

import vng.wte.common.Config;
import vng.zingme.payment.bo.thrift.PaymentGatewayHandler;
import vng.zingme.payment.bo.thrift.TokenHandler;
import vng.zingme.payment.frontend.credits.config.Configuration;
import vng.zingme.payment.frontend.credits.utils.LogUtil;
import vng.zingme.payment.frontend.credits.utils.Monitor;
import vng.zingme.payment.frontend.credits.utils.ScriberPayment;
import vng.zingme.payment.frontend.credits.utils.Utils;
import vng.zingme.payment.thrift.T_AppInfo;
import vng.zingme.payment.thrift.T_Token;
import vng.zingme.payment.thrift.T_Transaction;

public class RequestFormMobileController extends CreditsCore {
    
    /**
     * This is a regular expression for String.split; an unescaped pipe would split between every
     * character.
     */
    private final String ITEM_SEPARATE="\\|"; 
    private final String PARAM_STATS = "stats";
    
    private static Logger logger_ = Logger.getLogger(RequestFormMobileController.class);
    /**
     * Only requests that render the template add a timing here.
     */
    private final Monitor readStats = new Monitor();

    private BillController _billController;
    
    public RequestFormMobileController(){
        _memClient = getMemClient();
        _userAppMemClient = getUserAppMemClient();
        _billController = new BillController();
    }
    
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        
        // Exceptions from any step, such as a non-numeric viewer id, a non-Integer cache value or
        // a missing viewer name, end in the maintenance text.
        try {          
            processRequest(request, response); 
        } catch (Exception ex) {
            logger_.error(LogUtil.stackTrace(ex));
            echo(Configuration.SYSTEM_MAINTAIN_TEXT, response);
        }
    }
    
    @SuppressWarnings("CallToThreadDumpStack")
     protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws TException, TemplateException {
        long startTime = System.nanoTime();

        String stats = request.getParameter(PARAM_STATS);
        // Only the exact value "stats" returns the timing dump, and it is checked before the
        // viewer is validated.
        if (stats != null && stats.equals(PARAM_STATS)) {
            echo(readStats.dumpHtmlStats(), response);
            return;
        }
        if(!validUser(request, response)) return;
        // The zme.viewerId attribute must be present and numeric, or the exception reaches doPost.
        int userID = Integer.parseInt(request.getAttribute("zme.viewerId").toString());
        if(!validateParams(request)){
            redirectMobileError(request, response);    
            return;
        }
        //log step 1
        ScriberPayment.sendLogStep1(
                               userID,
                               request.getParameter("appID"),
                               getClientIP(request),
                               Configuration.SYSTEM_URL,
                               Config.getParam("system", "host")
        );
        
        T_AppInfo appInfo = getAppInfo(request.getParameter("appID"));
        if(appInfo == null) {
            redirectMobileError(request, response);
            return;
        }
        T_Transaction transaction = null;
        try {
            // Exceptions while decoding or parsing numbers end in the mobile error redirect.
            transaction  = parseTransaction(appInfo, request,response);
        } catch (Exception e) {
            redirectMobileError(request, response);
            return;
        }
        
        if(transaction == null || transaction.getUserName() == null){
            redirectMobileError(request, response);  
            return;
        }

        // The signed user name must equal the viewer id in decimal, otherwise code -4.
        if(!transaction.getUserName().equals(userID + "")){                       
            request.setAttribute("code", -4);  
            redirectMobileError(request, response);
            return;  
        }

        //log step 2
        ScriberPayment.sendLogStep2(
                               userID,
                               request.getParameter("appID"),
                               transaction.getRefID(),
                               getClientIP(request),
                               Configuration.SYSTEM_URL,
                               Config.getParam("system", "host")
        );
        
        // False means the cached status marks the transaction as finished, which is refused with
        // code -5.
        boolean isUnFinish = generateToken(userID, transaction, request);                  
        
        if (!isUnFinish) {
            request.setAttribute("code", -5);
            redirectMobileError(request, response);
            return;
        }
        PaymentGatewayHandler.getMainInstance(Configuration.PAYMENT_GATEWAY_HOST, Configuration.PAYMENT_GATEWAY_PORT).warmupCache(userID);
        Object userAppCache = getUserAppMemCache(userID, appInfo.getAppID());
        // A cached Integer 1 sends the user to BillController with refID set as an attribute; any
        // other value renders the form.
        if(userAppCache != null &&  (Integer) userAppCache == 1){
            request.setAttribute("refID", transaction.getRefID());
            _billController.processRequest(request, response);
        }else{
            // render tranx Page
            echoAndStats(startTime, renderByTemplate(transaction, appInfo, userID, request), response);
        }
    }
  
    /**
     * The elapsed nanoseconds are divided by 1000 to record microseconds.
     */
    private void echoAndStats(long startTime, String html, HttpServletResponse response){
        echo(html, response);
        readStats.addMicro((System.nanoTime() - startTime)/1000);
    }
    
    /**
     * Requires exactly eight decoded fields: user name, refID, item IDs, names, quantities,
     * prices, amount and time. A wrong count redirects here and returns null, and non-numeric
     * amount or time fields throw to the caller.
     */
    private T_Transaction parseTransaction(T_AppInfo appInfo,
                           HttpServletRequest request,
                           HttpServletResponse response) throws TException {
        String agentID = request.getParameter("appID");
        String encodedData = request.getParameter("data");
        std__vectorT_std__string_t tx = zingUnSignature(appInfo, agentID, encodedData);
        if((tx == null) || (tx.is_empty()) || (tx.size() != 8)) {
            redirectMobileError(request, response);
            return null;
        }
       
        T_Transaction tranx = new T_Transaction();
        tranx.setUserName(tx.get(0));
        tranx.setRefID(tx.get(1));
        tranx.setItemIDs(tx.get(2));
        tranx.setItemNames(tx.get(3));
        tranx.setItemQuantities(tx.get(4));
        tranx.setItemPrices(tx.get(5));
        tranx.setAmount(Double.parseDouble(tx.get(6)));
        tranx.setTxTime(Integer.parseInt(tx.get(7)));
        return tranx;
    }
    
    /**
     * Returns false when appID or data is missing or empty.
     */
    boolean validateParams(HttpServletRequest request){
        if(request.getParameter("appID") == null || request.getParameter("appID").equals("") ||            
                request.getParameter("data") == null || request.getParameter("data").equals("")) {
            return false;
        }else
            return true;
    }
    
    /**
     * The cached value is {status, pToken}. Status "1" returns false and any other status reuses
     * the token. A miss fetches a new token from the token backend and caches it as {"0", token}.
     * Each true result leaves pToken set on the request.
     */
    private boolean generateToken(int userID, T_Transaction transaction, HttpServletRequest request) throws TException{
        String key = getTokenCachedKey(transaction, request);

        String[] dataToken = (String[]) getTokenMemCache(key);
        if (dataToken != null && dataToken.length == 2) {
            // "1" marks a finished transaction
            if (dataToken[0].equals("1")) {
                return false;
            }
            request.setAttribute("pToken", dataToken[1]);
            return true;
        }

        TokenHandler tokenHandler = TokenHandler.getMainInstance(Configuration.TOKENBACKEND_HOST, Configuration.TOKENBACKEND_PORT);
        T_Token token = tokenHandler.getToken(userID);
        request.setAttribute("pToken", token.getPToken());
        String[] dataTokenInCached = new String[]{"0", token.getPToken()};
        setTokenMemCache(key, dataTokenInCached);
        return true;
    }

    /**
     * appInfo is dereferenced without a check, which holds because processRequest calls this only
     * after rejecting a null app.
     */
    private String renderByTemplate(T_Transaction transaction, T_AppInfo appInfo, int userID, HttpServletRequest request) throws TemplateException {
        TemplateLoader templateLoader = TemplateResourceLoader.create("view/");
        Template template = templateLoader.getTemplate("m_layout");
        TemplateDataDictionary dic = TemplateDictionary.create();
                
        dic.setVariable("PAYTITLE", Configuration.SYSTEM_REQUESTFORM_TITLE);
        dic.setVariable("PAYURL", Configuration.SYSTEM_URL);
        dic.setVariable("STATIC_URL", Configuration.STATIC_URL);
        dic.setVariable("APPICON", appInfo.getIconPath());
        dic.setVariable("APPID", appInfo.getAppID());
        dic.setVariable("APPNAME", appInfo.getAppName());
        
        dic.setVariable("REFID", transaction.getRefID());
        dic.setVariable("USERID", userID + "");
        // The zme.viewerName attribute must be set; if it is missing, toString throws.
        dic.setVariable("USERNAME", request.getAttribute("zme.viewerName").toString());
        dic.setVariable("DATA", escapeHtml(request.getParameter("data")));
        // pToken comes from generateToken, which always runs before rendering.
        dic.setVariable("PTOKEN", request.getAttribute("pToken").toString());
        
        // The lists are parallel and bounded by the item IDs, so shorter name, quantity or price
        // lists make indexing throw. Prices "10|5" with quantities "2|3" give a total of 35.
        String[] arrItemID = transaction.getItemIDs().split(ITEM_SEPARATE);
        String[] arrItemNames = transaction.getItemNames().split(ITEM_SEPARATE);
        String[] arrQty = transaction.getItemQuantities().split(ITEM_SEPARATE);
        String[] arrPrice = transaction.getItemPrices().split(ITEM_SEPARATE);

        double total = 0;
        for (int i = 0; i < arrItemID.length; ++i) {
            double childamount = Double.parseDouble(arrPrice[i]) * Double.parseDouble(arrQty[i]);
            total += childamount;
            TemplateDataDictionary itemDic = dic.addSection("ITEM");           
            itemDic.setVariable("ITEMNAME", arrItemNames[i]);
            itemDic.setVariable("QUANTITY", arrQty[i]);
            itemDic.setVariable("PRICE", arrPrice[i]);
            itemDic.setVariable("AMOUNT", Utils.removeDouble(childamount));

        }
        // The total is summed from the item lines rather than read from the transaction amount,
        // and no balance is looked up for this page.
        dic.setVariable("PAYTOTAL", Utils.removeDouble(total));
        
        dic.showSection("m_top");
        dic.showSection("m_header");

        
        dic.addSection("BILLING_REQUEST_FORM");
        dic.showSection("m_billing");
        
        TemplateDataDictionary footer = dic.addSection("m_footer");
        // The footer link comes from the app URL passed through Utils.removeHTTP.
        footer.setVariable("APPURL", Utils.removeHTTP(appInfo.appURL));

        return template.renderToString(dic);
    }

    /**
     * Replaces &, <, >, double quote and single quote with entities; null is returned as null.
     */
    private static String escapeHtml(String value) {
        if (value == null) return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    
    
    
}
