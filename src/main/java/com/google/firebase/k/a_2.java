/*
 * Holds a non-null library name and version as an immutable value, exposed through b() and c();
 * passing null to the constructor throws a NullPointerException naming the field.
 */
package com.google.firebase.k;

import java.util.Objects;

import javax.annotation.Nonnull;

final class a_2 extends f_2 {

  private final String libraryName;
  private final String version;

  a_2(String libraryName, String version) {
    this.libraryName = Objects.requireNonNull(libraryName, "Null libraryName");
    this.version = Objects.requireNonNull(version, "Null version");
  }

  @Override
  @Nonnull
  public String b() {
    return libraryName;
  }

  @Override
  @Nonnull
  public String c() {
    return version;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    // Equality accepts any f_2 whose b() and c() match, not only a_2. Two objects with the same
    // name and version are equal whatever their concrete class.
    if (o instanceof f_2) {
      f_2 that = (f_2) o;
      return this.libraryName.equals(that.b())
          && this.version.equals(that.c());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes both strings with the multiplier 1000003, so equal name and version give equal hashes,
    // as equals requires.
    int h = 1;
    h *= 1000003;
    h ^= libraryName.hashCode();
    h *= 1000003;
    h ^= version.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "LibraryVersion{" + "libraryName=" + libraryName + ", " +
        "version=" + version + "}";
  }

}
