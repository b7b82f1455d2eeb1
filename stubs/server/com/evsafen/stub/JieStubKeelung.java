/*
 * Stand-in for ... (to be written).
 */
package com.evsafen.stub;

public class JieStubKeelung {

    public static void register() {
    }
}
