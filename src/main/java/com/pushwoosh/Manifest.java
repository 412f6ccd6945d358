package com.pushwoosh;

/**
 * This class can be used to programmatically access permission fields.
 */
public final class Manifest {
  
  public static final class permission {
    /**
     * Both operands are literals, so this stays a compile-time constant.
     */
    public static final String C2D_MESSAGE = "com.bat.ache.dark.deity" + ".permission.C2D_MESSAGE";
  }
}
