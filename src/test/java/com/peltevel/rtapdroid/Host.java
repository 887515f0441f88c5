package com.peltevel.rtapdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.peltevel.dungeons.Consts;

import java.util.HashSet;
import java.util.Set;

import market.MarketBillingService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import tstore.TstoreServer;

/**
 * The host's part, under Robolectric: the phone, the stores' stand-ins, and RtapDroidActivity
 * built through its lifecycle as Unity's player starts it.
 */
class Host {
    final MarketBillingService market;
    final RtapDroidActivity activity;
    private final Set<Thread> threads;

    Host() throws Exception {
        // start() sets the system property tstore.url and runs only once per JVM; later calls
        // return at once.
        TstoreServer.start();
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setDeviceId("356938035643809");
        shadowOf(phone).setLine1Number("01012345678");
        market = new MarketBillingService(app);
        // Robolectric hands this binder to bindService for exactly this intent, so BillingService
        // binds to MarketBillingService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
                new ComponentName(Consts.MARKET_PACKAGE, "MarketBillingService"), market);
        activity = Robolectric.buildActivity(RtapDroidActivity.class).setup().get();
        // The threads alive after setup; settle joins only threads started later.
        threads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
    }

    /** Waits for the threads that the calls started, then runs the main looper. */
    void settle() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!threads.contains(thread)) {
                // join blocks until the thread ends, so a thread that never ends hangs the test.
                thread.join();
            }
        }
        // Then runs what those threads posted to the main looper, such as Unity messages and
        // dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages sent to Unity so far, as "object.method message". */
    static String unity() {
        StringBuilder messages = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // One line per message, each ending in '\n'; the empty string when there are none.
            messages.append(item.msg).append('\n');
        }
        return messages.toString();
    }
}
