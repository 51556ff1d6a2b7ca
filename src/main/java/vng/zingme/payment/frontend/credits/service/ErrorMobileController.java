package vng.zingme.payment.frontend.credits.service;

import hapax.TemplateException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The mobile error page, by the same codes as ErrorController.
 */
public class ErrorMobileController {

    public static String processRequest(HttpServletRequest request, HttpServletResponse response) throws TemplateException {
        return ErrorController.render("m_", request);
    }
}
