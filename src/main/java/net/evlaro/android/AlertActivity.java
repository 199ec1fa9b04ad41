/*
 * Activity host whose one override supplies the alert_activity layout.
 */
package net.evlaro.android;

public class AlertActivity extends SlickActivity
{
    @Override
    protected int getLayoutId()
    {
        return R.layout.alert_activity;
    }
}
