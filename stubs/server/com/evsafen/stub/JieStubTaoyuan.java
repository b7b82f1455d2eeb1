/*
 * Stand-in for ... (to be written).
 */
package com.evsafen.stub;

public class JieStubTaoyuan {

    public static void register() {
    }
}
