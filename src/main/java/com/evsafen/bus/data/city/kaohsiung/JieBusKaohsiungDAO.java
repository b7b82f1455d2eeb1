/*
 * Holds a shared, mutable timeout value passed to JieHttpClient by the Kaohsiung favorite lookup.
 */
package com.evsafen.bus.data.city.kaohsiung;

public class JieBusKaohsiungDAO {

    public static int timeOut = 5000;

}
