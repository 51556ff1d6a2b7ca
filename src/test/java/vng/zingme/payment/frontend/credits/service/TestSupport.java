/*
 * Holds shared test helpers: fixed sessions of three stub users, the page texts that tests search
 * for, signed transaction data, and a call that posts to a servlet through Spring's mock request
 * and response and returns the body. Loading the class starts the stub servers. A failure there is
 * rethrown as IllegalStateException, so every test that uses the class fails at once.
 */
package vng.zingme.payment.frontend.credits.service;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import stubs.StubServers;

/** Starts the stand-in servers once, signs data as an app does and calls servlets as Jetty does. */
final class TestSupport {

    static final String ALICE = "alice-session"; // user 1001, on the whitelist, allowed in maintenance
    static final String BOB = "bob-session";     // user 1002, on the whitelist
    static final String CAROL = "carol-session"; // user 1003, off the whitelist
    /**
     * This text appears when a sign-in or whitelist gate refuses the user.
     */
    static final String REFUSED = "Bạn không được phép truy cập";
    /**
     * This text appears on the general error page, the fallback for any unknown error code.
     */
    static final String GENERAL_ERROR = "Đã có lỗi xảy ra";

    static {
        try {
            StubServers.start();
        } catch (Exception ex) {
            // A static initializer cannot throw a checked exception, so the failure is wrapped;
            // class loading then fails with ExceptionInInitializerError.
            throw new IllegalStateException(ex);
        }
    }

    static String refID() {
        // The nanoTime suffix makes each refID unique within the run, so no test reuses another's
        // transaction.
        return "t" + System.nanoTime();
    }

    /** A two-item transaction (1 x 10 + 2 x 5 = 20) of user uid for app ntvv, signed signedAt. */
    static String data(int uid, String refID, long signedAt) throws Exception {
        // The fields are joined by newlines: time, user, refID, item ids, names, quantities,
        // prices, total, then the time again. For uid 1001, refID "t5" and time 100 this gives
        // "100\n1001\nt5\ni1|i2\nKiem|Khien\n1|2\n10|5\n20\n100".
        String payload = signedAt + "\n" + uid + "\n" + refID + "\ni1|i2\nKiem|Khien\n1|2\n10|5\n20\n" + signedAt;
        Mac mac = Mac.getInstance("HmacSHA256");
        // The payload is signed with keyed HMAC-SHA256.
        mac.init(new SecretKeySpec("payntvv-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(payload.getBytes(StandardCharsets.UTF_8))) {
            // Each byte becomes two lowercase hex digits, so the 32-byte MAC gives 64 characters.
            hex.append(String.format("%02x", b));
        }
        // The result is the payload in base64url without padding, a dot, then the hex signature.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + hex;
    }

    static String data(int uid, String refID) throws Exception {
        // The signing time is the current time in whole seconds.
        return data(uid, refID, System.currentTimeMillis() / 1000);
    }

    /** Posts params (name, value, ...) with the vngauth cookie session (none when null). */
    static String call(HttpServlet servlet, String session, String... params) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
        if (session != null) {
            // The session travels in the vngauth cookie.
            request.setCookies(new Cookie("vngauth", session));
        }
        // params are read as name and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        // service dispatches on the POST method, so this reaches doPost just as a container would.
        servlet.service(request, response);
        return response.getContentAsString();
    }

    static String find(String regex, String html) {
        Matcher matcher = Pattern.compile(regex).matcher(html);
        if (!matcher.find()) {
            throw new AssertionError("no " + regex + " in " + html);
        }
        // Returns group 1 of the first match, and fails the test when nothing matches.
        return matcher.group(1);
    }

    static String token(String form) {
        // Takes the value of the form's input named pToken.
        return find("name=\"pToken\" value=\"([^\"]+)\"", form);
    }
}
