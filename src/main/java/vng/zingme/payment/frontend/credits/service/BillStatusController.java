/*
 * Servlet that reports the status of one transaction for the signed-in viewer as a one-character
 * body. It sends the viewer id and the numeric refID to the latest-transaction cache service and
 * maps the returned status: -104 or -103 becomes "0", 101 or 102 becomes "1", and anything else an
 * empty body. GET is handled as POST.
 */
package vng.zingme.payment.frontend.credits.service;

import hapax.TemplateException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;

import vng.zingme.payment.bo.thrift.LatestTranxCacheHandler;
import vng.zingme.payment.frontend.credits.config.Configuration;
import vng.zingme.payment.frontend.credits.utils.Monitor;

public class BillStatusController extends CreditsCore {

    private static Logger logger_ = Logger.getLogger(BillStatusController.class);
    private final Monitor readStats = new Monitor();

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (Exception ex) {
            // Only the message is logged and nothing is echoed, so a failure leaves the response
            // empty.
            logger_.error(ex.getMessage());
        }
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws TException, TemplateException {
        long startTime = System.nanoTime();

        if (!validUser(request, response)) {
            return;
        }

        if (!validateParams(request)) {
            redirectError(request, response);
            return;
        }

        int userID = Integer.parseInt(request.getAttribute("zme.viewerId").toString());
        LatestTranxCacheHandler cacheHandler = LatestTranxCacheHandler.getMainInstance(Configuration.LASTEDCACHE_HOST, Configuration.LASTEDCACHE_PORT);
        // A refID that is not a valid long throws NumberFormatException here, which doPost
        // catches.
        int status = cacheHandler.getTransactionStatus(userID, Long.parseLong(request.getParameter("refID")));
        String output = "";
        switch (status) {
            case -104:
            case -103:
                output = "0";
                break;
            case 101:
            case 102:
                output = "1";
                break;
            default:
                break;
        }

        echoAndStats(startTime, output, response);
    }

    private void echoAndStats(long startTime, String html, HttpServletResponse response) {
        echo(html, response);
        // Like the billing servlet, only requests that reach this point are timed, in
        // microseconds.
        readStats.addMicro((System.nanoTime() - startTime) / 1000L);
    }

    boolean validateParams(HttpServletRequest request) {
        // Only presence is checked here; whether refID is numeric is found out by the parse in
        // processRequest.
        if (request.getParameter("refID") != null && !request.getParameter("refID").equals("")) {
            return true;
        }
        return false;
    }
}
