/*
 * A plain holder of a user id and account name, with public fields that callers set directly.
 */
package vng.zingme.payment.frontend.credits.utils;

public class ZAuthStruct {

    public int userid;
    public String uname;
}
