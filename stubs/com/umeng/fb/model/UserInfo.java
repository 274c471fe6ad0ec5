// Stand-in for the Umeng feedback SDK (not served): the user's contact details (type -> value).
package com.umeng.fb.model;

import java.util.HashMap;
import java.util.Map;

public class UserInfo {

	private final Map<String, String> contact = new HashMap<String, String>();

	public Map<String, String> getContact() {
		return contact;
	}
}
