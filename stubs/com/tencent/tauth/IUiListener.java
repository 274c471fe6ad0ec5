// Stand-in for the Tencent QQ open SDK (not served): the callback of a QQ login, user-info or share call.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
