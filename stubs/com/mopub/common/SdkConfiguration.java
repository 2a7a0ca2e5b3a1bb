/* Stand-in for the MoPub SDK (an ad service, not available here): the settings that initializeSdk takes. */
package com.mopub.common;

import java.util.List;

public class SdkConfiguration {

	public static class Builder {

		public Builder(String adUnitId) {}

		public Builder withNetworksToInit(List<String> networks) {
			return this;
		}

		public SdkConfiguration build() {
			return new SdkConfiguration();
		}
	}

}
