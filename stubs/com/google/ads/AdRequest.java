// Stand-in for the ad service's request (com.google.ads), which can't be had here: it carries
// nothing, since the stand-in AdView fetches nothing.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}
}
