/*
 * Holds seven integer identifiers as static final fields, each set once during class
 * initialization.
 */
package com.google.android.gms.ads.resources;

/** Raw resource identifiers. */
public final class AdsResourceIds {
  public static final int resource1;

  public static final int resource2;

  public static final int resource3;

  public static final int resource4;

  public static final int resource5;

  public static final int resource6;

  public static final int resource7;

  static {
    // Assigning these in a static block keeps them from being compile-time constants, so other
    // classes read them at run time rather than inlining copies.
    resource1 = 2131492926;
    resource2 = 2131492927;
    resource3 = 2131492928;
    resource4 = 2131492929;
    resource5 = 2131492930;
    resource6 = 2131492931;
    resource7 = 2131492932;
  }
}
