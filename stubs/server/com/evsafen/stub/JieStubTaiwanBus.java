/*
 * Stand-in for ... (to be written).
 */
package com.evsafen.stub;

public class JieStubTaiwanBus {

    public static void register() {
    }
}
