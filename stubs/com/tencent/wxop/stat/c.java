// Stand-in for the Tencent MTA statistics SDK (not served): com.tencent.wxop.stat.b.b, the SDK's logger kept
// in src/main/java, calls F() after each line it logs. With no statistics service here there is nothing to
// pass the line on to, so F() does nothing.
package com.tencent.wxop.stat;

public class c {

	public static void F() {
	}
}
