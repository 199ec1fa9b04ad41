package net.evlaro.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.evlaro.android.utility.AppConfig;
import net.evlaro.server.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the tests and the start (StartApp) run it: EvlaroApplication with its API host
 * setting (AppConfig "base_url" / "main_site_url") pointed at the API server stand-in on
 * 127.0.0.1 before the application starts. The stand-in is started once per JVM. Named as the
 * Application in src/test/resources/robolectric.properties.
 *
 * The static helpers launch the app the way the device does (the manifest's MAIN/LAUNCHER
 * activity, optionally with a link as a push would hand it over), run the main looper while the
 * app's network threads answer, and read the texts the screen shows.
 */
public class TestEvlaroApplication extends EvlaroApplication {

    private static ApiServer server;

    static {
        // Some libraries pick their platform once, by the VM's name: on a device ("Dalvik")
        // Retrofit 2 hands answers to the main thread, as the app's callbacks expect, and jjwt
        // encodes with android.util.Base64. Under Robolectric the VM is a plain JVM, so they are
        // made to pick their Android platform here, before the app loads them.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            for (String platform : new String[]{"retrofit2.Platform", "io.jsonwebtoken.impl.TextCodec"}) {
                Class.forName(platform, true, TestEvlaroApplication.class.getClassLoader());
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    public static synchronized ApiServer server() {
        if (server == null) {
            server = ApiServer.start(0);
        }
        return server;
    }

    @Override
    public void onCreate() {
        String site = server().baseUrl();
        getSharedPreferences(AppConfig.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("base_url", site + "api/3/")
                .putString("main_site_url", site)
                .commit();
        // A test runs as a fresh process of the app: the Retrofit 1 service, built once per process
        // on the host setting, is built again for it (an earlier test may have switched the host).
        AppConfig.initialize(this);
        net.evlaro.android.services.ServiceHelper.reset();
        // ... and its event bus has no subscribers yet (an earlier test's screens are never stopped).
        for (String table : new String[]{"handlersByType", "producersByType"}) {
            try {
                java.lang.reflect.Field field = com.squareup.otto.Bus.class.getDeclaredField(table);
                field.setAccessible(true);
                ((java.util.Map<?, ?>) field.get(net.evlaro.android.services.BusProvider.getBus())).clear();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // On a device the manifest's FirebaseInitProvider starts Firebase before the application;
        // Robolectric doesn't start providers, so it is done here, from the same resources.
        com.google.firebase.FirebaseApp.initializeApp(this);
        // As on a device without Google Play services, the advertising-id service can't be bound
        // (Robolectric binds any intent, and Facebook's SDK would then wait on it forever).
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }

    /**
     * Signs a user of the stand-in's seed in the way the login screen does: the server's
     * login.json answers an auth_token, which is stored as the account's auth key.
     */
    public static void signIn(String user, String password) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection)
                new java.net.URL(server().baseUrl() + "api/3/login.json").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        http.getOutputStream().write(("user=" + user + "&pass=" + password).getBytes("UTF-8"));
        String body = new String(http.getInputStream().readAllBytes(), "UTF-8");
        String token = com.google.gson.JsonParser.parseString(body).getAsJsonObject().get("auth_token").getAsString();
        net.evlaro.android.utility.AppPreferences.setString("evlaro_account_authkey", token);
        AppConfig.authToken = token;
    }

    /**
     * Starts the launcher activity through the launcher intent (with link as its deep_link_url
     * extra when given) and runs the app until the screen it opens, NavigationPage, is up.
     */
    @SuppressWarnings("unchecked")
    public static NavigationPage launch(String link) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            throw new IllegalStateException("the manifest declares no MAIN/LAUNCHER activity");
        }
        if (link != null && !link.isEmpty()) {
            launch.putExtra("deep_link_url", link);
        }
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity first = Robolectric.buildActivity(launcher, launch).setup().get();

        final Intent[] next = new Intent[1];
        runUntil(() -> {
            Intent started = shadowOf(first).getNextStartedActivity();
            if (started != null && NavigationPage.class.getName().equals(started.getComponent().getClassName())) {
                next[0] = started;
            }
            return next[0] != null;
        }, Duration.ofSeconds(20));
        if (next[0] == null) {
            throw new IllegalStateException(launcher.getSimpleName() + " did not open NavigationPage");
        }
        NavigationPage page = Robolectric.buildActivity(NavigationPage.class, next[0]).setup().get();
        settle(page);
        return page;
    }

    /**
     * Runs the main looper (and lets the app's background threads work) until condition holds or
     * timeout passes; returns whether it held.
     */
    public static boolean runUntil(BooleanSupplier condition, Duration timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout.toMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Runs the app until activity's screen stops changing (its answers have arrived), at most 10 s. */
    public static void settle(Activity activity) throws InterruptedException {
        final String[] last = {null};
        final int[] same = {0};
        runUntil(() -> {
            String now = String.join("\n", visibleTexts(activity));
            same[0] = now.equals(last[0]) ? same[0] + 1 : 0;
            last[0] = now;
            return same[0] >= 10;
        }, Duration.ofSeconds(10));
    }

    /** The texts the screen shows, in layout order, one per visible text view. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        if (activity != null) {
            collect(activity.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Views off the screen (a pager's other pages, rows scrolled away) don't count.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The first ListView in a view's tree (a popup's list), or null. */
    public static android.widget.ListView findList(View v) {
        if (v instanceof android.widget.ListView) {
            return (android.widget.ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }
}
