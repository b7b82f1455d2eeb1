/*
 * Stand-in for ... (to be written).
 */
package com.evsafen.stub;

public class JieStubTaipei {

    public static void register() {
    }
}
