/*
 * Stand-in for ... (to be written).
 */
package com.evsafen.stub;

public class JieStubKaohsiung {

    public static void register() {
    }
}
