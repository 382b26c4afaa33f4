// Stand-in for the ad service's banner view, which no registry here serves; it is not rebuilt.
// It takes the place in the layout that a banner would, 50 dp high, and loadAd shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

  public AdView(Context context) {
    super(context);
  }

  /**
   * The unit id is ignored, unlike in the real view.
   */
  public void setAdUnitId(String adUnitId) {
  }

  public void setAdSize(AdSize adSize) {
  }

  public void loadAd(AdRequest adRequest) {
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
        (int) (50 * getResources().getDisplayMetrics().density));
  }
}
