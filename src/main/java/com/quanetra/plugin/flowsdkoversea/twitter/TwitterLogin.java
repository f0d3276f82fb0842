/*
 * Builds OAuth 1.0a Authorization headers signed with HMAC-SHA1, and pulls token, secret, verifier
 * and user id values out of form-encoded responses and callback URLs. One lazily created shared
 * instance holds the request state, so OAuth1aParameters must be called before
 * getAuthorizationHeader, and every caller of getInstance sees the last values set.
 * getAuthorizationHeader makes a nonce and a timestamp, builds the signature base string from the
 * URL, the body parameters and the oauth_* values, signs it with the consumer and token secrets,
 * and writes the same values plus the signature into the header. Signing reads the
 * TwitterAuthConfig; the key and secret stored by setAuthConfig are only returned by their
 * getters.
 */
package com.quanetra.plugin.flowsdkoversea.twitter;

import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.internal.network.UrlUtils;
import com.quanetra.plugin.flowsdkoversea.tools.ClientTools;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import okio.ByteString;

public class TwitterLogin {

    // constants
    private static final String VERSION = "1.0";
    private static final String SIGNATURE_METHOD = "HMAC-SHA1";
    /**
     * One generator is shared by all nonces and supplies the random half of each one.
     */
    private static final SecureRandom RAND = new SecureRandom();

    /**
     * Created lazily by getInstance without locking; the fields below are per-request state shared
     * through this one instance.
     */
    private static TwitterLogin instance;
    private TwitterAuthConfig authConfig = null;
    private TwitterAuthToken authToken = null;
    private String callback = null;
    private String method = null;
    private String url = null;
    /**
     * Form body parameters; they take part in the signature but are never written into the header.
     */
    private Map<String, String> postParams = null;
    private String consumerKey = null;
    private String consumerSecret = null;

    public static TwitterLogin getInstance() {
        if (instance == null) {
            instance = new TwitterLogin();
        }
        return instance;
    }

