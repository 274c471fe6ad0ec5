// Stand-in for the Tencent QQ open SDK (not served): the error passed to IUiListener.onError.
package com.tencent.tauth;

public class UiError {
	public final int errorCode;
	public final String errorMessage;

	public UiError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "UiError " + errorCode + ": " + errorMessage;
	}
}
