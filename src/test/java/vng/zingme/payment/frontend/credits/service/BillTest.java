package vng.zingme.payment.frontend.credits.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static vng.zingme.payment.frontend.credits.service.TestSupport.*;

import javax.servlet.http.HttpServlet;

import org.junit.Test;

import stubs.StubServers;

public class BillTest {

    private static final RequestFormController form = new RequestFormController();
    private static final BillController bill = new BillController();
    private static final BillWapController wapBill = new BillWapController();
    private static final BillStatusController status = new BillStatusController();

    /** Opens the form of a new transaction of alice's, then bills its token with balance. */
    private static String[] billOnce(HttpServlet biller, double balance) throws Exception {
        String refID = refID();
        String data = data(1001, refID);
        StubServers.setBalance(1001, 100);
        String token = token(call(form, ALICE, "appID", "ntvv", "data", data));
        StubServers.setBalance(1001, balance);
        String[] params = {"appID", "ntvv", "data", data, "pToken", token, "refID", refID};
        return new String[]{call(biller, ALICE, params), call(biller, ALICE, params), data};
    }

    @Test
    public void webBillSucceedsOnceThenTheTransactionIsFinished() throws Exception {
        String[] pages = billOnce(bill, 100);
        String tranxID = find("Mã giao dịch: (\\d+)", pages[0]);
        assertEquals("1", call(status, ALICE, "refID", tranxID));
        assertTrue(pages[1], pages[1].contains(GENERAL_ERROR));
        String again = call(form, ALICE, "appID", "ntvv", "data", pages[2]);
        assertTrue(again, again.contains("Giao dịch này đã hoàn tất."));
    }

    @Test
    public void webBillShortOfBalanceIsRefusedWithStatus0() throws Exception {
        String page = billOnce(bill, 5)[0];
        assertTrue(page, page.contains("Không đủ credits"));
        assertEquals("0", call(status, ALICE, "refID", find("mã giao dịch (\\d+)", page)));
    }

    @Test
    public void wapBillSucceedsOnceOrIsShortOfBalance() throws Exception {
        String[] pages = billOnce(wapBill, 100);
        assertEquals("1", call(status, ALICE, "refID", find("Mã giao dịch: (\\d+)", pages[0])));
        assertTrue(pages[1], pages[1].contains(GENERAL_ERROR));

        String page = billOnce(wapBill, 5)[0];
        assertTrue(page, page.contains("Không đủ credits"));
    }

    @Test
    public void aTokenTheGatewayNeverIssuedIsMinus2() throws Exception {
        String refID = refID();
        String data = data(1001, refID);
        call(form, ALICE, "appID", "ntvv", "data", data);
        String page = call(bill, ALICE, "appID", "ntvv", "data", data, "pToken", "forged", "refID", refID);
        assertTrue(page, page.contains("Giao dịch đã được xử lý hoặc yêu cầu không hợp lệ."));
    }

    @Test
    public void billStatusOfANonNumberIsEmpty() throws Exception {
        assertEquals("", call(status, ALICE, "refID", "abc"));
    }
}
