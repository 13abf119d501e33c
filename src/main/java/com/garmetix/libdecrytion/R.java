package com.garmetix.libdecrytion;

/**
 * Wrapper class for accessing resources.
 */
public final class R
{
  private R()
  {
  }
}
