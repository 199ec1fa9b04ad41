/*
 * Activity host whose one override supplies the alertlist_activity layout.
 */
package net.evlaro.android;

public class AlertListActivity extends SlickActivity
{
  @Override
  protected int getLayoutId()
  {
    return R.layout.alertlist_activity;
  }
}
