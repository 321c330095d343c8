package app.battery;

import android.content.Intent;
import android.os.BatteryManager;

public class BatteryUtils {

	public static int getBatteryLevel(Intent batteryStatus) {
		if (batteryStatus == null) {
			return -1;
		}
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// battery level & scale
		if (level >= 0 && scale > 0) {
			// Integer division truncates: level 57 of scale 200 gives 28. Missing extras or a zero
			// scale return -1.
			return (level * 100) / scale;
		} else {
			return -1;
		}
	}
}
