/*
 * Stand-in for ... (to be written).
 */
package com.evsafen.stub;

public class JieStubTaichung {

    public static void register() {
    }
}
