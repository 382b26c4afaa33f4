// Stand-in for the ad service's request, which no registry here serves; it is not rebuilt.
package com.google.android.gms.ads;

public final class AdRequest {

  public static final String DEVICE_ID_EMULATOR = "emulator";

  private AdRequest() {
  }

  public static final class Builder {

    /**
     * Ignores the id, whereas the real builder records test devices.
     */
    public Builder addTestDevice(String deviceId) {
      return this;
    }

    public AdRequest build() {
      return new AdRequest();
    }
  }
}
