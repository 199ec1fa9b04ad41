/*
 * Shared steps for the old-generation tests: binding the sync service, signing in by request,
 * building activities with Robolectric, following the last intent a screen started, and tapping
 * menu rows, list rows, action items and views. Every tap is followed by settle, so queued work
 * and arrived responses are handled before the caller checks the screen. Texts are gathered
 * depth-first from the view tree and joined with "|", which lets tests match neighbouring texts as
 * one string.
 */
package net.evlaro.android.oldgen;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaderix.fastlibrary.request.FastVolley;

import net.evlaro.android.MainActivity;
import net.evlaro.android.R;
import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.menu.SlickMenuItem;
import net.evlaro.android.service.SlickSyncService;
import net.evlaro.android.task.LoginRequest;
import net.evlaro.android.util.SlickPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static net.evlaro.android.TestEvlaroApplication.runUntil;
import static net.evlaro.android.TestEvlaroApplication.settle;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The steps the old-generation tests share: the old push's way in, the sliding menu, list rows, action items. */
final class OldScreens {

    /**
     * The longest any runUntil wait in these tests lasts before giving up.
     */
    static final Duration WAIT = Duration.ofSeconds(15);

    private OldScreens() {
    }

    /**
     * On a device, SlickActivity.bindService starts SlickSyncService; Robolectric starts no service
     * by itself, so the real service is created and handed to the binding.
     */
    static void bindSyncService() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric hands this binder to any bindService call for the sync service's component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SlickSyncService.class),
                Robolectric.setupService(SlickSyncService.class).onBind(new Intent()));
    }

    /** Signs in with the request the old login screen sends (its UI has its own test). */
    static void signIn(String user, String password) throws Exception {
        // The request goes straight through FastVolley; the test fails if the preference is not
        // set within WAIT.
        FastVolley.queueRequest(new LoginRequest(user, password, null).build());
        assertTrue("signed in as " + user, runUntil(() -> SlickPreferences.logged_in, WAIT));
    }

    /** MainActivity opened as the old push (push/GCMReceiver) opens it. */
    static MainActivity openFromPush() throws Exception {
        // The "fp" extra set to true, as the push sends it.
        return (MainActivity) open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fp", true));
    }

    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, and settle then lets its
        // first requests finish.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(activity);
        return activity;
    }

    /** Opens the screen that from started last (asserting it is of the given class). */
    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        Intent started = null;
        // Drains the queue of started intents and keeps only the last one; earlier intents are
        // dropped.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            started = i;
        }
        assertNotNull(type.getSimpleName() + " started", started);
        // Compares full class names, so a screen of another class fails here with the started
        // class as the message.
        assertTrue(started.getComponent().getClassName(), started.getComponent().getClassName().equals(type.getName()));
        return type.cast(open(started));
    }

    /** Taps the sliding-menu row of the given type (MenuFragment's row ids: 953 forums, 960 deal alerts ...). */
    static void menu(Activity activity, int type) throws Exception {
        ListView rows = activity.findViewById(R.id.menu_list);
        // Scans the menu adapter for the first item of this type and clicks it by adapter
        // position.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((SlickMenuItem) rows.getAdapter().getItem(i)).getType() == type) {
                rows.performItemClick(null, i, rows.getAdapter().getItemId(i));
                settle(activity);
                return;
            }
        }
        // Reached only when no menu item has the type.
        throw new AssertionError("no menu row " + type);
    }

    /** Taps the shown list row whose texts contain text. */
    static void row(Activity activity, String text) throws Exception {
        // Finds, anywhere in the window, the first shown list whose texts contain the wanted text.
        AbsListView list = listShowing(activity.getWindow().getDecorView(), text);
        assertNotNull("a row showing " + text + " in " + TestEvlaroApplication.visibleTexts(activity), list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (String.join("|", texts(list.getChildAt(i))).contains(text)) {
                // Child indexes count from the first visible row: child 2 with first visible
                // position 4 is adapter position 6.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getAdapter().getItemId(position));
                settle(activity);
                return;
            }
        }
    }

    /** Taps an action-bar item of the screen. */
    static void option(Activity activity, int itemId) throws Exception {
        // clickMenuItem returns false when the screen has no such item, which fails the test.
        assertTrue(shadowOf(activity).clickMenuItem(itemId));
        settle(activity);
    }

    static void tap(Activity activity, int viewId) throws Exception {
        activity.findViewById(viewId).performClick();
        settle(activity);
    }

    /**
     * Sets the text only; anything listening for the change runs during setText, and no settle
     * follows.
     */
    static void type(Activity activity, int viewId, String text) {
        ((TextView) activity.findViewById(viewId)).setText(text);
    }

    static String shown(Activity activity) {
        return String.join("|", TestEvlaroApplication.visibleTexts(activity));
    }

    private static AbsListView listShowing(View view, String text) {
        // Depth-first, so an outer list that contains the text is returned before any list nested
        // inside it.
        if (view instanceof AbsListView && view.isShown() && String.join("|", texts(view)).contains(text)) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView found = listShowing(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // TextView subclasses such as buttons and edit fields count too, and texts come out in
        // view-tree order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
