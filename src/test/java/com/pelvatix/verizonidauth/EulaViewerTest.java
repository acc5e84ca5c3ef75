package com.pelvatix.verizonidauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.pelvatix.verizonidauth.ui.EndUserAgreementActivity;
import com.pelvatix.verizonidauth.ui.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInServer;

/**
 * The Settings "End User Agreement" card shows the EULA text that the server serves.
 */
@RunWith(RobolectricTestRunner.class)
public class EulaViewerTest {

    /**
     * A new server per test, so the route overrides below do not reach other tests.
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
    public void showsTheServedAgreement() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Activity eula = SettingsTest.tap(settings, R.id.cardAbout, EndUserAgreementActivity.class);
        WebView web = eula.findViewById(R.id.web);
        ShadowWebView.LoadData page = null;
        // Polls in up to 100 rounds of AppDriver.run(50), stopping as soon as the WebView has been
        // given data.
        for (int i = 0; i < 100 && page == null; i++) {
            AppDriver.run(50);
            page = shadowOf(web).getLastLoadData();
        }

        assertNotNull(page);
        // Opening the screen fetches the agreement exactly once.
        assertEquals(1, server.received("id-service.example", "/api/v1/rest/default/eula").size());
        // The served text is wrapped in html and body tags, with a paragraph break rendered as two
        // <br/> tags.
        assertTrue(page.data.startsWith("<html><body>END USER LICENCE AGREEMENT<br/><br/>This agreement is served"));
        assertTrue(page.data.contains("without any warranty.<br/><br/>By tapping Agree you accept these terms."));
        // The page is loaded with JavaScript left off.
        assertFalse(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void replyWithoutCodeShowsTheAgreement() {
        // The reply has a data field but no code field; the screen still shows the data.
        server.route("id-service.example", "/api/v1/rest/default/eula",
                exchange -> StandInServer.sendJson(exchange, 200, "{\"data\":\"Terms\"}"));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        WebView web = SettingsTest.tap(settings, R.id.cardAbout, EndUserAgreementActivity.class).findViewById(R.id.web);
        AppDriver.runUntil(() -> shadowOf(web).getLastLoadData() != null, 5000);

        // For example, "Terms" becomes the html and body tags around "Terms<br/>": each line gets
        // a trailing <br/>.
        assertEquals("<html><body>Terms<br/></body></html>", shadowOf(web).getLastLoadData().data);
    }

    @Test
    public void aFailedReplyAsksToTryAgain() {
        server.route("id-service.example", "/api/v1/rest/default/eula",
                exchange -> StandInServer.sendJson(exchange, 500, "{\"message\":\"unavailable\"}"));
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Activity eula = SettingsTest.tap(settings, R.id.cardAbout, EndUserAgreementActivity.class);
        String tryAgain = eula.getString(R.string.try_again);
        // Polls until the try-again text is the latest toast, for at most 100 rounds.
        for (int i = 0; i < 100 && !tryAgain.equals(ShadowToast.getTextOfLatestToast()); i++) {
            AppDriver.run(50);
        }

        assertEquals(tryAgain, ShadowToast.getTextOfLatestToast());
        // On failure nothing is loaded into the WebView.
        assertNull(shadowOf((WebView) eula.findViewById(R.id.web)).getLastLoadData());
    }
}
