/*
 * Each test builds a fresh Host and calls one of the activity's entry points as Unity would.
 * host.settle then finishes posted work and background threads. The test checks Robolectric's
 * shadows, the lines logged under the tags Unity and Dungeons, or the recorded state of
 * MarketBillingService and TstoreServer. TstoreServer's state is static, so tests that change it
 * restore it in finally blocks.
 */
package com.peltevel.rtapdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.widget.Toast;

import com.common.CryptoManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import tstore.TstoreServer;

/** RtapDroidActivity's jobs, called as Unity's scripts call them, against the stores' stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class RtapDroidActivityTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new activity and a new MarketBillingService, but TstoreServer starts
        // only once and is shared.
        host = new Host();
    }

    @Test
    public void openUrlViewsTheAddress() {
        host.activity.openURL("http://example.com/news");
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://example.com/news"), intent.getData());
    }

    @Test
    public void deviceIdIsTheSaltedMd5OfTheTelephonyIdElseOfTheSerial() throws Exception {
        // The telephony id that Host set, joined with the salt and hashed. When that id is null,
        // the ro.serialno property takes its place, and an empty serial gives null.
        assertEquals(md5("356938035643809YOUR_SALT_HERE"), host.activity.getDeviceId_2());
        shadowOf(host.activity.getSystemService(TelephonyManager.class)).setDeviceId(null);
        ShadowSystemProperties.override("ro.serialno", "SERIAL42");
        assertEquals(md5("SERIAL42YOUR_SALT_HERE"), host.activity.getDeviceId_2());
        ShadowSystemProperties.override("ro.serialno", "");
        assertNull(host.activity.getDeviceId_2());
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        // %032X keeps the leading zeros that BigInteger drops, so a digest whose first byte is
        // 0x0A prints as 0A followed by 30 more digits, 32 upper-case hex digits in all.
        return String.format("%032X", new BigInteger(1, digest));
    }

    @Test
    public void dialogShowsItsTextsAndItsButtonsAnswerUnity() throws Exception {
        host.activity.openDialog("Shop", "Buy the sword?", "Buy", "Later");
        // Settling first lets any work the call posted or started run before the latest dialog is
        // looked up.
        host.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Shop", shadowOf(dialog).getTitle());
        assertEquals("Buy the sword?", shadowOf(dialog).getMessage());
        assertEquals("Buy", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // The positive click is expected to send ok and the negative one cancel to Iap.openDialog,
        // in click order.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.activity.openDialog("Shop", "Buy the shield?", "Buy", "Later");
        host.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertEquals("Iap.openDialog ok\nIap.openDialog cancel\n", Host.unity());
    }

    @Test
    public void toastShowsTheMessageLong() throws Exception {
        host.activity.openToast("Saved");
        host.settle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    // T store

    @Test
    public void mdnIsThePhoneNumberEncryptedOrNull() throws Exception {
        // Expected to equal CryptoManager's deterministic encryption of the number that Host set;
        // a null line number gives null.
        assertEquals(CryptoManager.encrypt("01012345678"), host.activity.getMdn());
        shadowOf(host.activity.getSystemService(TelephonyManager.class)).setLine1Number(null);
        assertNull(host.activity.getMdn());
    }

    @Test
    public void queryAnswersUnityWithTheProduct() throws Exception {
        host.activity.tstoreQuery("OA00123456", "0900012346");
        host.settle();
        // The expected JSON carries the listed product's fields as the server's queryInfo answer
        // gives them, plus code, status and msg.
        assertEquals("Iap.tstoreQueryOk {\"tstorecash\":\"0\",\"price\":\"4500\",\"useperiod\":\"30\","
                + "\"productname\":\"Gold 500\",\"productid\":\"0900012346\",\"code\":0,\"status\":0,"
                + "\"msg\":\"ok\"}\n", Host.unity());
    }

    @Test
    public void queryFailuresAnswerUnityWithTheServersMessage() throws Exception {
        host.activity.tstoreQuery("OA00123456", "0900054321");
        host.settle();
        host.activity.tstoreQuery("OA00999999", "0900012345");
        host.settle();
        // An empty number still reaches the server, which answers no phone number for an empty mdn
        // or one that encrypts the empty text.
        shadowOf(host.activity.getSystemService(TelephonyManager.class)).setLine1Number("");
        host.activity.tstoreQuery("OA00123456", "0900012345");
        host.settle();
        // With the server stopped the query cannot connect, and Unity is expected to get null as
        // the message. The finally block restarts the server on the same port for later tests.
        TstoreServer.stop();
        try {
            host.activity.tstoreQuery("OA00123456", "0900012345");
            host.settle();
        } finally {
            TstoreServer.start();
        }
        assertEquals("Iap.tstoreQueryFail unknown product\nIap.tstoreQueryFail unknown app\n"
                + "Iap.tstoreQueryFail no phone number\nIap.tstoreQueryFail null\n", Host.unity());
    }

    @Test
    public void purchaseIsConfirmedOnlyOncePaid() {
        TstoreWebKit twk = new TstoreWebKit();
        // Calls TstoreWebKit directly: initCharge with the encrypted phone number and app id, then
        // buyProductCheck for a transaction id, then buyProductConfirm, which the server refuses
        // with not paid until pay is set.
        assertTrue(twk.initCharge(host.activity.getMdn(), "OA00123456"));
        assertTrue(twk.buyProductCheck("0900012345"));
        assertNotNull(twk.mBuyProductCheckRes.result.tid);
        assertFalse(twk.buyProductConfirm(false));
        assertEquals("not paid", twk.mMsg);
        TstoreServer.pay = true;
        try {
            assertTrue(twk.buyProductConfirm(true));
        } finally {
            // pay is static on the server, so it is reset here for the tests that follow.
            TstoreServer.pay = false;
        }
    }

    // Google Play

    @Test
    public void initAsksTheStoreUntilBillingIsSupported() throws Exception {
        host.activity.playInit();
        host.settle();
        // Settling lets the bind complete and the support check's answer reach the activity before
        // mBillingSupported is read.
        assertTrue(host.activity.mBillingSupported);
        host.activity.playInit();
        host.settle();
        // Exactly one Dungeons entry after both calls: the second call, with billing already
        // supported, is expected to log nothing.
        assertEquals(1, ShadowLog.getLogsForTag("Dungeons").size());
    }

    @Test
    public void unpaidPurchaseOpensTheBuyPageAndTellsUnityNothing() throws Exception {
        host.activity.playInit();
        // If both calls send before the service connects, BillingService queues the requests and
        // sends them in call order once connected.
        host.activity.playPurchase("0900012345");
        host.settle();
        // The buy page opens through PurchaseObserver.startBuyPageActivity, which Robolectric
        // records as an intent-sender request. The later USER_CANCELED code is expected only in
        // the log, as the third Dungeons entry.
        assertNotNull(shadowOf(host.activity).getLastIntentSenderRequest());
        assertEquals("user canceled purchase", ShadowLog.getLogsForTag("Dungeons").get(2).msg);
        assertEquals("", Host.unity());
    }

    @Test
    public void paidPurchaseSendsUnityTheSignedPurchase() throws Exception {
        // With pay set, the store sends IN_APP_NOTIFY, BillingService asks for the purchase
        // information, and the signed data and signature arrive by PURCHASE_STATE_CHANGED. Unity
        // gets them in that order, after the purchase code.
        host.market.pay = true;
        host.activity.playInit();
        host.activity.playPurchase("0900012345");
        host.settle();
        String[] messages = Host.unity().split("\n");
        assertEquals("Iap.playPurchaseOk RESULT_OK", messages[0]);
        String data = messages[1].substring("Iap.playPurchaseState ".length());
        assertTrue(data, data.contains("\"productId\":\"0900012345\""));
        // Verifies the signature with the public half of the key pair that MarketBillingService
        // signed with, over the exact data string that Unity received.
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(host.market.keys.getPublic());
        verifier.update(data.getBytes("UTF-8"));
        assertTrue(verifier.verify(Base64.decode(
                messages[2].substring("Iap.playPurchaseStateSig ".length()), Base64.DEFAULT)));
    }

    @Test
    public void confirmTellsTheStoreTheNotifications() throws Exception {
        // A single id and an array both end in CONFIRM_NOTIFICATIONS; comparing as a set ignores
        // order and grouping.
        host.activity.playConfirm("notify1");
        host.activity.playConfirm(new String[] { "notify2", "notify3" });
        host.settle();
        assertEquals(new HashSet<String>(Arrays.asList("notify1", "notify2", "notify3")), host.market.confirmed);
    }
}
