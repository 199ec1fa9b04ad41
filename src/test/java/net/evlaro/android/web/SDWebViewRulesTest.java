package net.evlaro.android.web;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import net.evlaro.android.utility.SDWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app links a web page may follow: the web view acts on them itself; any other link loads as a page. */
@RunWith(RobolectricTestRunner.class)
public class SDWebViewRulesTest {

    @Test
    public void appLinksAreHandledByTheAppAndOtherLinksLoad() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // setActivity returns the web view itself, since its result is assigned to web; handleUrl
        // is also passed the view and the activity explicitly.
        SDWebView web = new SDWebView(activity).setActivity(activity);

        assertTrue(web.handleUrl("tel:5551234", web, activity));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());

        // SAVE20, the segment after clipboard/, is the text expected on the clipboard; the
        // trailing code segment is not part of it.
        assertTrue(web.handleUrl("dealsapp://clipboard/SAVE20/code", web, activity));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SAVE20", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Everything after PreviewInBrowser/ is expected back unchanged as the VIEW intent's data.
        assertTrue(web.handleUrl("dealsapp://PreviewInBrowser/http://127.0.0.1/f/1001", web, activity));
        Intent preview = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, preview.getAction());
        assertEquals("http://127.0.0.1/f/1001", preview.getDataString());

        // False means the view leaves the URL to load as a normal page.
        assertFalse(web.handleUrl("http://127.0.0.1/f/1002", web, activity));
    }
}
