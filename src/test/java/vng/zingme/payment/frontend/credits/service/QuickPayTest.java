/*
 * Checks quick pay end to end: after BOB ticks app ntvv, the web form bills at once and shows the
 * result page; after he clears it, the item form comes back.
 */
package vng.zingme.payment.frontend.credits.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static vng.zingme.payment.frontend.credits.service.TestSupport.*;

import org.junit.Test;

public class QuickPayTest {

    @Test
    public void aTickedAppBillsAtOnceUntilCleared() throws Exception {
        UserAppController userApp = new UserAppController();
        RequestFormController form = new RequestFormController();
        assertEquals("1", call(userApp, BOB, "appID", "ntvv", "lite", "1"));
        // The test waits 300 ms after the cache write before opening the form, and relies on the
        // entry being in place by then.
        Thread.sleep(300);
        String page = call(form, BOB, "appID", "ntvv", "data", data(1002, refID()));
        assertTrue(page, page.contains("<title>Kết quả thanh toán</title>"));

        // Any lite other than "1" clears the entry, and the cache answers "1" for the delete as
        // well.
        assertEquals("1", call(userApp, BOB, "appID", "ntvv", "lite", "0"));
        Thread.sleep(300);
        page = call(form, BOB, "appID", "ntvv", "data", data(1002, refID()));
        assertTrue(page, page.contains("<td>Khien</td>"));
    }
}