    public void setAuthConfig(String _consumerKey, String _consumerSecret) {
        consumerKey = _consumerKey;
        consumerSecret = _consumerSecret;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    /**
     * Stores the state for the next header. A null authToken or callback leaves oauth_token or
     * oauth_callback out of both the signature base and the header.
     */
    public void OAuth1aParameters(
            TwitterAuthConfig authConfig,
            TwitterAuthToken authToken,
            String callback,
            String method,
            String url,
            Map<String, String> postParams) {
        this.authConfig = authConfig;
        this.authToken = authToken;
        this.callback = callback;
        this.method = method;
        this.url = url;
        this.postParams = postParams;
    }

    /**
     * The nonce and timestamp are made once and passed to both the base string and the header,
     * because the server recomputes the signature from the header values and any difference would
     * fail its check.
     */
    public String getAuthorizationHeader() {
        final String nonce = getNonce();
        final String timestamp = getTimestamp();
        final String signature = calculateSignature(constructSignatureBase(nonce, timestamp));
        return constructAuthorizationHeader(nonce, timestamp, signature);
    }


    /**
     * Splits on '&' and takes the text after the '=' of the last pair containing "oauth_token=";
     * "oauth_token_secret=" does not match because '_' follows the name. For
     * "oauth_token=abc&oauth_token_secret=def" the result is "abc", and it is null when no pair
     * matches.
     */
    public String getOauthTokenFromRequestTokenResult(String resultString) {
        String token = null;
        String[] result = resultString.split("&");
        for (String s : result) {
            if (s.contains("oauth_token=")) {
                String[] tmp = s.split("=");
                token = tmp[1];
            }
        }
        ClientTools.FLog("OauthToken", token);
        return token;
    }

    /**
     * Same scan for "oauth_token_secret="; only "<hidden>" is logged, never the value.
     */
    public String getOauthTokenSecretFromRequestResult(String resultString) {
        String token = null;
        String[] result = resultString.split("&");
        for (String s : result) {
            if (s.contains("oauth_token_secret=")) {
                String[] tmp = s.split("=");
                token = tmp[1];
            }
        }
        ClientTools.FLog("OauthTokenSecret", token != null ? "<hidden>" : null);
        return token;
    }

    /**
     * Returns the text after the first "oauth_verifier=", up to any later occurrence; the web
     * activity calls it only for URLs containing "oauth_verifier".
     */
    public String getOauthVerifier(String url) {
        String oauthVerifier = null;
        oauthVerifier = url.split("oauth_verifier=")[1];
        ClientTools.FLog("OauthVerifier", oauthVerifier);
        return oauthVerifier;
    }

    /**
     * Same parsing as getOauthTokenFromRequestTokenResult, logged under a different tag.
     */
    public String getToken(String resultString) {
        String token = null;
        String[] result = resultString.split("&");
        for (String s : result) {
            if (s.contains("oauth_token=")) {
                String[] tmp = s.split("=");
                token = tmp[1];
            }
        }
        ClientTools.FLog("Token", token);
        return token;
    }

    public String getTokenSecret(String resultString) {
        String tokenSecret = null;
        String[] result = resultString.split("&");
        for (String s : result) {
            if (s.contains("oauth_token_secret=")) {
                String[] tmp = s.split("=");
                tokenSecret = tmp[1];
            }
        }
        ClientTools.FLog("TokenSecret", tokenSecret != null ? "<hidden>" : null);
        return tokenSecret;
    }

    /**
     * For "oauth_token=a&user_id=42" this returns "42"; it returns null when no user_id pair is
     * present.
     */
    public String getUserId(String resultString) {
        String userId = null;
        String[] result = resultString.split("&");
        for (String s : result) {
            if (s.contains("user_id=")) {
                String[] tmp = s.split("=");
                userId = tmp[1];
            }
        }
        ClientTools.FLog("UserId", userId);
        return userId;
    }

    private String getNonce() {
        // The nanosecond clock is followed by a random long, so two calls in the same nanosecond
        // still give different nonces.
        return String.valueOf(System.nanoTime()) + String.valueOf(Math.abs(RAND.nextLong()));
    }

    private String getTimestamp() {
        // Whole seconds since the epoch, as OAuth expects: 12345678 ms gives "12345".
        return Long.toString(System.currentTimeMillis() / 1000);
    }


    /**
     * Returns METHOD&encoded-URL&encoded-params. The URL keeps only the scheme, host and path, so
     * the port, query and fragment are dropped, and the query values are carried in the parameters
     * instead. A method of "post" becomes "POST".
     */
    private String constructSignatureBase(String nonce, String timestamp) {
        final URI uri = URI.create(url);
        // TreeMap keeps the keys sorted, which gives the lexicographic parameter order the
        // signature base requires.
        final TreeMap<String, String> params = UrlUtils.getQueryParams(uri, true);

        if (postParams != null) {
            // Body values replace query values that have the same key, and the oauth_* entries
            // below replace both.
            params.putAll(postParams);
        }

        if (callback != null) {
            params.put("oauth_callback", callback);
        }
        params.put("oauth_consumer_key", authConfig.getConsumerKey());
        params.put("oauth_nonce", nonce);
        params.put("oauth_signature_method", SIGNATURE_METHOD);
        params.put("oauth_timestamp", timestamp);
        if (authToken != null && authToken.token != null) {
            params.put("oauth_token", authToken.token);
        }
        params.put("oauth_version", VERSION);

        // normalized url
        final String normalized = uri.getScheme() + "://" + uri.getHost() + uri.getPath();

        // encode method, url, params
        return method.toUpperCase(Locale.ENGLISH) + "&" + UrlUtils.percentEncode(normalized) + "&" + getEncodedQueryParams(params);
    }

    /**
     * Each key and value is encoded twice: once as a parameter, and again because the joined
     * parameter string is itself encoded as the third part of the base string. That is why "=" and
     * "&" appear as %3D and %26. For example, "a b" becomes "a%20b" and then "a%2520b".
     */
    private String getEncodedQueryParams(TreeMap<String, String> paramsMap) {

        final StringBuilder encodedParams = new StringBuilder();
        int i = 0;
        final int size = paramsMap.size();
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            encodedParams.append(UrlUtils.percentEncode(UrlUtils.percentEncode(entry.getKey())));
            encodedParams.append("%3D"); // percent encoded "="
            encodedParams.append(UrlUtils.percentEncode(UrlUtils.percentEncode(entry.getValue())));
            // The separator goes only between entries, so none follows the last one.
            if (++i < size) {
                encodedParams.append("%26"); // percent encoded "&"
            }
        }
        return encodedParams.toString();
    }


