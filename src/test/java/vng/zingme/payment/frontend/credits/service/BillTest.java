/*
 * Drives the billing servlets end to end against the stub servers. Most tests open a request form
 * to get its pToken, then post that token with the same data and refID to the web or WAP biller,
 * and check the page and the bill status. The servlets are shared static instances, so cache
 * entries written by one call are seen by the next. The tests cover single use of a token, a short
 * balance, forged tokens, concurrent bills, an unreachable gateway, an unknown app and a
 * non-numeric status query.
 */
package vng.zingme.payment.frontend.credits.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static vng.zingme.payment.frontend.credits.service.TestSupport.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServlet;

import org.junit.Test;

import stubs.StubServers;
import vng.zingme.payment.bo.thrift.PaymentGatewayHandler;
import vng.zingme.payment.frontend.credits.config.Configuration;

public class BillTest {

    private static final RequestFormController form = new RequestFormController();
    private static final BillController bill = new BillController();
    private static final BillWapController wapBill = new BillWapController();
    private static final BillStatusController status = new BillStatusController();

    /** Opens the form of a new transaction of alice's, then bills its token with balance. */
    private static String[] billOnce(HttpServlet biller, double balance) throws Exception {
        String refID = refID();
        String data = data(1001, refID);
        // The balance is set to 100 while the form opens, so that the form carries a pToken. The
        // balance under test is set only afterwards, just before billing.
        StubServers.setBalance(1001, 100);
        String token = token(call(form, ALICE, "appID", "ntvv", "data", data));
        StubServers.setBalance(1001, balance);
        String[] params = {"appID", "ntvv", "data", data, "pToken", token, "refID", refID};
        // The identical request is posted twice. Index 0 is the first bill, index 1 the repeat,
        // and index 2 the data, kept for reopening the form.
        return new String[]{call(biller, ALICE, params), call(biller, ALICE, params), data};
    }

    @Test
    public void webBillSucceedsOnceThenTheTransactionIsFinished() throws Exception {
        String[] pages = billOnce(bill, 100);
        // The success page names the transaction id, and bill status must answer "1" for it.
        String tranxID = find("Mã giao dịch: (\\d+)", pages[0]);
        assertEquals("1", call(status, ALICE, "refID", tranxID));
        // Reusing the same token must fail with the general error.
        assertTrue(pages[1], pages[1].contains(GENERAL_ERROR));
        String again = call(form, ALICE, "appID", "ntvv", "data", pages[2]);
        // Reopening the form for the finished refID must give the already-finished page.
        assertTrue(again, again.contains("Giao dịch này đã hoàn tất."));
    }

    @Test
    public void webBillShortOfBalanceIsRefusedWithStatus0() throws Exception {
        // A balance of 5 is below the data's total of 20.
        String page = billOnce(bill, 5)[0];
        assertTrue(page, page.contains("Không đủ credits"));
        // The refusal page still names a transaction id, and its status must be "0".
        assertEquals("0", call(status, ALICE, "refID", find("mã giao dịch (\\d+)", page)));
    }

    @Test
    public void wapBillSucceedsOnceOrIsShortOfBalance() throws Exception {
        String[] pages = billOnce(wapBill, 100);
        assertEquals("1", call(status, ALICE, "refID", find("Mã giao dịch: (\\d+)", pages[0])));
        assertTrue(pages[1], pages[1].contains(GENERAL_ERROR));

        // billOnce makes a fresh refID, so this second run does not collide with the first.
        String page = billOnce(wapBill, 5)[0];
        assertTrue(page, page.contains("Không đủ credits"));
    }

