/* Stand-in for Amazon Maps' MapActivity (Amazon Maps API add-on, not served): the activity a MapView lives in. */
package com.amazon.geo.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
