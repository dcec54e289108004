package com.welremex.tessa.demo;

/**
 * Ids of the data binding variables. 0 stands for every property of a binding at once.
 */
public class BR {
  public static final int _all = 0;

  public static final int img = 1;

  public static final int txt = 2;
}
