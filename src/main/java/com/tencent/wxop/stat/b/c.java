/*
 * A value holder for the ui, mc and type values, plus mid, aid, ts and ver, which only keep their
 * field defaults. toString renders it as JSON through aq.
 */
package com.tencent.wxop.stat.b;

import org.json.JSONException;
import org.json.JSONObject;

public final class c {
  private String a = null;
  private String b = null;
  private String c = null;
  private String d = "0";
  private int f = 0;
  private long g = 0L;
  private int e;

  public c() {
  }

  public c(String ui, String mc, int type) {
    this.a = ui;
    this.b = mc;
    this.e = type;
  }

  /**
   * Writes the keys ui, mc, mid, aid, ts and ver; type is not included. A JSONException is
   * swallowed, so a partly filled object can be returned.
   */
  private JSONObject aq() {
    JSONObject object = new JSONObject();

    try {
      r.a(object, "ui", this.a);
      r.a(object, "mc", this.b);
      r.a(object, "mid", this.d);
      r.a(object, "aid", this.c);
      object.put("ts", this.g);
      object.put("ver", this.f);
    } catch (JSONException e) {
    }

    return object;
  }

  public final String ar() {
    return this.b;
  }

  public final int as() {
    return this.e;
  }

  public final String b() {
    return this.a;
  }

  @Override
  public final String toString() {
    return this.aq().toString();
  }

  public final void z() {
    this.e = 1;
  }
}
