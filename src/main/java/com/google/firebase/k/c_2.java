/*
 * Builds a space-separated string of "name/version" pairs. The f_2 set handed in at construction
 * is joined once and cached in a. The entries d_2 holds are joined again and appended each time
 * a() is called.
 */
package com.google.firebase.k;

import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements i_2 {

  private final String a;
  private final d_2 b;

  c_2(Set<f_2> libraryVersions, d_2 registrar) {
    this.a = d(libraryVersions);
    this.b = registrar;
  }

  /**
   * Declares i_2 as a component that depends on the set of all f_2 components and is produced by
   * the b_2 factory.
   */
  public static com.google.firebase.components.d_2<i_2> b() {
    return com.google.firebase.components.d_2.a(i_2.class).b(n.h(f_2.class))
        .f(b_2.b()).d();
  }

  /**
   * Joins each library's name and version as "name/version", separated by spaces.
   */
  private static String d(Set<f_2> libraryVersions) {
    StringBuilder result = new StringBuilder();
    Iterator<f_2> iterator = libraryVersions.iterator();
    while (iterator.hasNext()) {
      f_2 libraryVersion = iterator.next();
      result
          .append(libraryVersion.b())
          .append('/')
          .append(libraryVersion.c());
      if (iterator.hasNext()) {
        result.append(' ');
      }
    }
    return result.toString();
  }

  @Override
  public String a() {
    // The registrar's set is read on every call, so entries it gains after construction still
    // appear. When it is empty, only the cached string is returned and no trailing space is added.
    if (b.b().isEmpty()) {
      return a;
    }
    return a + " " + d(b.b());
  }
}
