/*
 * Stand-in for ... (to be written).
 */
package com.evsafen.stub;

public class JieStubKinmen {

    public static void register() {
    }
}
