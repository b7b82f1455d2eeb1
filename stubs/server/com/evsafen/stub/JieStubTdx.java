/*
 * Stand-in for ... (to be written).
 */
package com.evsafen.stub;

public class JieStubTdx {

    public static void register() {
    }
}
