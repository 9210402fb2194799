/*
 * Single HTTP gateway to the server's REST API, whose endpoints live under BASE_URL + "api/v1/".
 * create builds the shared instance from a Context, and both instance methods return it. An async
 * and a sync client share one persistent cookie store, the basic-auth credentials, the user agent
 * and a 30 second response timeout, so cookies set on one call are sent on every later call from
 * either client. Endpoint methods build RequestParams and go through post, syncPost or get. The
 * post helpers copy the csrftoken cookie into a form field and an X-CSRFToken header, while get
 * strips that header again.
 */
package in.melverio.egate.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.cookie.Cookie;

import in.melverio.egate.R;
import in.melverio.egate.data.AuditLog;
import in.melverio.egate.data.Event;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ApiClient {
    private static final String TAG = "ApiClient";
    private static final String LOGIN_PATH = "account/login/";
    private static final String LOGOUT_PATH = "account/logout/";
    private static final String PROFESSIONALS_PATH = "svms/professionals/";
    private static final String ADD_PROFESSIONAL_PATH = "svms/professionals/add/";
    /**
     * Filled in with String.format; an id of 42 gives "svms/professional/42/".
     */
    private static final String EDIT_PROFESSIONAL_PATH = "svms/professional/%d/";
    private static final String VENDORS_PATH = "svms/vendors/";
    private static final String INIT_VERIFY_EMAIL_PATH = "account/init-verify/email/";
    private static final String INIT_VERIFY_MOBILE_PATH = "account/init-verify/mobile/";
    private static final String VERIFY_EMAIL_PATH = "account/verify/email/";
    private static final String VERIFY_MOBILE_PATH = "account/verify/mobile/";
    private static final String ACCOUNT_PROFILE_PATH = "account/profile/";
    private static final String VISITOR_LOOKUP_PATH = "egate/visitor/lookup/";
    private static final String VISITORS_PATH = "egate/visitors/";
    private static final String CHECKIN_VISITOR_PATH = "egate/checkin/";
    private static final String CHECKOUT_VISITOR_PATH = "egate/checkout/";
    private static final String CUR_COMMUNITY_PATH = "account/cur-community/";
    private static final String CUR_GATE_PATH = "egate/cur-gate/";
    private static final String UNITS_PATH = "society/units/";
    private static final String RESIDENTS_PATH = "society/residents/";
    private static final String NOTIFICATIONS_PATH = "notifications/";
    private static final String NOTIFICATION_PATH = "notification/%d/";
    private static final String ADD_EVENT_PATH = "events/add/";
    private static final String ADD_AUDIT_PATH = "audit/add/";
    private static final String PING_PATH = "ping/";
    /**
     * Instance field in milliseconds, applied to both clients in the constructor.
     */
    private final int DEFAULT_RESPONSE_TIMEOUT = 30000; // millis
    /**
     * Set only by create, cleared by reinit, and read by instance and isInitialized.
     */
    private static ApiClient sClient;
    public static final DateTimeFormatter DT_FORMATTER = DateTimeFormat.forPattern("YYYYMMdd'-'HHmmss");
    public static final DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("HHmmss");
    /**
     * Built once at class load from the device's OS release, manufacturer, brand and model.
     * StringUtils.capitalize upper-cases only the first character of each.
     */
    public static final String USER_AGENT = String.format("eGate/%s (Build/%d) Android/%s (%s; %s/%s)",
            "2.5", 15, Build.VERSION.RELEASE,
            StringUtils.capitalize(Build.MANUFACTURER), StringUtils.capitalize(Build.BRAND),
            Build.MODEL);

    /**
     * Used by every endpoint except syncPing, which needs a blocking call on the service worker
     * thread.
     */
    private AsyncHttpClient mAsyncHttpClient = new AsyncHttpClient();
    private SyncHttpClient mSyncHttpClient = new SyncHttpClient();
    private Context mContext;
    /**
     * Shared by both clients, so a cookie received on an async call is also sent on sync calls.
     */
    private PersistentCookieStore mCookieStore;
    private final String BASE_URL;
    public final String FORGOT_PASSWORD_WEB_URL;
    public final String TERMS_OF_USE_WEB_URL;
    public final String PRIVACY_POLICY_WEB_URL;
    public final String CONTACT_US_WEB_URL;
    private final String BASE_API_URL;
    private static final String CSRF_COOKIE_NAME = "csrftoken";
    private static final String CSRF_HEADER_NAME = "X-CSRFToken";
    private static final String CSRF_FIELD_NAME = "csrfmiddlewaretoken";
    /**
     * Host part of BASE_URL; getCsrfToken matches cookie domains against it.
     */
    private String domain;

    private ApiClient(Context context) {
        BASE_URL = context.getResources().getString(R.string.os_base_url);
        BASE_API_URL = BASE_URL + "api/v1/";
        FORGOT_PASSWORD_WEB_URL = BASE_URL + "forgot-password/";
        TERMS_OF_USE_WEB_URL = BASE_URL + "page/terms-of-use/";
        PRIVACY_POLICY_WEB_URL = BASE_URL + "page/privacy-policy/";
        CONTACT_US_WEB_URL = BASE_URL + "contact/";
        mContext = context;
        mCookieStore = new PersistentCookieStore(context);
        mAsyncHttpClient.setCookieStore(mCookieStore);
        mSyncHttpClient.setCookieStore(mCookieStore);
        mAsyncHttpClient.setBasicAuth("BASIC_AUTH_USERNAME", "BASIC_AUTH_PASSWORD");
        mSyncHttpClient.setBasicAuth("BASIC_AUTH_USERNAME", "BASIC_AUTH_PASSWORD");
        mAsyncHttpClient.setUserAgent(USER_AGENT);
        mSyncHttpClient.setUserAgent(USER_AGENT);
        mAsyncHttpClient.setResponseTimeout(DEFAULT_RESPONSE_TIMEOUT);
        mSyncHttpClient.setResponseTimeout(DEFAULT_RESPONSE_TIMEOUT);

        try {
            domain = new URI(BASE_URL).getHost();
        } catch (URISyntaxException e) {
            Log.e(TAG, e.toString(), e);
            // Fall back to a default domain
            domain = "egate-server.example";
        }
        Log.v(TAG, "Set user agent to " + USER_AGENT);
    }

    private String getAbsoluteUrl(String url) {
        return BASE_API_URL + url;
    }

    /**
     * A null map gives empty params, which the post helpers then fill with the CSRF field.
     */
    private static RequestParams buildParams(Map<String, String> contents) {
        RequestParams params = new RequestParams();
        if (contents != null) {
            for (String key : contents.keySet()) {
                params.add(key, contents.get(key));
            }
        }
        return params;
    }

    /**
     * Returns the first cookie whose domain equals the BASE_URL host, ignoring case, and whose
     * name is csrftoken, or null if none matches. The match is exact, so a cookie stored for a
     * different host or subdomain is not used.
     */
    private String getCsrfToken() {
        if (mCookieStore == null) {
            return null;
        }
        for (Cookie cookie : mCookieStore.getCookies()) {
            if (domain.equalsIgnoreCase(cookie.getDomain())) {
                if (CSRF_COOKIE_NAME.equalsIgnoreCase(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * The cookie value may be URL-encoded, so it is decoded before use; "a%2Bb" becomes "a+b". A
     * missing token only logs, and the request is still sent.
     */
    private void addCsrfToken(RequestParams params) {
        String token = getCsrfToken();
        if (token != null) {
            String decodedToken = null;
            try {
                decodedToken = URLDecoder.decode(token, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error decoding CSRF token: " + e);
                e.printStackTrace();
                decodedToken = token;
            }
            params.put(CSRF_FIELD_NAME, decodedToken);
        } else {
            Log.d(TAG, "Request incomplete, may not succeed");
        }
    }

    /**
     * The header is added to the client itself, so it stays on every later request from that
     * client until get removes it. The Referer header is set along with it.
     */
    private void addCsrfToken(AsyncHttpClient httpClient) {
        String token = getCsrfToken();
        if (token != null) {
            String decodedToken = null;
            try {
                decodedToken = URLDecoder.decode(token, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error decoding CSRF token: " + e);
                e.printStackTrace();
                decodedToken = token;
            }
            httpClient.addHeader(CSRF_HEADER_NAME, decodedToken);
            httpClient.addHeader("Referer", BASE_API_URL);
        } else {
            Log.d(TAG, "Request incomplete, may not succeed");
        }
    }

    /**
     * The CSRF token goes into both the form body and the header, so the request carries it both
     * ways.
     */
    private void post(String url, RequestParams params, JsonHttpResponseHandler handler) {
        Log.d(TAG, "Making POST request for " + url);
        // Use empty params when none are given, so the CSRF field can be added
        if (params == null) {
            params = new RequestParams();
        }
        addCsrfToken(params);
        addCsrfToken(mAsyncHttpClient);
        mAsyncHttpClient.post(url, params, handler);
    }

    /**
     * Same steps as post, but the sync client blocks the calling thread and runs the handler
     * before returning.
     */
    private void syncPost(String url, RequestParams params, JsonHttpResponseHandler handler) {
        Log.d(TAG, "Making POST request for " + url);
        // Use empty params when none are given, so the CSRF field can be added
        if (params == null) {
            params = new RequestParams();
        }
        addCsrfToken(params);
        addCsrfToken(mSyncHttpClient);
        mSyncHttpClient.post(url, params, handler);
    }

    private void get(String url, RequestParams params, JsonHttpResponseHandler handler) {
        Log.d(TAG, "Making GET request for " + url + " params: " + params);
        // Drops the CSRF header left behind by an earlier post, so GET requests do not carry it.
        mAsyncHttpClient.removeHeader(CSRF_HEADER_NAME);
        mAsyncHttpClient.get(url, params, handler);
    }

    /**
     * Replaces any existing client, with new HTTP clients and a new cookie store wrapper.
     */
    public static ApiClient create(Context context) {
        sClient = new ApiClient(context);
        return sClient;
    }

    /**
     * Returns null when the client is missing, after finishing the given activity and relaunching
     * the app's launch intent, so callers must check for null.
     */
    public static ApiClient instance(Activity currentActivity) {
        if (sClient != null) {
            return sClient;
        }
        // If this code runs, something bad has happened
        Log.w(TAG, "Restarting application to initialize ApiClient");
        Intent mStartActivity = currentActivity.getPackageManager().
                getLaunchIntentForPackage(currentActivity.getPackageName());
        currentActivity.finish();
        currentActivity.startActivity(mStartActivity);
        return null;
    }

    /**
     * Throws instead of relaunching; used where no activity is available, such as PingService
     * after its own isInitialized check.
     */
    public static ApiClient instance() {
        if (sClient == null) {
            throw new RuntimeException("ApiClient not initialized");
        }
        return sClient;
    }

    public static boolean isInitialized() {
        return (sClient != null);
    }

    /**
     * Clearing the singleton first means instance(activity) always takes the relaunch path, so the
     * app restarts and the client is built again on the next start.
     */
    public static void reinit(Activity activity) {
        if (sClient != null) {
            sClient = null;
        }
        instance(activity);
    }

    /**
     * Calls the async client directly instead of post, so no CSRF field is added to the body.
     */
    public void login(String username, String password, JsonHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.add("userid", username);
        params.add("password", password);
        mAsyncHttpClient.post(getAbsoluteUrl(LOGIN_PATH), params, handler);
    }

    public void logout(JsonHttpResponseHandler handler) {
        post(getAbsoluteUrl(LOGOUT_PATH), null, handler);
    }

    public void getProfile(JsonHttpResponseHandler handler) {
        get(getAbsoluteUrl(ACCOUNT_PROFILE_PATH), null, handler);
    }

    public void setProfile(Map<String, String> contents, JsonHttpResponseHandler handler) {
        RequestParams params = buildParams(contents);
        post(getAbsoluteUrl(ACCOUNT_PROFILE_PATH), params, handler);
    }

    /**
     * BASE_API_URL + CUR_GATE_PATH is the same URL getAbsoluteUrl would build.
     */
    public void setGate(long gateId, JsonHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("gate", gateId);
        post(BASE_API_URL + CUR_GATE_PATH, params, handler);
    }

    /**
     * Blocks the calling thread, so it must not run on the main thread; PingService calls it from
     * its worker thread.
     */
    public void syncPing(RequestParams params, JsonHttpResponseHandler handler) {
        syncPost(BASE_API_URL + PING_PATH, params, handler);
    }

    /**
     * "email" and "org_email" both go to the email endpoint under the "email" field. Any other
     * type returns at once without sending a request, so the handler is never called.
     */
    public void initVerify(String type, String value, JsonHttpResponseHandler handler) {
        String url = null;
        String paramName = null;
        switch (type) {
            case "email":
            case "org_email":
                url = INIT_VERIFY_EMAIL_PATH;
                paramName = "email";
                break;

            case "mobile":
                url = INIT_VERIFY_MOBILE_PATH;
                paramName = "mobile";
                break;

            default:
                return;
        }

        RequestParams params = new RequestParams();
        params.put(paramName, value);
        post(getAbsoluteUrl(url), params, handler);
    }

    /**
     * Uses the same type mapping as initVerify and adds the code as "token". An unknown type
     * returns without calling the handler.
     */
    public void verify(String type, String value, String code, JsonHttpResponseHandler handler) {
        String url = null;
        String paramName = null;
        switch (type) {
            case "email":
            case "org_email":
                url = VERIFY_EMAIL_PATH;
                paramName = "email";
                break;

            case "mobile":
                url = VERIFY_MOBILE_PATH;
                paramName = "mobile";
                break;

            default:
                return;
        }

        RequestParams params = new RequestParams();
        params.put(paramName, value);
        params.put("token", code);
        post(getAbsoluteUrl(url), params, handler);
    }

    /**
     * Sent as a POST whose body holds only the CSRF field.
     */
    public void getNotifications(JsonHttpResponseHandler handler) {
        post(getAbsoluteUrl(NOTIFICATIONS_PATH), null, handler);
    }

    /**
     * An extId of 7 posts action=read to "notification/7/".
     */
    public void markNotificationRead(long extId, JsonHttpResponseHandler handler) {
        String path = String.format(NOTIFICATION_PATH, extId);
        RequestParams params = new RequestParams("action", "read");
        post(getAbsoluteUrl(path), params, handler);
    }

    /**
     * A default Gson serializes the event with its Java field names and sends the JSON text as the
     * "event" form field.
     */
    public void addEvent(Event event, JsonHttpResponseHandler handler) {
        Gson gson = new Gson();
        String eventStr = gson.toJson(event);
        RequestParams params = new RequestParams("event", eventStr);
        post(getAbsoluteUrl(ADD_EVENT_PATH), params, handler);
    }

    public void addAudit(AuditLog log, JsonHttpResponseHandler handler) {
        // The underscore policy renames fields, so a field named createdAt is sent as created_at.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        String serializedLog = gson.toJson(log);
        RequestParams params = new RequestParams("log", serializedLog);
        post(getAbsoluteUrl(ADD_AUDIT_PATH), params, handler);
    }

    /**
     * A null date sends no query parameters, which leaves the time filter to the server.
     */
    public void getVisitors(DateTime date, JsonHttpResponseHandler handler) {
        RequestParams params = null;
        if (date != null) {
            params = new RequestParams("time", Utils.DT_OUTPUT_FORMATTER.print(date));
        }
        get(getAbsoluteUrl(VISITORS_PATH), params, handler);
    }

    public void lookupVisitor(Map<String, String> params, JsonHttpResponseHandler handler) {
        RequestParams rParams = new RequestParams(params);
        get(getAbsoluteUrl(VISITOR_LOOKUP_PATH), rParams, handler);
    }

    public void checkIn(Map<String, String> params, JsonHttpResponseHandler handler) {
        RequestParams rParams = new RequestParams(params);
        post(getAbsoluteUrl(CHECKIN_VISITOR_PATH), rParams, handler);
    }

    /**
     * Puts the raw cookie value, and post then puts the decoded token under the same field name.
     * Params must not be null here.
     */
    public void checkIn(RequestParams params, JsonHttpResponseHandler handler) {
        String csrfToken = getCsrfToken();
        if (csrfToken != null) {
            params.put(CSRF_FIELD_NAME, csrfToken);
        } else {
            Log.e(TAG, "CSRF token not found");
        }
        post(getAbsoluteUrl(CHECKIN_VISITOR_PATH), params, handler);
    }

    /**
     * The check-out time is the device's current time when the call is made, formatted with
     * Utils.DT_OUTPUT_FORMATTER.
     */
    public void checkOut(long visitorId, JsonHttpResponseHandler handler) {
        DateTime time = new DateTime();
        RequestParams params = new RequestParams();
        params.put("visitor", visitorId);
        params.put("time", Utils.DT_OUTPUT_FORMATTER.print(time));
        post(getAbsoluteUrl(CHECKOUT_VISITOR_PATH), params, handler);
    }

    public void getUnits(JsonHttpResponseHandler handler) {
        get(getAbsoluteUrl(UNITS_PATH), null, handler);
    }

    /**
     * The query always asks for status=active.
     */
    public void getProfessionals(JsonHttpResponseHandler handler) {
        RequestParams params = new RequestParams("status", "active");
        get(getAbsoluteUrl(PROFESSIONALS_PATH), params, handler);
    }

    /**
     * Uses the same CSRF steps as checkIn(RequestParams); params must not be null.
     */
    public void addProfessional(RequestParams params, JsonHttpResponseHandler handler) {
        String csrfToken = getCsrfToken();
        if (csrfToken != null) {
            params.put(CSRF_FIELD_NAME, csrfToken);
        } else {
            Log.e(TAG, "CSRF token not found");
        }
        post(getAbsoluteUrl(ADD_PROFESSIONAL_PATH), params, handler);
    }

    /**
     * The id is formatted into the path, so an id of 42 posts to "svms/professional/42/". Params
     * must not be null.
     */
    public void editProfessional(long id, RequestParams params, JsonHttpResponseHandler handler) {
        String csrfToken = getCsrfToken();
        if (csrfToken != null) {
            params.put(CSRF_FIELD_NAME, csrfToken);
        } else {
            Log.e(TAG, "CSRF token not found");
        }
        String path = String.format(EDIT_PROFESSIONAL_PATH, id);
        post(getAbsoluteUrl(path), params, handler);
    }
    public void getVendors(JsonHttpResponseHandler handler) {
        RequestParams params = new RequestParams("status", "active");
        get(getAbsoluteUrl(VENDORS_PATH), params, handler);
    }

    public void getResidents(JsonHttpResponseHandler handler) {
        get(getAbsoluteUrl(RESIDENTS_PATH), null, handler);
    }

    /**
     * Both values are sent as strings in the POST body, along with the CSRF field added by post.
     */
    public void setCurCommunityGate(String community, String gate,
            JsonHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("community", community);
        params.put("gate", gate);
        post(getAbsoluteUrl(CUR_COMMUNITY_PATH), params, handler);
    }
}
