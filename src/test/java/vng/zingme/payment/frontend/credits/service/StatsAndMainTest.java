/*
 * Checks two side entrances of the servlets. A stats parameter answers with the timing table even
 * without a session cookie. The billers' main methods are checked through the messages the stub
 * servers log.
 */
package vng.zingme.payment.frontend.credits.service;

import static org.junit.Assert.assertTrue;
import static vng.zingme.payment.frontend.credits.service.TestSupport.*;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import stubs.StubServers;

public class StatsAndMainTest {

    @Test
    public void statsAreDumpedWithoutSignIn() throws Exception {
        HttpServlet[] servlets = {new RequestFormController(), new RequestFormMobileController(),
            new RequestFormWapController(), new BillController(), new BillWapController()};
        for (HttpServlet servlet : servlets) {
            // A null session means the request carries no cookie.
            String page = call(servlet, null, "stats", "stats");
            assertTrue(page, page.contains("<th>count</th>"));
        }
    }

    @Test
    public void mainRemoves777FromTheWhitelistOfNtvv() throws Exception {
        // This test uses nothing from TestSupport, whose static block starts the stubs, so it
        // starts them itself.
        StubServers.start();
        final List<String> logged = new ArrayList<String>();
        // The appender collects every rendered message from StubServers' logger so the test can
        // assert on them.
        Logger.getLogger(StubServers.class).addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                logged.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        BillController.main(new String[0]);
        assertTrue(logged.toString(), logged.contains("whitelist of app ntvv: removed 777"));
        // The second main runs after the first, so 777 is already gone; the order of these two
        // calls matters.
        BillWapController.main(new String[0]);
        assertTrue(logged.toString(), logged.contains("whitelist of app ntvv: 777 was not there"));
    }
}
