package net.evlaro.android.forums;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import net.evlaro.android.NavigationPage;
import net.evlaro.android.TestEvlaroApplication;

import java.util.ArrayList;
import java.util.List;

/** Taps and reads on the forum, coupon, category and store screens of the running app (catalog tests). */
public final class CatalogScreen {

    private CatalogScreen() {
    }

    /**
     * Launches the app (TestEvlaroApplication.launch). The app's Retrofit 1 service is process-wide
     * (static) and a test run earlier in this JVM may have pointed it at another host (the settings'
     * environment switcher), so it is built again for the stand-in first, as a new process would.
     */
    public static NavigationPage launch(String link) throws Exception {
        net.evlaro.android.services.ServiceHelper.reset();
        return TestEvlaroApplication.launch(link);
    }

    /**
     * Taps view as a finger would, then lets the app handle it. ButterKnife drops a tap that comes
     * in the same frame as the one before (a flag its main-looper task clears); a test taps faster
     * than frames, and a test that ends leaves the flag set, so it is cleared first.
     */
    public static void tap(View view) throws Exception {
        java.lang.reflect.Field enabled = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
        enabled.setAccessible(true);
        enabled.setBoolean(null, true);
        view.performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the list row that shows text, as a finger would; false when no laid-out row shows it. */
    public static boolean tapRow(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (shows(row, text)) {
                int position = list.getFirstVisiblePosition() + i;
                return list.performItemClick(row, position, list.getItemIdAtPosition(position));
            }
        }
        return false;
    }

    /** The laid-out row of list that shows text, or null. */
    public static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    public static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The adapter's items of list (without its header and footer rows). */
    public static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null && adapter.getItemViewType(i) != android.widget.AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
                items.add(adapter.getItem(i));
            }
        }
        return items;
    }

    /**
     * Runs the app until what the test waits for holds (an answer of the stand-in has been shown),
     * then until the screen is still; fails when it never holds.
     */
    public static void await(NavigationPage page, String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        if (!TestEvlaroApplication.runUntil(() -> {
            try {
                return condition.getAsBoolean();
            } catch (RuntimeException notYet) {
                return false;
            }
        }, java.time.Duration.ofSeconds(20))) {
            throw new AssertionError("never shown: " + what + " " + TestEvlaroApplication.visibleTexts(page));
        }
        TestEvlaroApplication.settle(page);
    }

    /** The adapter items of the list with id in the screen on top (empty while it has none). */
    public static List<Object> itemsOf(NavigationPage page, int listId) {
        ListView list = page.getTopFragment().getView().findViewById(listId);
        return list == null ? new ArrayList<>() : items(list);
    }

    /** Scrolls list to its last row, which is where the screens ask for their next page. */
    public static void scrollToEnd(NavigationPage page, ListView list) throws InterruptedException {
        list.setSelection(list.getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        TestEvlaroApplication.settle(page);
    }
}
