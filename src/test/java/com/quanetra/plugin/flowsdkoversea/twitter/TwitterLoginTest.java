/*
 * Tests the Twitter OAuth 1.0a login flow under Robolectric. A NetUtils shadow records each token
 * call and answers it from a per-URL map. The web screen is reached by tapping the Twitter icon on
 * the login screen. assertSigned recomputes each Authorization header's HMAC-SHA1 to check it. The
 * first test runs request token, authorize page, verifier callback, access token and backend login
 * in that order. The second covers a denied callback, and the third calls the header builder and
 * answer parsers directly. The recorder's static lists are cleared before each test, so
 * calls.get(0) and get(1) are this test's first and second posts.
 */
package com.quanetra.plugin.flowsdkoversea.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.calravik.fsgp.SdkTestBase;
import com.quanetra.plugin.flowsdkoversea.R;
import com.quanetra.plugin.flowsdkoversea.official.FlowLoginActivity;
import com.quanetra.plugin.flowsdkoversea.tools.NetUtils;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * api.twitter.com is out of reach: NetUtils' header-taking post, which only the two Twitter token
 * calls use, is replaced by a recorder that answers as the token endpoints do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TwitterLoginTest.TwitterApi.class, instrumentedPackages = "com.quanetra.plugin.flowsdkoversea.tools")
public class TwitterLoginTest extends SdkTestBase {
    /**
     * Only these two URLs get answers; a post to any other URL fails the assertion in the shadow
     * before anything is recorded.
     */
    static final String REQUEST_TOKEN = "https://api.twitter.com/oauth/request_token";
    static final String ACCESS_TOKEN = "https://api.twitter.com/oauth/access_token";

    @Implements(NetUtils.class)
    public static class TwitterApi {
        static final List<String[]> calls = new ArrayList<>();   // url, body, Authorization
        /**
         * Maps a URL to the raw form-encoded body passed to onSuccess, shaped like Twitter's token
         * answers.
         */
        static final Map<String, String> answers = new HashMap<>();

        /**
         * Answers synchronously inside the caller's stack and calls only onSuccess, so the flow
         * continues before the post call returns and no retry path runs.
         */
        @Implementation
        protected static void doPostWithRetry(String url, String body, Map<String, String> head, NetUtils.NetCallback callback) {
            assertTrue(url, answers.containsKey(url));
            // Only the Authorization header is kept from the header map; any other headers are
            // dropped.
            calls.add(new String[]{url, body, head.get("Authorization")});
            callback.onSuccess(answers.get(url));
        }
    }

    @Before
    public void clearTwitterApi() {
        TwitterApi.calls.clear();
        TwitterApi.answers.clear();
    }

