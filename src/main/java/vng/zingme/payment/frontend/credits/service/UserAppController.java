/*
 * Lets a signed-in user turn quick pay on or off for one app. GET is handed to POST, and POST runs
 * processRequest. That method checks the user through CreditsCore, takes the viewer id from the
 * zme.viewerId request attribute, and writes to or deletes from the user-app cache through
 * CreditsCore's helpers. Any exception is logged with its stack trace and answered with "0".
 */
package vng.zingme.payment.frontend.credits.service;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import vng.zingme.payment.frontend.credits.utils.LogUtil;

/**
 * Quick pay: lite=1 sets the user-app cache of (user, appID) so that the request forms bill at
 * once; any other lite clears it. Answers "1" when the cache took it, else "0".
 */
public class UserAppController extends CreditsCore {

    private static Logger logger_ = Logger.getLogger(UserAppController.class);

    public UserAppController() {
        // Takes the user-app cache client into the inherited field when the servlet is built,
        // before any request runs.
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
            echo("0", response);
        }
    }

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) {
        // When validUser returns false, this method returns without echoing anything itself.
        if (!validUser(request, response)) {
            return;
        }
        // A missing attribute makes toString throw, and a non-number makes parseInt throw; doPost
        // catches either one and answers "0".
        int userID = Integer.parseInt(request.getAttribute("zme.viewerId").toString());
        String appID = request.getParameter("appID");
        if (appID == null || appID.equals("")) {
            echo("0", response);
            return;
        }
        // Only lite exactly "1" sets the entry, with value 1; "0", "true" or a missing lite all
        // clear it.
        boolean done = "1".equals(request.getParameter("lite"))
                ? setUserAppMemCache(userID, appID, 1)
                : delUserAppMemCache(userID, appID);
        echo(done ? "1" : "0", response);
    }
}
