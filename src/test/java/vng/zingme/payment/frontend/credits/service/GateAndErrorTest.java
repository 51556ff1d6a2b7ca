/*
 * Checks the gates of the request forms and the pages they fall back to: sign-in, maintenance,
 * whitelist, owner, refID length, and data signature and age. Tests that flip a Configuration
 * switch restore it in finally, because the field is static and is seen by every later test in the
 * JVM.
 */
package vng.zingme.payment.frontend.credits.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static vng.zingme.payment.frontend.credits.service.TestSupport.*;

import org.junit.Test;

import vng.zingme.payment.frontend.credits.config.Configuration;

public class GateAndErrorTest {

    private static final RequestFormController web = new RequestFormController();

    private static String open(String session, String data) throws Exception {
        // Posts to the web form for app ntvv with the given session cookie, or with none when the
        // session is null.
        return call(web, session, "appID", "ntvv", "data", data);
    }

    @Test
    public void signInGateRefusesNoCookieAnUnknownSessionAndAnAccountWithoutAUserID() throws Exception {
        // There is no cookie at all, then a session the stubs do not know.
        assertTrue(open(null, data(1001, refID())).contains(REFUSED));
        assertTrue(open("nobody-session", data(1001, refID())).contains(REFUSED));
        // The whitelist check is switched off so that ghost-session is refused for having no user
        // id, not for being off the list.
        Configuration.IS_CHECK_WHITELIST_FLG = false;
        try {
            assertTrue(open("ghost-session", data(1001, refID())).contains(REFUSED));
        } finally {
            Configuration.IS_CHECK_WHITELIST_FLG = true;
        }
    }

    @Test
    public void maintenanceShowsItsTextButLetsAllowedUsersPass() throws Exception {
        Configuration.IS_MAINTAIN_FLG = true;
        try {
            // BOB is not allowed during maintenance, so the whole body is exactly the maintenance
            // text.
            assertEquals(Configuration.SYSTEM_MAINTAIN_TEXT, open(BOB, data(1002, refID())));
            // ALICE is allowed, so she reaches the form and sees its item row.
            assertTrue(open(ALICE, data(1001, refID())).contains("<td>Khien</td>"));
        } finally {
            Configuration.IS_MAINTAIN_FLG = false;
        }
    }

    @Test
    public void whitelistGateRefusesAUserOffTheList() throws Exception {
        // CAROL, user 1003, is off the whitelist.
        assertTrue(open(CAROL, data(1003, refID())).contains(REFUSED));
    }

    @Test
    public void anotherUsersTransactionIsMinus4OnEveryView() throws Exception {
        // The data belongs to user 1002 but is opened by ALICE, user 1001, on all three views.
        String data = data(1002, refID());
        String[] pages = {open(ALICE, data),
            call(new RequestFormMobileController(), ALICE, "appID", "ntvv", "data", data),
            call(new RequestFormWapController(), ALICE, "appID", "ntvv", "data", data)};
        for (String page : pages) {
            assertTrue(page, page.contains("Giao dịch này thuộc về người dùng khác."));
        }
    }

    @Test
    public void aRefIDOver50CharactersIsMinus6() throws Exception {
        // 41 characters are appended to refID()'s value.
        String page = open(ALICE, data(1001, refID() + "-0123456789012345678901234567890123456789"));
        assertTrue(page, page.contains("quá dài"));
    }

    @Test
    public void tamperedExpiredOrMissingDataIsTheGeneralError() throws Exception {
        String data = data(1001, refID());
        // The last hex digit of the signature is flipped, 0 to 1 and anything else to 0, so the
        // signature always differs.
        String tampered = data.substring(0, data.length() - 1) + (data.endsWith("0") ? "1" : "0");
        // The data is signed 301 seconds ago.
        String expired = data(1001, refID(), System.currentTimeMillis() / 1000 - 301);
        for (String page : new String[]{open(ALICE, tampered), open(ALICE, expired),
            call(web, ALICE, "appID", "ntvv"), call(new BillController(), ALICE, "appID", "ntvv", "data", data)}) {
            assertTrue(page, page.contains(GENERAL_ERROR));
        }
    }
}
