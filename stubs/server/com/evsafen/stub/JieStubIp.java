/*
 * Stand-in for the IP-country look-up behind JieIpTools.getData (ip-api.com): answers the country that
 * JieStubServer.country holds, TW unless a test sets another.
 */
package com.evsafen.stub;

public class JieStubIp {

    public static void register() {
        JieStubServer.register("ip-api.com", request -> "{\"status\":\"success\",\"countryCode\":\"" + JieStubServer.country + "\"}");
    }
}
