/*
 * Shared failure counter; at three or more, Taichung lookups use the backup DAOs.
 */
package com.evsafen.bus.data.city.taichung;

public class JieBusTaichungDAO {

    public static int backupModeCount = 0;
    public static boolean isBackupMode() {
        return backupModeCount >= 3;
    }

}