    /**
     * Computes HMAC-SHA1 over the UTF-8 bytes of the base string and Base64-encodes the result.
     * Any of the caught errors is logged and yields an empty signature, which still goes into the
     * header.
     */
    private String calculateSignature(String signatureBase) {

        try {
            String signingKey = getSigningKey();

            final byte[] byteText = signatureBase.getBytes("UTF8");
            final byte[] byteKey = signingKey.getBytes("UTF8");
            final SecretKey secretKey = new SecretKeySpec(byteKey, "HmacSHA1");

            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKey);

            byte[] hash = mac.doFinal(byteText);
            ByteString bs = ByteString.of(hash, 0, hash.length);
            return bs.base64();
        } catch (InvalidKeyException e) {
            Twitter.getLogger().e(
                    "Twitter",
                    "Failed to calculate signature", e);
            return "";
        } catch (NoSuchAlgorithmException e) {
            Twitter.getLogger().e(
                    "Twitter",
                    "Failed to calculate signature", e);
            return "";
        } catch (UnsupportedEncodingException e) {
            Twitter.getLogger().e(
                    "Twitter",
                    "Failed to calculate signature", e);
            return "";
        }
    }

    /**
     * The key is the consumer secret, then '&', then the token secret, each URL-encoded; the
     * token-secret half comes from authToken only when one is set.
     */
    private String getSigningKey() {
        String tokenSecret = null;

        if (authToken != null) {
            tokenSecret = authToken.secret;
        }

        return UrlUtils.urlEncode(authConfig.getConsumerSecret()) + "&" + UrlUtils.urlEncode(tokenSecret);
    }

    /**
     * Parameters follow a fixed order, and appendParameter skips null values. Each appended pair
     * ends with a comma, so the last character is cut off, giving OAuth oauth_consumer_key="k",
     * oauth_nonce="n", ..., oauth_version="1.0".
     */
    private String constructAuthorizationHeader(String nonce, String timestamp, String signature) {
        final StringBuilder authorization = new StringBuilder("OAuth");
        appendParameter(authorization, "oauth_callback", callback);
        appendParameter(authorization, "oauth_consumer_key", authConfig.getConsumerKey());
        appendParameter(authorization, "oauth_nonce", nonce);
        appendParameter(authorization, "oauth_signature", signature);
        appendParameter(authorization, "oauth_signature_method", SIGNATURE_METHOD);
        appendParameter(authorization, "oauth_timestamp", timestamp);
        appendParameter(authorization, "oauth_token", authToken != null ?
                authToken.token :
                null);
        appendParameter(authorization, "oauth_version", VERSION);

        return authorization.substring(0, authorization.length() - 1);
    }

    /**
     * Writes a space, the encoded key and the quoted encoded value, followed by a comma; a null
     * value writes nothing at all.
     */
    private void appendParameter(StringBuilder authorization, String key, String value) {
        if (value != null) {
            authorization.append(' ');
            authorization.append(UrlUtils.percentEncode(key));
            authorization.append("=\"");
            authorization.append(UrlUtils.percentEncode(value));
            authorization.append("\",");
        }
    }
}
