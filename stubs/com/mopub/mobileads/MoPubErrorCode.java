/* Stand-in for the MoPub SDK (an ad service, not available here). */
package com.mopub.mobileads;

public enum MoPubErrorCode {
	NO_FILL
}