    @Test
    public void aTokenOtherThanTheFormsIsRefusedAndOneTheGatewayNeverIssuedIsMinus2() throws Exception {
        String refID = refID();
        String data = data(1001, refID);
        // "forged" was never issued by any form.
        String[] params = {"appID", "ntvv", "data", data, "pToken", "forged", "refID", refID};
        // Opening the form stores the real token for this refID, so the forged one does not match
        // it on either biller.
        call(form, ALICE, "appID", "ntvv", "data", data);
        for (HttpServlet biller : new HttpServlet[]{bill, wapBill}) {
            String page = call(biller, ALICE, params);
            assertTrue(page, page.contains(GENERAL_ERROR));
        }
        // The cache entry under key appID + refID is overwritten so that "forged" now matches. The
        // request then passes the token check, and the expected page is the one for a token the
        // gateway never issued.
        bill.setTokenMemCache("ntvv" + refID, new String[]{"0", "forged"});
        String page = call(bill, ALICE, params);
        assertTrue(page, page.contains("Giao dịch đã được xử lý hoặc yêu cầu không hợp lệ."));
    }

    @Test
    public void concurrentBillsOfOneTokenReachTheGatewayOnce() throws Exception {
        String refID = refID();
        String data = data(1001, refID);
        // The balance is 0, and token() throws if the mobile form shows no pToken input at this
        // balance.
        StubServers.setBalance(1001, 0);
        String token = token(call(new RequestFormMobileController(), ALICE, "appID", "ntvv", "data", data));
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // The barrier releases all eight threads together, so their posts overlap on one token.
        CyclicBarrier together = new CyclicBarrier(8);
        List<Future<String>> pages = new ArrayList<Future<String>>();
        for (int i = 0; i < 8; i++) {
            pages.add(pool.submit(() -> {
                together.await();
                return call(bill, ALICE, "appID", "ntvv", "data", data, "pToken", token, "refID", refID);
            }));
        }
        int reachedGateway = 0;
        for (Future<String> page : pages) {
            // A page without the general error counts as a post that got past the token check;
            // exactly one of the eight may do so.
            reachedGateway += page.get().contains(GENERAL_ERROR) ? 0 : 1;
        }
        pool.shutdown();
        assertEquals(1, reachedGateway);
    }

    @Test
    public void aGatewayThatNeverAnswersGivesTheErrorPage() throws Exception {
        // The gateway handler's singleton is reached through reflection, so that it can be swapped
        // out and restored.
        Field gateway = PaymentGatewayHandler.class.getDeclaredField("_mainInstance");
        gateway.setAccessible(true);
        int port = Configuration.PAYMENT_GATEWAY_PORT;
        for (HttpServlet biller : new HttpServlet[]{bill, wapBill}) {
            String refID = refID();
            String data = data(1001, refID);
            String token = token(call(new RequestFormWapController(), ALICE, "appID", "ntvv", "data", data));
            Object running = gateway.get(null);
            // Clearing the singleton makes the biller build a new handler from the port changed on
            // the next line.
            gateway.set(null, null);
            Configuration.PAYMENT_GATEWAY_PORT = 1; // nothing listens there
            try {
                String page = call(biller, ALICE, "appID", "ntvv", "data", data, "pToken", token, "refID", refID);
                assertTrue(page, page.contains(GENERAL_ERROR));
            } finally {
                // Both the singleton and the port are restored, so later tests use the running
                // gateway.
                gateway.set(null, running);
                Configuration.PAYMENT_GATEWAY_PORT = port;
            }
        }
    }

    @Test
    public void wapBillOfAnAppNoLongerKnownShowsTheFailure() throws Exception {
        String refID = refID();
        // The token entry for the app "gone" is written directly, so the token check passes
        // without opening a form for that app.
        wapBill.setTokenMemCache("gone" + refID, new String[]{"0", "t-" + refID});
        String page = call(wapBill, ALICE, "appID", "gone", "data", data(1001, refID), "pToken", "t-" + refID, "refID", refID);
        assertTrue(page, page.contains("Thanh toán không thành công. Vui lòng thử lại sau."));
    }

    @Test
    public void billStatusOfANonNumberIsEmpty() throws Exception {
        // A refID that is not a number gives an empty body, not "0".
        assertEquals("", call(status, ALICE, "refID", "abc"));
    }
}
