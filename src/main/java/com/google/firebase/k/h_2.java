package com.google.firebase.k;

import android.content.Context;

import com.google.firebase.components.n;

public class h_2 {

  /**
   * A function extracting a version string from an object.
   *
   * @param <T> The type of object.
   */
  public interface a_2<T> {
    String a(T value);
  }

  /** Creates a component that registers a library's name and version. */
  public static com.google.firebase.components.d_2<?> a(String name, String version) {
    // Name and version are fixed when this is called, and no dependencies are declared.
    return com.google.firebase.components.d_2.g(f_2.a(name, version),
        f_2.class);
  }

  /**
   * Creates a component that registers a library's name and version.
   * Version is obtained from the context by the {@code extractor} function.
   */
  public static com.google.firebase.components.d_2<?> b(
      String name, a_2<Context> extractor) {
    // Context is declared as a dependency because g_2 reads it from the container to pass to the
    // extractor.
    return com.google.firebase.components.d_2.h(f_2.class)
        .b(n.g(Context.class))
        .f(g_2.b(name, extractor))
        .d();
  }

}
