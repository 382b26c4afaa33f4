// Stand-in for the ad service's banner sizes, which no registry here serves; it is not rebuilt.
package com.google.android.gms.ads;

public final class AdSize {

  /**
   * Carries no size, unlike the real 320x50 dp banner.
   */
  public static final AdSize BANNER = new AdSize();

  private AdSize() {
  }
}
