// Replacement for the Dropbox v1 SDK (not served): an OAuth1 token pair (this replacement links by
// OAuth2 tokens only, so a session never holds one).
package com.dropbox.client2.session;

public class AccessTokenPair {
	public final String key;
	public final String secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
