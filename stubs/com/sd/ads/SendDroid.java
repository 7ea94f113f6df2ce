// Stand-in for the SendDroid ad service, which is not rebuilt: the constructor PhoneSketch calls, showing no ads.
package com.sd.ads;

import android.app.Activity;

public class SendDroid {
	public SendDroid(Activity activity, String appId, String packageName, boolean test) {}
}
