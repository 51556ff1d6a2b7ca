package vng.zingme.payment.frontend.credits.service;

import hapax.Template;
import hapax.TemplateDataDictionary;
import hapax.TemplateDictionary;
import hapax.TemplateException;
import hapax.TemplateResourceLoader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vng.zingme.payment.frontend.credits.config.Configuration;

/**
 * The error page. Request attribute "code": -4 the transaction is another user's, -5 it is already
 * finished, -6 its refID is too long; anything else is a general error.
 */
public class ErrorController {

    public static String processRequest(HttpServletRequest request, HttpServletResponse response) throws TemplateException {
        return render("", request);
    }

    /** Renders prefix + "layout" showing its prefix + "error" include. */
    static String render(String prefix, HttpServletRequest request) throws TemplateException {
        Template template = TemplateResourceLoader.create("view/").getTemplate(prefix + "layout");
        TemplateDataDictionary dic = TemplateDictionary.create();
        CreditsCore.makeExt(dic, request);
        dic.setVariable("PAYTITLE", Configuration.SYSTEM_REQUESTFORM_TITLE);
        dic.setVariable("PAYURL", Configuration.SYSTEM_URL);
        dic.setVariable("STATIC_URL", Configuration.STATIC_URL);

        String code = String.valueOf(request.getAttribute("code"));
        dic.addSection(code.matches("-[456]") ? "ERROR_" + code.replace('-', '_') : "ERROR_OTHER");
        dic.showSection(prefix + "error");
        return template.renderToString(dic);
    }
}
