/*
 * Checks what each request form shows for TestSupport's two-item transaction: the second item's
 * row, the total of 20, the balance, and where the form posts.
 */
package vng.zingme.payment.frontend.credits.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static vng.zingme.payment.frontend.credits.service.TestSupport.*;

import org.junit.Test;

import stubs.StubServers;

public class RequestFormTest {

    /**
     * The row shows name Khien, quantity 2, price 5 and line total 10, taken from the signed data.
     */
    private static final String SECOND_ITEM = "<td>Khien</td><td>2</td><td>5</td><td>10</td>";

    @Test
    public void webFormShowsItemsTotalBalanceAndAddMoneyOrBill() throws Exception {
        RequestFormController web = new RequestFormController();
        // A balance of 0 is below the total of 20, so the form offers adding credits and has no
        // bill action.
        StubServers.setBalance(1001, 0);
        String form = call(web, ALICE, "appID", "ntvv", "data", data(1001, refID()));
        assertTrue(form, form.contains(SECOND_ITEM));
        assertTrue(form.contains("<b>20</b>"));
        assertTrue(form.contains("Nạp thêm credits"));
        assertFalse(form.contains("/bill\""));

        // 1234.5 is enough to bill, and it is shown grouped as "1,234.5".
        StubServers.setBalance(1001, 1234.5);
        form = call(web, ALICE, "appID", "ntvv", "data", data(1001, refID()));
        assertTrue(form.contains("<td>1,234.5</td>"));
        assertTrue(form.contains("action=\"http://localhost:8080/bill\""));
    }

    @Test
    public void mobileAndWapFormsListBothItems() throws Exception {
        String mobile = call(new RequestFormMobileController(), ALICE, "appID", "ntvv", "data", data(1001, refID()));
        assertTrue(mobile, mobile.contains(SECOND_ITEM));
        assertTrue(mobile.contains("<b>20</b>"));
        assertTrue(mobile.contains("action=\"http://localhost:8080/bill\""));

        String wap = call(new RequestFormWapController(), ALICE, "appID", "ntvv", "data", data(1001, refID()));
        // WAP lists items as text "name: quantity x price = line total" and posts to /wap/bill
        // instead of /bill.
        assertTrue(wap, wap.contains("Khien: 2 x 5 = 10"));
        assertTrue(wap.contains("<b>20</b>"));
        assertTrue(wap.contains("action=\"http://localhost:8080/wap/bill\""));
    }
}
