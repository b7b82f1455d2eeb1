/*
 * Gets and caches an OAuth access token for the TDX transport data API using the
 * client-credentials grant, and builds the bearer header for requests. getToken answers from the
 * cache on the main thread while the token is fresh; otherwise it posts clientId and clientSecret
 * to the token endpoint and stores the new token and its expiry. These static fields are shared by
 * every caller, and the credentials must be set before the first request.
 */
package com.evsafen.ui.util;

import com.evsafen.ui.handler.JieResponse;

import java.util.HashMap;

/**
 * TDX（運輸資料流通服務）OAuth 存取權杖：取得後暫存到過期為止。
 */
public class JieTDXTools {

    private static final String TOKEN_URL = "https://tdx.transportdata.tw/auth/realms/TDXConnect/protocol/openid-connect/token";

    /** App 在 TDX 申請的用戶端帳密。 */
    public static String clientId = "";
    public static String clientSecret = "";

    /** 本次執行中是否已因 401 強制換過新權杖；之後仍收到 401 的呼叫者便放棄重試。 */
    public static boolean alreadyUpdatedToken = false;

    private static String token = null;
    private static long expireTime = 0;

    public static void getToken(final JieResponse response, boolean forceUpdate) {
        // forceUpdate bypasses a token that is still valid.
        if (!forceUpdate && token != null && System.currentTimeMillis() < expireTime) {
            // Copied into a final local for the lambda, so the reply carries the token as it was
            // at this moment.
            final String cachedToken = token;
            JieHttpClient.onMainThread(() -> response.onSuccess(cachedToken));
            return;
        }
        HashMap<String, String> form = new HashMap<>();
        form.put("grant_type", "client_credentials");
        form.put("client_id", clientId);
        form.put("client_secret", clientSecret);
        JieHttpClient.postForm(TOKEN_URL, form, new JieResponse() {
            @Override
            public void onSuccess(Object result, JiePassObject passObject) {
                try {
                    JieJSONObject json = new JieJSONObject(result.toString());
                    token = json.getString("access_token");
                    // Expiry is moved 60 seconds early: expires_in 86400 makes the token count as
                    // valid for 86340 seconds. A missing expires_in reads as 0, which puts
                    // expireTime in the past, so the next call fetches again.
                    expireTime = System.currentTimeMillis() + (json.getInt("expires_in") - 60) * 1000L;
                    // Set only when a forced refresh succeeds, and never reset here.
                    alreadyUpdatedToken = alreadyUpdatedToken || forceUpdate;
                } catch (Exception e) {
                    response.onFailure("TDX token: " + e);
                    return;
                }
                response.onSuccess(token);
            }

            @Override
            public void onFailure(String message, JiePassObject passObject) {
                response.onFailure(message);
            }
        }, JieHttpClient.DEFAULT_TIMEOUT);
    }

    public static HashMap<String, String> getHeadersMap(String token) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("authorization", "Bearer " + token);
        return headers;
    }
}
