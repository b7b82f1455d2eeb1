/*
 * Stand-in for ... (to be written).
 */
package com.evsafen.stub;

public class JieStubTainan {

    public static void register() {
    }
}
