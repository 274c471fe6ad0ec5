// Stand-in for the Sina Weibo SDK (not served): the error passed to Weibo callbacks.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

	public WeiboException(String message) {
		super(message);
	}
}
