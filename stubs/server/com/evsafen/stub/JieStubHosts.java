/*
 * Registers each stand-in host of the stand-in bus-data server (see JieStubServer) under the host names the app calls.
 */
package com.evsafen.stub;

public class JieStubHosts {

    public static void registerAll() {
        JieStubIp.register();
        JieStubTdx.register();
        JieStubTaipei.register();
        JieStubKeelung.register();
        JieStubTaiwanBus.register();
        JieStubTaoyuan.register();
        JieStubTaichung.register();
        JieStubTainan.register();
        JieStubKaohsiung.register();
        JieStubKinmen.register();
    }
}
