/*
 * Fakes the store side of the install-referrer handshake and checks what reaches the server.
 * playStoreKnowsTheReferrer must run before the receiver does. It installs the store package,
 * makes the bind intent resolve to the store's service, and routes the bind to an in-process stub
 * that answers every request with one fixed bundle. The receiver then gets a bare install
 * broadcast. The test polls the server's events until a googleplayinstallreferrer row appears and
 * compares that row's fields with the bundle.
 */
package net.evlaro.android.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.gson.JsonObject;

import net.evlaro.android.TestEvlaroApplication;
import net.evlaro.android.utility.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An install broadcast makes the app ask the Play Store for this install's referrer and report it
 * to the server (googleplayinstallreferrer).
 */
@RunWith(RobolectricTestRunner.class)
public class AppInstallReceiverTest {

    /**
     * The stub returns this value, and the report must echo it unchanged.
     */
    private static final String REFERRER = "utm_source=newsletter&utm_campaign=spring";

    /** The Play Store's install referrer service, as the device's Play Store answers. */
    private static void playStoreKnowsTheReferrer(Context context) {
        ComponentName store = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo vending = new PackageInfo();
        vending.packageName = store.getPackageName();
        vending.versionCode = 80837300;
        // Registers the store package with the shadow package manager so lookups of that package
        // find it.
        shadowOf(context.getPackageManager()).installPackage(vending);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = store.getPackageName();
        service.serviceInfo.name = store.getClassName();
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(store);
        // Without this resolve entry, the bind intent would resolve to no service.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(bind, service);
        // Binding to this intent connects to the stub below in-process, so the receiver's requests
        // reach the stub and not a real store.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, store,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle a(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", REFERRER);
                        details.putLong("referrer_click_timestamp_seconds", 1700000000L);
                        // The install begins 100 seconds after the click, and both values must
                        // arrive as the decimal strings asserted below.
                        details.putLong("install_begin_timestamp_seconds", 1700000100L);
                        return details;
                    }
                });
    }

    @Test
    public void installReferrerIsReportedToTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        playStoreKnowsTheReferrer(context);

        // The broadcast has no extras, so the referrer values in the report can only come from the
        // stubbed service.
        new AppInstallReceiver().onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER"));

        assertTrue(TestEvlaroApplication.runUntil(() -> !reports().isEmpty(), Duration.ofSeconds(10)));
        JsonObject report = reports().get(0);
        // The bundle's install_referrer value is expected under the report key install_referer.
        assertEquals(REFERRER, report.get("install_referer").getAsString());
        assertEquals("1700000000", report.get("referrer_click_timestamp").getAsString());
        assertEquals("1700000100", report.get("install_begin_timestamp").getAsString());
        // Signed with the install's own API key.
        assertEquals(AppConfig.apiKey, report.get("apikey").getAsString());
    }

    /**
     * Queried afresh on each call, so every poll in runUntil sees rows stored since the last one.
     */
    private static List<JsonObject> reports() {
        return TestEvlaroApplication.server().store().rows("events", "name", "googleplayinstallreferrer");
    }
}
