/* Stand-in for the MoPub SDK (an ad service, not available here): initialisation only. */
package com.mopub.common;

import android.content.Context;

public class MoPub {

	public static void initializeSdk(Context context, SdkConfiguration configuration, SdkInitializationListener listener) {
		listener.onInitializationFinished();
	}

}
