// Stand-in for the Tencent MTA statistics SDK (not served): the JSON helper that com.tencent.wxop.stat.b.c,
// kept in src/main/java, uses to build its user-info JSON. a() puts a string value only when it has one.
package com.tencent.wxop.stat.b;

import org.json.JSONException;
import org.json.JSONObject;

public class r {

	public static void a(JSONObject object, String key, String value) throws JSONException {
		if (value != null && value.length() > 0) {
			object.put(key, value);
		}
	}
}
