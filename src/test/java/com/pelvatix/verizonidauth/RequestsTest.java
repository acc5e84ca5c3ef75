/*
 * Checks that the Requests tab of Home lists logged transactions in reverse order of creation. The
 * test writes three entries through Utils, in the order registration, PIN enrolment and QR login
 * would write them. It then selects the Requests item in the bottom navigation and follows to the
 * transaction screen. There it compares each card's subtitle and status, and the title of the
 * newest card.
 */
package com.pelvatix.verizonidauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelvatix.verizonidauth.ui.LandingActivity;
import com.pelvatix.verizonidauth.ui.TransactionActivity;
import com.pelvatix.verizonidauth.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The Requests tab lists the transaction log, newest first.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    /**
     * Started in setUp and stopped in tearDown for each test.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        RegisteredUser.register(server, "12345678");
        AppDriver.device(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void requestsTabListsEntriesNewestFirst() throws Exception {
        // What registration, PIN enrolment and a QR login leave in the log, in that order.
        Context context = RuntimeEnvironment.getApplication();
        Utils.createAndSaveTransactionWithType(context, "userRegistration", true, "Transactions");
        // The short sleeps give each entry a distinct creation moment, so the newest-first order
        // is unambiguous.
        Thread.sleep(5);
        Utils.createAndSaveTransactionWithType(context, "enrollPIN", true, "Transactions");
        Thread.sleep(5);
        // The last argument becomes the card title; only this entry uses Notification, which the
        // check on the first card relies on.
        Utils.createAndSaveTransactionWithType(context, "loginWithPIN", true, "Notification");

        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        ((BottomNavigationView) landing.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.btn_request);
        // Selecting the tab starts the transaction screen, which follow picks up.
        Activity shown = AppDriver.follow(landing, 500);
        assertTrue(shown instanceof TransactionActivity);

        RecyclerView list = shown.findViewById(R.id.rv_transaction);
        // All three entries are bound as children of the list.
        assertEquals(3, list.getChildCount());
        // Newest first, which is the reverse of the order written above.
        String[] expected = {"Login with PIN", "PIN enrolled", "User registered"};
        for (int i = 0; i < expected.length; i++) {
            TextView subTitle = list.getChildAt(i).findViewById(R.id.cardSubTitle);
            assertEquals(expected[i], subTitle.getText().toString());
            assertEquals("Accepted", ((TextView) list.getChildAt(i).findViewById(R.id.cardStatus)).getText().toString());
        }
        assertEquals("Notification", ((TextView) list.getChildAt(0).findViewById(R.id.cardTitle)).getText().toString());
    }
}
