/*
 * Exercises online fee payment from a parent's fee screen. payJuly selects the July row, taps Pay,
 * and records the outgoing intent. runPage then does the WebView's part: it fetches the loaded
 * page, pulls out the single UDTeApp.result call, and invokes the registered bridge on a separate
 * thread. The tests check the activity result, the backend's order and payment records, and the
 * refreshed payment history, and they also hit the payment-URL endpoint directly.
 */
package com.zennolix.activities.payment;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import app.fees.view.FeeFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.cmmpsDujana.R;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppTest;

/** Paying fees online through the stand-in gateway page, which answers unpaid unless a test says otherwise. */
public class MakePaymentTest extends AppTest {
    /**
     * The home screen and fee fragment are set by payJuly and read again by the tests after it
     * returns.
     */
    private HomeScreen home;
    private FeeFragment fees;
    /**
     * The intent is kept so that a later receiveResult can hand the payment's outcome back to the
     * home screen as if that activity had returned.
     */
    private Intent started;

    /** Ticks July on the parent's fee screen, taps Pay, and answers the gateway's result dialog. */
    private MakePayment payJuly() throws Exception {
        home = signIn("dps01", "parent", "parent123");
        fees = (FeeFragment) openMenu(home, 7);
        LinearLayout structure = fees.getView().findViewById(R.id.feeStructureContainer);
        // The fee structure has 12 rows; child index 3 is the July row that gets ticked.
        waitFor("fee rows", () -> structure.getChildCount() == 12);
        structure.getChildAt(3).findViewById(R.id.cbSelect).performClick();
        fees.getView().findViewById(R.id.btnPayFee).performClick();
        // peekNextStartedActivityForResult reads the started intent without taking it off the
        // queue, so next() below can still open the activity.
        started = shadowOf(home).peekNextStartedActivityForResult().intent;
        MakePayment payment = next(home, MakePayment.class);
        runPage(payment.findViewById(R.id.paymentWebView));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        return payment;
    }

    /** Does what a browser does with the gateway's page here: runs its one call of the UDTeApp bridge. */
    private static void runPage(WebView web) throws Exception {
        // The page's URL is read only once the WebView has been told to load something.
        waitFor("page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String html = new String(new URL(shadowOf(web).getLastLoadedUrl()).openStream().readAllBytes(), UTF_8);
        // The pattern captures a decimal integer and a single-quoted string without quotes inside
        // it, for example UDTeApp.result(1, 'abc') gives 1 and abc.
        Matcher call = Pattern.compile("UDTeApp\\.result\\((\\d+), '([^']*)'\\)").matcher(html);
        // On failure the fetched HTML is used as the assertion message.
        assertTrue(html, call.find());
        Object bridge = shadowOf(web).getJavascriptInterface("UDTeApp");
        // The WebView calls the bridge on a thread of its own.
        Thread js = new Thread(() -> {
            try {
                // The bridge method is found by reflection as result(int, String) and invoked with
                // the two captured values.
                bridge.getClass().getMethod("result", int.class, String.class).invoke(bridge, Integer.parseInt(call.group(1)), call.group(2));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        js.start();
        // Joining waits until the bridge call has completed. Idling afterwards then runs any work
        // it posted to the main thread before the dialog is answered.
        js.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theStandInGatewayAnswersUnpaidAndNothingIsRecorded() throws Exception {
        MakePayment payment = payJuly();
        // By default the gateway reports unpaid, so the screen finishes with RESULT_CANCELED. The
        // order stays unpaid, and student 301 keeps only the two payments already stored.
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
        assertEquals("unpaid", backend.store().find("payment_orders", 1).getString("status"));
        assertEquals(2, backend.store().select("fee_payments", p -> p.optInt("student_id") == 301).size());
    }

    @Test
    public void aPaymentTheTestLetsThroughShowsInTheHistory() throws Exception {
        // This backend flag makes the gateway report the order as paid.
        backend.store().object("payment_gateway").put("answer_paid", true);
        MakePayment payment = payJuly();
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        // The result is delivered by hand, because the home screen is not told of it any other way
        // here.
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, null);
        LinearLayout history = fees.getView().findViewById(R.id.myPaymentContainer);
        // The two earlier receipts plus the new one make three rows, with July listed first.
        waitFor("new receipt", () -> history.getChildCount() == 3);
        assertEquals("July", text(history.getChildAt(0), R.id.month));
        assertEquals("12000", text(history.getChildAt(0), R.id.tvBal));
        LinearLayout structure = fees.getView().findViewById(R.id.feeStructureContainer);
        assertEquals(View.VISIBLE, structure.getChildAt(3).findViewById(R.id.tvPaid).getVisibility());
    }

    @Test
    public void aPaymentUrlIsRefusedForAPaidMonthOrAnotherAmount() throws Exception {
        // The endpoint is called directly on the local backend, with the same student, user and
        // session for all three checks.
        String url = "http://127.0.0.1:18080/UserFeePayment/getPaymentUrl?student_session_id=301&user_id=105&session_id=2";
        // April is refused, and so is 100 for July, while 3000 for July and August together is
        // accepted.
        assertFalse(get(url + "&total_amount=1500&select_month=April").getBoolean("success"));
        assertFalse(get(url + "&total_amount=100&select_month=July").getBoolean("success"));
        assertTrue(get(url + "&total_amount=3000&select_month=July,August").getBoolean("success"));
    }

    private static JSONObject get(String url) throws Exception {
        // Reads the whole response as UTF-8 and parses it as a JSON object.
        return new JSONObject(new String(new URL(url).openStream().readAllBytes(), UTF_8));
    }
}
