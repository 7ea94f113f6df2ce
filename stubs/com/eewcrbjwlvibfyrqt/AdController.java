// Stand-in for the AdController ad service, which is not rebuilt: the members PhoneSketch calls, showing no ads.
package com.eewcrbjwlvibfyrqt;

import android.content.Context;

public class AdController {
	public AdController(Context context, String appId) {}

	public void loadNotification() {}
}
