/*
 * A tagged Android logger that writes debug, info, warn and error messages when their Android
 * priority reaches the threshold in c_3. Each message gets the calling frame described by c() as a
 * prefix, when one is found. Each logged message is followed by a call to F() on class c of the
 * parent package. The single-letter wrappers b, c, d and e also require the on/off flag, which
 * ap() clears.
 */
package com.tencent.wxop.stat.b;

import android.util.Log;

public final class b {
  private String a;
  /**
   * Once ap() clears this flag, nothing in this class sets it again.
   */
  private boolean b;
  /**
   * Compared against Android Log priorities: 3 debug, 4 info, 5 warn, 6 error. At the fixed value
   * of 2, every level passes.
   */
  private int c_3;

  public b() {
    this.a = "default";
    this.b = true;
    this.c_3 = 2;
  }

  public b(String tag) {
    this.a = "default";
    this.b = true;
    this.c_3 = 2;
    this.a = tag;
  }

  // Describes the first stack frame outside Thread and this logger
  private String c() {
    StackTraceElement[] stackTrace;
    if((stackTrace = Thread.currentThread().getStackTrace()) != null) {
      StackTraceElement[] elements = stackTrace;
      int count = stackTrace.length;

      for(int i = 0; i < count; ++i) {
        StackTraceElement element;
        // Skips native frames, Thread's own getStackTrace frames and this logger's frames, so the
        // first frame left belongs to the caller.
        if(!(element = elements[i]).isNativeMethod() && !element.getClassName().equals(Thread.class.getName()) && !element.getClassName().equals(this.getClass().getName())) {
          return (new StringBuilder("[")).append(Thread.currentThread().getName()).append("(").append(Thread.currentThread().getId()).append("): ").append(element.getFileName()).append(":").append(element.getLineNumber()).append("]").toString();
        }
      }
    }

    return null;
  }

  public final void a(Throwable e) {
    if(this.c_3 <= 6) {
      Log.e(this.a, "", e);
      com.tencent.wxop.stat.c.F();
    }

  }

  public final void ap() {
    this.b = false;
  }

  public final void b(Object o) {
    if(this.b && this.c_3 <= 4) {
      String message;
      if((message = this.c()) == null) {
        message = o.toString();
      } else {
        // For example, "[main(1): Foo.java:42] - hello".
        message = message + " - " + o;
      }

      Log.i(this.a, message);
      com.tencent.wxop.stat.c.F();
    }

  }

  /**
   * Requires the flag here; a(Throwable) then applies the error-level threshold.
   */
  public final void b(Throwable e) {
    if(this.b) {
      this.a(e);
    }

  }

  public final void c(Object o) {
    if(this.b) {
      this.warn(o);
    }

  }

  public final void d(Object o) {
    if(this.b) {
      this.error(o);
    }

  }

  public final void debug(Object o) {
    if(this.c_3 <= 3) {
      String message;
      if((message = this.c()) == null) {
        message = o.toString();
      } else {
        message = message + " - " + o;
      }

      Log.d(this.a, message);
      com.tencent.wxop.stat.c.F();
    }

  }

  public final void e(Object o) {
    if(this.b) {
      this.debug(o);
    }

  }

  public final void error(Object o) {
    if(this.c_3 <= 6) {
      String message;
      if((message = this.c()) == null) {
        message = o.toString();
      } else {
        message = message + " - " + o;
      }

      Log.e(this.a, message);
      com.tencent.wxop.stat.c.F();
    }

  }

  public final void warn(Object o) {
    if(this.c_3 <= 5) {
      String message;
      if((message = this.c()) == null) {
        message = o.toString();
      } else {
        message = message + " - " + o;
      }

      Log.w(this.a, message);
      com.tencent.wxop.stat.c.F();
    }

  }
}
