/*
 * Holds shared, mutable Taipei settings: a timeout value and a counter that makes isBackupMode
 * report true once it reaches four.
 */
package com.evsafen.bus.data.city.taipei;

import com.evsafen.ui.util.JiePrint;

public class JieBusTaipeiDAO {

	public static boolean isBackupMode() {
		if (JieBusTaipeiDAO.backupModeCount >= 4) {
			JiePrint.print("重試次數過多，直接使用備用站。");
			return true;
		}
		return false;
	}

	public static int timeOut = 5000;
	public static int backupModeCount = 0;

}