    /**
     * Percent-encodes as OAuth 1.0a needs. URLEncoder writes space as '+', leaves '*' bare and
     * encodes '~', so the three replaces correct those. A literal '+' is already %2B by then, so
     * only spaces are touched. Example: "a b*~" becomes "a+b*%7E" and then "a%20b%2A~".
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /**
     * Checks an OAuth 1.0a header by its own HMAC-SHA1 over the header's nonce and timestamp, the
     * URL's query and the post parameters; returns the header's parameters.
     */
    private static Map<String, String> assertSigned(String header, String url, Map<String, String> post,
                                                    String consumerSecret, String tokenSecret) throws Exception {
        // The prefix check also guarantees that substring(6) strips exactly "OAuth " and leaves
        // the comma-separated key="value" pairs.
        assertTrue(header, header.startsWith("OAuth oauth_"));
        Map<String, String> oauth = new TreeMap<>();
        for (String part : header.substring(6).split(",")) {
            // A limit of 2 splits only at the first '='. Each value must be quoted, and it is
            // percent-decoded into a TreeMap so the keys come out sorted.
            String[] kv = part.trim().split("=", 2);
            assertTrue(part, kv[1].startsWith("\"") && kv[1].endsWith("\""));
            oauth.put(kv[0], URLDecoder.decode(kv[1].substring(1, kv[1].length() - 1), StandardCharsets.UTF_8));
        }
        assertEquals("HMAC-SHA1", oauth.get("oauth_signature_method"));
        assertEquals("1.0", oauth.get("oauth_version"));
        // Timestamps are in seconds and must lie within 60 of the test clock.
        assertTrue(Math.abs(Long.parseLong(oauth.get("oauth_timestamp")) - System.currentTimeMillis() / 1000) < 60);

        // The signature is computed over every oauth parameter except oauth_signature itself.
        Map<String, String> signed = new TreeMap<>(oauth);
        signed.remove("oauth_signature");
        URI uri = URI.create(url);
        // Query pairs are added as they appear in the URL, without decoding, e.g.
        // include_entities=true.
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                signed.put(pair.split("=")[0], pair.split("=")[1]);
            }
        }
        signed.putAll(post);
        // The TreeMap gives the key-sorted order the base string needs; each key and value is
        // encoded and the pairs are joined with '&'.
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) {
            params.append(params.length() == 0 ? "" : "&").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        // The base string is the method, the encoded URL without its query, and the
        // already-encoded parameter string encoded a second time, e.g.
        // "POST&https%3A%2F%2Fapi.twitter.com%2Foauth%2Frequest_token&...".
        String base = "POST&" + enc(url.split("\\?")[0]) + "&" + enc(params.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        // The signing key is the encoded consumer secret, '&', then the encoded token secret. An
        // empty token secret still leaves the trailing '&'. "c/s=1" and "t&s" give
        // "c%2Fs%3D1&t%26s".
        mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))),
                oauth.get("oauth_signature"));
        return oauth;
    }

    /**
     * Starts SDK login, taps the Twitter icon on the started login activity, and idles the main
     * looper so posted work runs. It returns the web activity that was started. Because the shadow
     * answers at once, the request token call has already been recorded by the time this returns.
     */
    private TwitterLoginWebActivity webScreen() throws Exception {
        launchAndInit();
        bonjour.sdkLogin(null);
        startedActivity(activity, FlowLoginActivity.class).findViewById(R.id.twitter_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return startedActivity(activity, TwitterLoginWebActivity.class);
    }

    @Test
    public void twitterSignsBothTokenCallsAndLogsInWithTheVerifier() throws Exception {
        TwitterApi.answers.put(REQUEST_TOKEN, "oauth_token=req-tok&oauth_token_secret=req-sec&oauth_callback_confirmed=true");
        TwitterApi.answers.put(ACCESS_TOKEN, "oauth_token=778899-acc&oauth_token_secret=acc-sec&user_id=778899&screen_name=tester");
        TwitterLoginWebActivity web = webScreen();
        // The key and secret come from the same string resources the code signs with, so the
        // recomputed signature must match.
        String key = web.getString(R.string.consumer_key);
        String secret = web.getString(R.string.consumer_secret);

        String[] request = TwitterApi.calls.get(0);
        assertEquals(REQUEST_TOKEN, request[0]);
        // The request token call has no token yet, so it is signed with an empty token secret and
        // no post parameters.
        Map<String, String> oauth = assertSigned(request[2], REQUEST_TOKEN, new HashMap<>(), secret, "");
        assertEquals(key, oauth.get("oauth_consumer_key"));
        // The callback URL that the web client later intercepts.
        assertEquals("twittersdk://callback", oauth.get("oauth_callback"));
        assertFalse(oauth.containsKey("oauth_token"));

        WebView view = web.findViewById(R.id.webview);
        // The authorize page must be loaded with the request token from the first answer.
        assertEquals("https://api.twitter.com/oauth/authenticate?oauth_token=req-tok", shadowOf(view).getLastLoadedUrl());
        // Simulates the browser being redirected to the callback with a verifier; the screen is
        // expected to close at once.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "twittersdk://callback?oauth_token=req-tok&oauth_verifier=ver-55");
        assertTrue(web.isFinishing());

        String[] access = TwitterApi.calls.get(1);
        assertEquals(ACCESS_TOKEN, access[0]);
        // The access token post body carries only the verifier.
        assertEquals("oauth_verifier=ver-55", access[1]);
        // The access call is signed with the request token's secret "req-sec" and carries the
        // request token.
        assertEquals("req-tok", assertSigned(access[2], ACCESS_TOKEN, new HashMap<>(), secret, "req-sec").get("oauth_token"));

        JSONObject user = new JSONObject(awaitMessage("NotifyLogin"));
        // The uid reported to Unity must be the fake server's uid for the twitter account whose
        // user_id came back in the access answer.
        assertEquals(String.valueOf(server.uidOf("twitter", "778899")), user.getString("user_id"));
        JSONObject login = server.last("/api/v1/login").json();
        assertEquals(133, login.getInt("account_channel_id"));
        JSONObject twitter = login.getJSONObject("authentication").getJSONObject("twitter");
        // The access token and secret from the access answer are forwarded in the backend login
        // body.
        assertEquals("778899-acc", twitter.getString("access_token"));
        assertEquals("acc-sec", twitter.getString("access_secret"));
    }

    @Test
    public void deniedAuthorizationTellsUnityTheLoginFailed() throws Exception {
        TwitterApi.answers.put(REQUEST_TOKEN, "oauth_token=req-tok&oauth_token_secret=req-sec&oauth_callback_confirmed=true");
        TwitterLoginWebActivity web = webScreen();
        WebView view = web.findViewById(R.id.webview);
        // Twitter returns "denied" instead of a verifier when the user refuses.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "twittersdk://callback?denied=req-tok");
        assertTrue(web.isFinishing());
        assertEquals("user canceled", awaitMessage("NotifyLoginFail"));
        // Only the request token call happened, and no backend login was attempted.
        assertEquals(1, TwitterApi.calls.size());
        assertTrue(server.received("/api/v1/login").isEmpty());
    }

    @Test
    public void oauthHeaderSignsQueryPostParamsAndTokenAndParsersReadTheAnswers() throws Exception {
        TwitterLogin twitter = TwitterLogin.getInstance();
        String url = "https://api.twitter.com/1.1/statuses/update.json?include_entities=true";
        Map<String, String> post = new HashMap<>();
        // The status holds a space, '+', '~' and '*', so every replacement in enc is exercised by
        // the base string.
        post.put("status", "Hello Ladies + Gentlemen, a signed OAuth request! ~*");
        // The secrets hold '/', '=' and '&', so the signing key only matches if both halves are
        // encoded before joining.
        twitter.OAuth1aParameters(new TwitterAuthConfig("ck-1", "c/s=1"), new TwitterAuthToken("370773112-tok", "t&s"),
                null, "post", url, post);
        String header = twitter.getAuthorizationHeader();
        Map<String, String> oauth = assertSigned(header, url, post, "c/s=1", "t&s");
        assertEquals("ck-1", oauth.get("oauth_consumer_key"));
        assertEquals("370773112-tok", oauth.get("oauth_token"));
        assertFalse(oauth.containsKey("oauth_callback"));
        assertFalse(header.endsWith(","));
        // Each header call draws a fresh nonce, and both headers still verify against the same
        // parameters.
        Map<String, String> again = assertSigned(twitter.getAuthorizationHeader(), url, post, "c/s=1", "t&s");
        assertNotEquals(oauth.get("oauth_nonce"), again.get("oauth_nonce"));

        // The parsers pick fields by name out of form-encoded answers and the callback URL's
        // query.
        String requestAnswer = "oauth_token=Z6eEdO8MOmk&oauth_token_secret=Kd75W4OQfb2o&oauth_callback_confirmed=true";
        assertEquals("Z6eEdO8MOmk", twitter.getOauthTokenFromRequestTokenResult(requestAnswer));
        assertEquals("Kd75W4OQfb2o", twitter.getOauthTokenSecretFromRequestResult(requestAnswer));
        String accessAnswer = "oauth_token=6253282-eWudHldSbIa&oauth_token_secret=2EEfA6BG3ly3&user_id=6253282&screen_name=api";
        assertEquals("6253282-eWudHldSbIa", twitter.getToken(accessAnswer));
        assertEquals("2EEfA6BG3ly3", twitter.getTokenSecret(accessAnswer));
        assertEquals("6253282", twitter.getUserId(accessAnswer));
        assertEquals("ver-1", twitter.getOauthVerifier("twittersdk://callback?oauth_token=Z6eEdO8MOmk&oauth_verifier=ver-1"));
    }
}
