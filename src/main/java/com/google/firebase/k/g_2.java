/*
 * Factory that takes the Context from the container and passes it to the extractor to get a
 * version string. It then pairs that string with the stored name as an f_2.
 */
package com.google.firebase.k;

import android.content.Context;

final class g_2 implements com.google.firebase.components.g_2 {

  private final String a;

  private final h_2.a_2 b;

  private g_2(String name, h_2.a_2 extractor) {
    this.a = name;
    this.b = extractor;
  }

  public static com.google.firebase.components.g_2 b(String name, h_2.a_2 extractor) {
    return new g_2(name, extractor);
  }

  @Override
  public Object a(com.google.firebase.components.e_2 container) {
    Context context = container.a(Context.class);
    String version = b.a(context);
    return f_2.a(a, version);
  }

}
