/*
 * Holds data-binding variable ids; only the catch-all id _all, value 0, exists.
 */
package com.quanetia.trainchinese.library;

public class BR {
  public static final int _all = 0;
}
