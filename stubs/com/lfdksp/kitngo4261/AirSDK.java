// Stand-in for the AirSDK ad service, which is not rebuilt: the members PhoneSketch calls, showing no ads.
package com.lfdksp.kitngo4261;

import android.content.Context;

public class AirSDK {
	public AirSDK(Context context, Object listener, boolean test) {}

	public void startPushNotification(boolean test) {}

	public void startIconAd() {}

	public void startSmartWallAd() {}
}
