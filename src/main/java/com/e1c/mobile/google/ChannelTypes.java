/*
 * Integer ids for the three notification channel kinds; types keeps them in order, so
 * firstTypes(n) returns the first n of them.
 */
package com.e1c.mobile.google;

public abstract class ChannelTypes {
  public static final int DEFAULT = 1;
  public static final int MESSAGES = 2;
  public static final int CALLS = 3;


  public final static int[] types = new int[]{DEFAULT, MESSAGES, CALLS};

  public static int[] firstTypes(int typesCount /* [1;3] */) {
    int[] firstTypes = new int[typesCount];
    System.arraycopy(types, 0, firstTypes, 0, typesCount);
    return firstTypes;
  }
}
