/*
 * Tests FBHandler's login, invite, link sharing and event logging by watching which SDK screen it
 * opens on the activity and answering that screen with a result code and data. Outcomes reach the
 * game as native calls recorded by NativeCalls, so each test asserts their names, arguments and
 * counts. reset() clears the cached token and event logs and sets the profile the graph request
 * returns before every test. The usual order is: call, idle, read the opened screen, reply, then
 * check the calls.
 */
package com.es.facebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.ralmedor.bingo.AppTest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.cpp.NativeCalls;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class FBHandlerTest extends AppTest {
    /**
     * getInstance hands back one shared handler; reset() clears the SDK state it reads, so each
     * test starts logged out.
     */
    private final FBHandler fb = FBHandler.getInstance();

    @Before
    public void reset() throws Exception {
        AccessToken.setCurrentAccessToken(null);
        // The profile includes birthday, but only id, name and email are expected to reach the
        // game, as assertProfileSent checks.
        GraphRequest.setProfile(new JSONObject("{\"id\":\"7\",\"name\":\"Ann\",\"email\":\"a@b.c\",\"birthday\":\"1/1\"}"));
        AppEventsLogger.events.clear();
        AppEventsLogger.purchases.clear();
    }

    /** The screen the app opened last, checked to be the SDK's one for the given request. */
    private Intent screen(String request) {
        // The REQUEST extra names which SDK flow the screen runs, so opening the wrong flow fails
        // here.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(request, intent.getStringExtra(FacebookActivity.REQUEST));
        return intent;
    }

    private void reply(Intent screen, int code, Intent data) {
        // Delivers the result as if the screen had finished, then idles so callbacks posted to the
        // main thread reach the native side before the test checks.
        shadowOf(activity).receiveResult(screen, code, data);
        idle();
    }

    private static Intent error(String message) {
        return new Intent().putExtra(FacebookActivity.ERROR, message);
    }

    /** Token, then each requested profile field (not the others), then success, in order. */
    private static void assertProfileSent(String token) {
        List<String> sent = new ArrayList<>();
        for (String[] call : NativeCalls.all()) {
            // Keeps only profile and login calls, each joined into one string, so their order and
            // exact arguments are compared in one assertion.
            if (call[0].matches("nativeInsertInfo|nativeLogin.*")) sent.add(String.join(" ", call));
        }
        assertEquals(Arrays.asList("nativeInsertInfo token " + token, "nativeInsertInfo id 7",
                "nativeInsertInfo name Ann", "nativeInsertInfo email a@b.c", "nativeLoginSuccess"), sent);
    }

    @Test
    public void loginWithCachedTokenSendsProfileAtOnce() {
        // With a token already cached no login screen opens; the profile is fetched and sent only
        // after idle.
        AccessToken.setCurrentAccessToken(new AccessToken("cached"));
        fb.login();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        idle();
        assertProfileSent("cached");
    }

    @Test
    public void loginScreenOkSendsProfileAndLogoutEndsIt() {
        fb.login();
        Intent login = screen("login");
        // Login asks for user_friends and then email, and the handler is not logged in until the
        // screen replies.
        assertEquals(Arrays.asList("user_friends", "email"), login.getStringArrayListExtra(FacebookActivity.PERMISSIONS));
        assertFalse(fb.isLogin());
        // A successful reply carries the new token, which is sent before the profile fields.
        reply(login, Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.ACCESS_TOKEN, "fresh"));
        assertProfileSent("fresh");
        assertTrue(fb.isLogin());
        fb.logout();
        assertFalse(fb.isLogin());
    }

    @Test
    public void loginCancelOrErrorFails() {
        fb.login();
        // Cancelling reports the fixed text User Cancelled.
        reply(screen("login"), Activity.RESULT_CANCELED, null);
        assertArrayEquals(new String[] {"User Cancelled"}, NativeCalls.last("nativeLoginFailed"));
        fb.login();
        // RESULT_OK with an error extra still fails and reports the error's own message, so the
        // result code alone does not decide success.
        reply(screen("login"), Activity.RESULT_OK, error("Network down"));
        assertArrayEquals(new String[] {"Network down"}, NativeCalls.last("nativeLoginFailed"));
        assertFalse(fb.isLogin());
        assertEquals(0, NativeCalls.count("nativeLoginSuccess"));
    }

    @Test
    public void profileRequestErrorFailsLogin() {
        // With no profile to return, login fails with that message, and neither the token nor any
        // field is sent first, so the game never gets partial data.
        GraphRequest.setProfile(null);
        AccessToken.setCurrentAccessToken(new AccessToken("cached"));
        fb.login();
        idle();
        assertArrayEquals(new String[] {"No profile for this user"}, NativeCalls.last("nativeLoginFailed"));
        assertEquals(0, NativeCalls.count("nativeInsertInfo") + NativeCalls.count("nativeLoginSuccess"));
    }

    @Test
    public void inviteFriendsOrNonUsersSendsInvited() {
        // Non-empty recipients are split on commas into the RECIPIENTS list; the screen opens
        // after a main-thread step, hence idle before reading it.
        fb.sendFriendMessage("Bingo", "Play!", "a,b");
        idle();
        Intent invite = screen("game_request");
        assertEquals("Play!", invite.getStringExtra(FacebookActivity.MESSAGE));
        ArrayList<String> ab = new ArrayList<>(Arrays.asList("a", "b"));
        assertEquals(ab, invite.getStringArrayListExtra(FacebookActivity.RECIPIENTS));
        reply(invite, Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.RECIPIENTS, ab));
        // Success reports the ids the screen returned, joined back with commas.
        assertArrayEquals(new String[] {"a,b"}, NativeCalls.last("nativeSendInviteSuccess"));

        // Blank recipients switch to the APP_NON_USERS filter with no recipient list; success
        // still reports the ids the screen returned.
        fb.sendFriendMessage("Bingo", "Join!", "");
        idle();
        invite = screen("game_request");
        assertEquals("APP_NON_USERS", invite.getStringExtra(FacebookActivity.FILTERS));
        assertNull(invite.getStringArrayListExtra(FacebookActivity.RECIPIENTS));
        reply(invite, Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.RECIPIENTS, ab));
        assertEquals(2, NativeCalls.count("nativeSendInviteSuccess"));
        assertArrayEquals(new String[] {"a,b"}, NativeCalls.last("nativeSendInviteSuccess"));
    }

    @Test
    public void inviteCancelOrErrorFails() {
        fb.sendFriendMessage("Bingo", "Play!", "a");
        idle();
        // Both a cancel and an OK reply carrying an error report nativeSendMessageFailed, the same
        // call sharing uses, and never an invite success.
        reply(screen("game_request"), Activity.RESULT_CANCELED, null);
        assertEquals(1, NativeCalls.count("nativeSendMessageFailed"));
        fb.sendFriendMessage("Bingo", "Play!", "a");
        idle();
        reply(screen("game_request"), Activity.RESULT_OK, error("Blocked"));
        assertEquals(2, NativeCalls.count("nativeSendMessageFailed"));
        assertEquals(0, NativeCalls.count("nativeSendInviteSuccess"));
    }

    @Test
    public void shareLinkSucceedsOrFails() {
        String url = "https://bingo.example/play";
        fb.shareToFriends("Big", "Title", "Desc", url, "img.png", "open");
        idle();
        Intent share = screen("share");
        // The shared link travels as the intent's data.
        assertEquals(url, share.getDataString());
        reply(share, Activity.RESULT_OK, new Intent());
        assertEquals(1, NativeCalls.count("nativeSendMessageSuccess"));
        // The first pass replies with RESULT_CANCELED and no data, the second with RESULT_OK and
        // an error; each must add one failure and no success.
        for (Intent result : new Intent[] {null, error("Expired")}) {
            fb.shareToFriends("Big", "Title", "Desc", url, "img.png", "open");
            idle();
            reply(screen("share"), result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        }
        assertEquals(2, NativeCalls.count("nativeSendMessageFailed"));
        assertEquals(1, NativeCalls.count("nativeSendMessageSuccess"));
    }

    @Test
    public void logEventSendsStringValues() {
        // Each JSON value goes into the event's Bundle as a string, so the number 5 reads back as
        // the text 5.
        fb.logEvent("level_up", "{\"level\":5,\"mode\":\"fast\"}");
        assertEquals("level_up", AppEventsLogger.events.get(0).first);
        Bundle params = AppEventsLogger.events.get(0).second;
        assertEquals("5", params.getString("level"));
        assertEquals("fast", params.getString("mode"));
    }

    @Test
    public void purchaseGoesToAdjustAndFacebook() {
        // bingo_purchase is not logged as a plain event: it tracks an Adjust revenue event under
        // token purchtok with the price as a double and the currency, and a Facebook purchase with
        // a BigDecimal amount.
        fb.logEvent("bingo_purchase", "{\"price\":\"4.99\",\"currency\":\"EUR\"}");
        AdjustEvent revenue = Adjust.tracked.get(Adjust.tracked.size() - 1);
        assertEquals("purchtok", revenue.eventToken);
        assertEquals(4.99, revenue.revenue, 0);
        assertEquals("EUR", revenue.currency);
        assertEquals(new BigDecimal("4.99"), AppEventsLogger.purchases.get(0).first);
        assertEquals(Currency.getInstance("EUR"), AppEventsLogger.purchases.get(0).second);
        // ZZZ is no currency code, so the Facebook purchase falls back to the default locale's
        // currency.
        fb.logEvent("bingo_purchase", "{\"price\":\"1.50\",\"currency\":\"ZZZ\"}");
        assertEquals(Currency.getInstance(Locale.getDefault()), AppEventsLogger.purchases.get(1).second);
        assertTrue(AppEventsLogger.events.isEmpty());
    }

    @Test
    public void malformedJsonLogsNothing() {
        // Adjust.tracked is not cleared between tests, so its size is taken first and must not
        // grow.
        int tracked = Adjust.tracked.size();
        // JSON that fails to parse logs nothing to either service, for purchase and plain events
        // alike.
        fb.logEvent("bingo_purchase", "{price:");
        fb.logEvent("level_up", "not json");
        assertTrue(AppEventsLogger.events.isEmpty());
        assertTrue(AppEventsLogger.purchases.isEmpty());
        assertEquals(tracked, Adjust.tracked.size());
    }
}
