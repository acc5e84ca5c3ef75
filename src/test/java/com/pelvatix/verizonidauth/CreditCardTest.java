package com.pelvatix.verizonidauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixdevik.blockid.creditCard.ScanCreditCard;
import com.ixdevik.blockid.creditCard.data.CreditCardResponse;
import com.pelvatix.verizonidauth.adapter.CreditCardAdapter;
import com.pelvatix.verizonidauth.helper.FragmentHelper;
import com.pelvatix.verizonidauth.helper.KeyChainService;
import com.pelvatix.verizonidauth.model.CCardModel;
import com.pelvatix.verizonidauth.ui.CreditCardActivity;
import com.pelvatix.verizonidauth.ui.LandingActivity;
import com.pelvatix.verizonidauth.utils.SharedPrefsUtils;
import com.pelvatix.verizonidauth.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import standin.StandInServer;

/**
 * The Identity Safe's credit-card row scans a card (card.io's part done here), the card is
 * stored and sent with registerDidObject, CreditCardActivity lists it; make primary, remove and
 * the duplicate refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class CreditCardTest {

    /**
     * Endpoint the app posts the whole record to; server.received lists one entry per request, so
     * the counts below are numbers of record updates.
     */
    private static final String REGISTER_DID_OBJECT = "/api/v1/rest/registerDidObject";

    /**
     * A new server per test, started in setUp and stopped in tearDown, so route overrides and
     * request logs belong to one test.
     */
    private StandInServer server;
    /**
     * Kept for user.did, the key under which server.company holds the record this user last sent.
     */
    private RegisteredUser user;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        context = RuntimeEnvironment.getApplication();
        // Registration needs the server, so it runs after start; AppDriver.device(true) follows so
        // the device is prepared before any activity is built.
        user = RegisteredUser.register(server, "12345678");
        AppDriver.device(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void cardRowScansStoresSendsAndListsTheCard() throws Exception {
        // setup() drives create, start and resume, so Landing's views exist before the first
        // click.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        openIdentitySafe(landing);
        scanFromRow(landing, "4111111111111111");
        assertEquals("Card Saved", awaitToast());

        List<CCardModel> stored = KeyChainService.loadCreditCards(context);
        assertEquals(1, stored.size());
        // The scan delivered 16 ungrouped digits, 4111111111111111; the store keeps them grouped
        // in fours.
        assertEquals("4111 1111 1111 1111", stored.get(0).getCardNumber());
        // With no card stored yet, the scanned card is stored as primary.
        assertTrue(stored.get(0).isPrimary());
        // The card's security code is neither kept nor sent.
        assertEquals("", stored.get(0).getCvv());
        // One scan, one saved card, one record update.
        assertEquals(1, server.received("tenant.example", REGISTER_DID_OBJECT).size());
        JSONArray onServer = serverCards();
        assertEquals(1, onServer.length());
        assertEquals("4111 1111 1111 1111", onServer.getJSONObject(0).getString("cardNumber"));
        assertEquals("", onServer.getJSONObject(0).getString("cvv"));
        // The local record and the server's copy must carry the identical creditCardData string,
        // so the two stay in step.
        assertEquals(recordOnServer().getString("creditCardData"),
                KeyChainService.retrieveJSONDataFromBase64(context, "qrCodeRegistrationBase64String").getString("creditCardData"));

        CreditCardActivity list = openCardList(landing);
        ListView cards = list.findViewById(R.id.credit_cardlist);
        assertEquals(1, cards.getAdapter().getCount());
        // deliverScan always scans expiry month 12 and year 2030, which the list shows as 12/2030.
        assertTrue(AppDriver.texts(list).contains("12/2030"));
    }

    @Test
    public void secondCardIsMadePrimaryAndFirstRemovedLocallyAndOnServer() throws Exception {
        // The first card (4111…) is primary; the second (5555…) was added from the list.
        CreditCardActivity list = listOfTwoCards();
        ListView cards = list.findViewById(R.id.credit_cardlist);
        assertEquals(2, cards.getAdapter().getCount());
        assertFalse(KeyChainService.loadCreditCards(context).get(1).isPrimary());

        // The primary card cannot be removed.
        swipeMenu(list, 0, 0);
        assertEquals(list.getString(R.string.card_delete_primary), ShadowToast.getTextOfLatestToast());

        // Index 1 on row 1 is "Primary" on the second card; this waits for the server's reply
        // before checking.
        swipeMenu(list, 1, 1);
        assertEquals("Card is set to primary", awaitToast());
        List<CCardModel> stored = KeyChainService.loadCreditCards(context);
        // The primary flag moves, but the cards keep their order in the store and on the server.
        assertFalse(stored.get(0).isPrimary());
        assertTrue(stored.get(1).isPrimary());
        JSONArray onServer = serverCards();
        assertFalse(onServer.getJSONObject(0).getBoolean("isPrimary"));
        assertTrue(onServer.getJSONObject(1).getBoolean("isPrimary"));

        // Row 0 is no longer primary, so remove now asks for confirmation instead of refusing.
        swipeMenu(list, 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Card Deleted", awaitToast());
        stored = KeyChainService.loadCreditCards(context);
        assertEquals(1, stored.size());
        assertEquals("5555 5555 5555 4444", stored.get(0).getCardNumber());
        onServer = serverCards();
        assertEquals(1, onServer.length());
        assertEquals("5555 5555 5555 4444", onServer.getJSONObject(0).getString("cardNumber"));
        assertEquals(1, cards.getAdapter().getCount());
        // Four updates: first scan, second scan, the primary change and the removal; the refused
        // removal sent nothing.
        assertEquals(4, server.received("tenant.example", REGISTER_DID_OBJECT).size());
    }

    @Test
    public void primaryRefusedByTheServerLeavesTheCardsAsTheyWere() throws Exception {
        CreditCardActivity list = listOfTwoCards();
        String record = SharedPrefsUtils.getStringPreference(context, "qrCodeRegistrationBase64String");
        // Every later registerDidObject request gets a 500 with an empty body.
        server.route("tenant.example", REGISTER_DID_OBJECT, exchange -> StandInServer.sendJson(exchange, 500, "{}"));

        swipeMenu(list, 1, 1);
        // Only the arrival of the failure's toast matters here, not its text.
        awaitToast();

        List<CCardModel> stored = KeyChainService.loadCreditCards(context);
        assertTrue(stored.get(0).isPrimary());
        assertFalse(stored.get(1).isPrimary());
        // The stored record string must be unchanged, not just the two cards' flags.
        assertEquals(record, SharedPrefsUtils.getStringPreference(context, "qrCodeRegistrationBase64String"));
    }

    /** A row that showed a card's logo shows none when reused for a card that has no logo. */
    @Test
    public void reusedRowOfACardWithoutLogoShowsNoLogo() {
        // An 8 by 8 bitmap encoded to base64 serves as the first card's logo; the second card's
        // logo is null.
        String logo = Utils.encodeBase64Bitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        CreditCardAdapter adapter = new CreditCardAdapter(new ArrayList<>(Arrays.asList(
                new CCardModel(logo, "XXXX 1111", "4111 1111 1111 1111", "12", "2030", "", true),
                new CCardModel(null, "XXXX 4444", "5555 5555 5555 4444", "12", "2030", "", false))), context);
        // Inflated fresh (convertView null) so the logo is set on a new row.
        View row = adapter.getView(0, null, new FrameLayout(context));
        assertNotNull(((ImageView) row.findViewById(R.id.cardlogo)).getDrawable());

        // Passing the same row as convertView makes the adapter reuse it, so the old logo must be
        // cleared rather than left in place.
        adapter.getView(1, row, new FrameLayout(context));
        assertNull(((ImageView) row.findViewById(R.id.cardlogo)).getDrawable());
    }

    /** The SDK's scanner: a scan for a card that is not primary returns it as not primary, in the result. */
    @Test
    public void scannerReturnsTheScannedCardWithItsPrimaryFlag() {
        // Built on a bare Activity; onActivityResult is then called directly, so no card.io screen
        // is involved.
        ScanCreditCard scanner = new ScanCreditCard(Robolectric.buildActivity(Activity.class).get(), context, false);
        Intent scan = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("4111111111111111", 12, 2030, "123", null, "Card Holder"));
        // 104 is the request code the app starts card.io with, as deliverScan also asserts.
        scanner.onActivityResult(104, Activity.RESULT_OK, scan);

        // The scanner hands its card back as a Serializable extra named cardData in its own result
        // intent.
        CreditCardResponse card = (CreditCardResponse) shadowOf(scanner).getResultIntent().getSerializableExtra("cardData");
        assertEquals("4111 1111 1111 1111", card.getCardNumber());
        assertFalse(card.isPrimary());
    }

    @Test
    public void sameCardTwiceIsRefused() throws Exception {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        openIdentitySafe(landing);
        scanFromRow(landing, "4111111111111111");
        assertEquals("Card Saved", awaitToast());

        // The duplicate is refused locally, so the toast is read at once without awaiting, and no
        // second request is sent.
        scanFromRow(landing, "4111111111111111");
        assertEquals("Card already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, KeyChainService.loadCreditCards(context).size());
        assertEquals(1, server.received("tenant.example", REGISTER_DID_OBJECT).size());
    }

    @Test
    public void cardFragmentMakesACardPrimaryInItsPlaceInTheStore() throws Exception {
        // Three cards are written straight to the store in the order 4111, 5555, 3782; only the
        // number starting with 4 is primary.
        for (String number : new String[]{"4111 1111 1111 1111", "5555 5555 5555 4444", "3782 822463 10005"}) {
            KeyChainService.saveCreditCard(new CCardModel("", number, number, "12", "2030", "", number.startsWith("4")),
                    "creditCards", context, null);
        }
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // Shows the card list as a fragment inside Landing rather than CreditCardActivity;
        // swipeMenu finds credit_cardlist in either.
        new FragmentHelper().setCreditCardListView(landing, new Intent());
        idle();

        // Index 1 on row 1 makes 5555… primary; index 0 on the same row then removes. Afterwards
        // two cards remain, the first not primary and 3782… second.
        swipeMenu(landing, 1, 1);
        swipeMenu(landing, 1, 0);

        List<CCardModel> stored = KeyChainService.loadCreditCards(context);
        assertEquals(2, stored.size());
        assertFalse(stored.get(0).isPrimary());
        assertEquals("3782 822463 10005", stored.get(1).getCardNumber());
    }

    // ---------------------------------------------------------------- the app's steps

    /** Taps the Identity Safe tab of the bottom navigation. */
    private void openIdentitySafe(LandingActivity landing) {
        // Home is tapped before Identity Safe, and the looper idles after each tap so its posted
        // work runs before the next one.
        landing.findViewById(R.id.btn_home).performClick();
        idle();
        landing.findViewById(R.id.btn_identity_Safe).performClick();
        idle();
    }

    /** Taps the credit-card row and does card.io's part: the scan of the given card. */
    private void scanFromRow(LandingActivity landing, String number) {
        landing.findViewById(R.id.dl_creditcard).performClick();
        idle();
        deliverScan(landing, number);
    }

    /** card.io's part: the activity result of the scan that activity started. */
    private void deliverScan(Activity activity, String number) {
        // Consumes the next started-for-result entry, which must be card.io with request code 104.
        ShadowActivity.IntentForResult started = nextStarted(activity);
        assertEquals(CardIOActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(104, started.requestCode);
        // The scan carries security code 123, which the app must neither store nor send, as the
        // first test checks.
        Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard(number, 12, 2030, "123", null, "Card Holder"));
        // receiveResult delivers the result to the activity's onActivityResult for the intent it
        // started.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        idle();
    }

    /** Scans a first card from the row, opens the card list and adds a second card there. */
    private CreditCardActivity listOfTwoCards() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        openIdentitySafe(landing);
        scanFromRow(landing, "4111111111111111");
        assertEquals("Card Saved", awaitToast());
        CreditCardActivity list = openCardList(landing);
        // The list's add button starts another card.io scan from the list activity, so the result
        // is delivered there.
        list.findViewById(R.id.btn_add_card).performClick();
        idle();
        deliverScan(list, "5555555555554444");
        assertEquals("Card Saved", awaitToast());
        return list;
    }

    /** Taps the row of an enrolled user, which opens the card list. */
    private CreditCardActivity openCardList(LandingActivity landing) {
        // Re-opening the Identity Safe first matters: after that the row starts CreditCardActivity
        // (105), while scanFromRow, tapping without re-opening, expects card.io (104).
        openIdentitySafe(landing);
        landing.findViewById(R.id.dl_creditcard).performClick();
        idle();
        ShadowActivity.IntentForResult started = nextStarted(landing);
        assertEquals(CreditCardActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(105, started.requestCode);
        // Robolectric does not launch started activities, so the list is built from the exact
        // intent Landing started.
        CreditCardActivity list = Robolectric.buildActivity(CreditCardActivity.class, started.intent).setup().get();
        idle();
        return list;
    }

    /**
     * The next screen the activity started; an online tap opens no network settings beside it.
     */
    private static ShadowActivity.IntentForResult nextStarted(Activity activity) {
        // Each call removes one entry from the shadow's queue; it returns null once the queue is
        // empty.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        return started;
    }

    /** Swipes the row left, which opens its menu, and taps the menu's button at index. */
    private static void swipeMenu(Activity list, int position, int index) {
        ListView cards = list.findViewById(R.id.credit_cardlist);
        AppDriver.run(200);
        // getChildAt counts only the rows on screen, so the position is made relative to the first
        // visible one.
        View row = cards.getChildAt(position - cards.getFirstVisiblePosition());
        // Starts at 80% of the list's width, mid-row, and drags 300 pixels left in two moves over
        // 60 ms of event time.
        float x = cards.getWidth() * 0.8f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 100, y, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x - 300, y, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 300, y, 0));
        idle();
        // The menu holds the buttons the app's SwipeMenuCreator made: remove (0), "Primary" (1).
        ViewGroup menu = (ViewGroup) findText((ViewGroup) row, "Primary").getParent().getParent();
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.getChildAt(index).performClick();
        idle();
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text exactly equals the
     * given string; returns null when none does.
     */
    private static TextView findText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                return (TextView) child;
            }
            if (child instanceof ViewGroup) {
                TextView found = findText((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- reading the results

    /** The cards in the record last stored on the server, as the wallet key decrypts it. */
    private JSONArray serverCards() throws Exception {
        // creditCardData holds base64 of a JSON array string, decoded here as UTF-8.
        String cards = new String(Base64.decode(recordOnServer().getString("creditCardData"), Base64.DEFAULT), StandardCharsets.UTF_8);
        return new JSONArray(cards);
    }

    /** The record last stored on the server, as the wallet key decrypts it. */
    private JSONObject recordOnServer() throws Exception {
        // The server keeps the record encrypted; the app's wallet private key, held in the test's
        // app context, decrypts it.
        return new JSONObject(Utils.getDecryptedStringFromWalletPrivateKey(server.company.record(user.did), context));
    }

    /**
     * Runs the looper until a new toast is shown (the server's reply arrives) and returns its
     * text; null when none is shown.
     */
    private String awaitToast() {
        int before = ShadowToast.shownToastCount();
        // Waits for the toast count to change, for at most 200 rounds of AppDriver.run(50).
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == before; i++) {
            AppDriver.run(50);
        }
        // Returns null if the count never changed, so callers that compare strings fail instead of
        // reading an older toast.
        return ShadowToast.shownToastCount() > before ? ShadowToast.getTextOfLatestToast() : null;
    }

    private static void idle() {
        // Runs every main-looper task that is due now, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
