/*
 * Robolectric tests that start MainActivity from the manifest's launcher intent and check what it
 * loads, which activities it starts and which toasts it shows. Static helpers build the activity,
 * give the active network chosen transports, make link requests and call the page script bridge
 * the way a page would; each test combines them. onCreate first asks for the notification
 * permission, so every check of started activities goes through nextStarted, which skips that
 * request. Robolectric gives each test a fresh application, so preferences and network state set
 * in one test do not reach the next.
 */
package com.obtavik.obtavik01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtavik.obtavik01.Screen.NoInternetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * LOOKALIKE ends in the same text as the hosts the tests accept but has no dot before it, so
     * it is not a subdomain. APP_LINK shares START_PAGE's host.
     */
    private static final String START_PAGE = "https://www.wear.watchstudio.example/studio01plus/";
    private static final String APP_LINK = "https://www.wear.watchstudio.example/other/";
    private static final String LOOKALIKE = "https://fakewear.watchstudio.example/";

    /** Builds MainActivity from the launcher intent that the manifest declares. */
    private static ActivityController<MainActivity> start(Intent extras) {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (extras != null) launch.putExtras(extras);
        // setup() takes the activity through create, start, postCreate, resume and visible in that
        // order, so the WebView has loaded its first page before any check runs.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    private static MainActivity launch() {
        return start(null).get();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.activity_main_webview);
    }

    /** The next activity that the app started, past the permission request of onCreate. */
    private static Intent nextStarted(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric records the permission dialog as a started activity with this action.
        // Looping past every such entry leaves the first intent the app itself started, or null if
        // there is none.
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return intent;
    }

    /** Gives the active network only these transports; none given means no active network. */
    private static void network(MainActivity activity, int... transports) {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        if (transports.length == 0) {
            shadowOf(manager).setDefaultNetworkActive(false);
            return;
        }
        // A new capabilities object starts with no transports, so the active network ends up with
        // exactly the listed ones and none kept from the default network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) shadowOf(capabilities).addTransportType(transport);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    private static WebResourceRequest request(String url) {
        // getUrl carries the URL under test. The other methods return fixed values that describe a
        // GET subframe request with a user gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** Calls a bridge method as a page script does: on a thread with a Looper, through "Android". */
    private static void bridge(MainActivity activity, String name, Object... args) throws Exception {
        // The activity registers its bridge under the name Android, which is the object page
        // scripts call.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("Android");
        Method method = null;
        // When no public method has that name, method stays null and the next line throws before
        // the assertion message can show.
        for (Method m : bridge.getClass().getMethods()) if (m.getName().equals(name)) method = m;
        // Page scripts can reach only methods annotated @JavascriptInterface, so the test checks
        // the annotation instead of calling any public method.
        assertNotNull(name + " is a bridge method", method.getAnnotation(JavascriptInterface.class));
        method.setAccessible(true);
        Method call = method;
        // WebView calls bridge methods on a background thread, not the main thread. Running the
        // call on a HandlerThread with a Looper lets the method create Handlers or Toasts there as
        // it would in the app.
        HandlerThread thread = new HandlerThread("JavaBridge");
        thread.start();
        FutureTask<Object> task = new FutureTask<>(() -> call.invoke(bridge, args));
        new Handler(thread.getLooper()).post(task);
        // The 30 second timeout keeps a stuck call from hanging the run. An exception thrown
        // inside the call comes out of get as an ExecutionException and fails the test.
        task.get(30, TimeUnit.SECONDS);
        thread.quitSafely();
        // Work the bridge posts to the main thread, such as startActivity or a toast, runs only
        // when the paused main looper is idled, so the checks after this line can see it.
        ShadowLooper.idleMainLooper();
    }

    private static void assertStatusToast(String text, int drawable) {
        Toast toast = ShadowToast.getLatestToast();
        // The status toast has a custom view: a text view for the message and a circle image whose
        // drawable resource shows the status colour.
        assertEquals(text, ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
        ImageView circle = toast.getView().findViewById(R.id.status_circle);
        // getCreatedFromResId compares the resource id the drawable was loaded from, not its
        // pixels.
        assertEquals(drawable, shadowOf(circle.getDrawable()).getCreatedFromResId());
    }

    private static void assertStarted(MainActivity activity, Class<?> screen) {
        // The started intent is explicit, so its component's class name identifies the screen.
        assertEquals(screen.getName(), nextStarted(activity).getComponent().getClassName());
    }

    private static void assertViewing(MainActivity activity, String url) {
        Intent intent = nextStarted(activity);
        // Links that leave the app go to the system as ACTION_VIEW, and the URL string must come
        // through unchanged.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void startLoadsTheStartPageWithItsSettingsAndBridge() {
        MainActivity activity = launch();
        WebView webView = webView(activity);
        // With no url extra, the start page is the page loaded.
        assertEquals(START_PAGE, shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(100, settings.getTextZoom());
        // One combined check fails if any of the three zoom settings is on.
        assertFalse(settings.supportZoom() || settings.getBuiltInZoomControls() || settings.getDisplayZoomControls());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertNotNull(shadowOf(webView).getJavascriptInterface("Android"));
        assertNotNull(shadowOf(webView).getWebChromeClient());
        assertEquals("CustomWebViewClient",
                shadowOf(webView).getWebViewClient().getClass().getSimpleName());
        // A plain start must open nothing beyond the permission request.
        assertNull(nextStarted(activity));

        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_layout);
        // The refresh gesture is enabled only while the WebView is at its top. It is off before
        // any scroll is reported, stays off 200 pixels down and turns on again back at 0.
        assertFalse(refresh.isEnabled());
        webView.scrollTo(0, 200);
        assertFalse(refresh.isEnabled());
        webView.scrollTo(0, 0);
        assertTrue(refresh.isEnabled());
    }

    @Test
    public void startAsksForTheNotificationPermission() {
        // The notification permission must be the first entry of the latest permission request
        // that onCreate makes.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(launch()).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void urlExtraOfTheAppHostOrASubdomainLoadsInTheWebView() {
        Intent extras = new Intent().putExtra("url", APP_LINK);
        ActivityController<MainActivity> controller = start(extras);
        assertEquals(APP_LINK, shadowOf(webView(controller.get())).getLastLoadedUrl());

        String subdomain = "https://Shop.WEAR.WatchStudio.example/face";
        // The url extra is honoured both at creation and through onNewIntent. Host matching
        // ignores case, so Shop.WEAR.WatchStudio.example counts as a subdomain.
        controller.newIntent(new Intent().putExtra("url", subdomain));
        assertEquals(subdomain, shadowOf(webView(controller.get())).getLastLoadedUrl());
        assertNull(nextStarted(controller.get()));
    }

    @Test
    public void urlExtraOfALookalikeHostOrWithoutHttpsOpensAViewer() {
        // A lookalike host or a URL without https goes to an external viewer, and the WebView
        // keeps the start page it loaded in onCreate.
        ActivityController<MainActivity> controller = start(new Intent().putExtra("url", LOOKALIKE));
        assertViewing(controller.get(), LOOKALIKE);
        String plain = "http://wear.watchstudio.example/";
        controller.newIntent(new Intent().putExtra("url", plain));
        assertViewing(controller.get(), plain);
        assertEquals(START_PAGE, shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void nullUrlExtraIsIgnored() {
        // A null url extra, at creation or in a later intent, changes nothing and starts nothing.
        ActivityController<MainActivity> controller = start(new Intent().putExtra("url", (String) null));
        controller.newIntent(new Intent().putExtra("url", (String) null));
        assertEquals(START_PAGE, shadowOf(webView(controller.get())).getLastLoadedUrl());
        assertNull(nextStarted(controller.get()));
    }

    @Test
    public void linksStayOnTheAppHostAndOthersOpenAViewer() {
        MainActivity activity = launch();
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // Returning false lets the WebView load the link itself. Returning true means the app
        // handled the link, here by starting a viewer.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), request(APP_LINK)));
        assertNull(nextStarted(activity));
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request(LOOKALIKE)));
        assertViewing(activity, LOOKALIKE);
    }

    @Test
    public void cellularWifiOrEthernetCountAsOnlineAndNothingElse() {
        MainActivity activity = launch();
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        int[] online = {NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.TRANSPORT_ETHERNET};
        // Each of the three accepted transports alone lets the link load.
        for (int transport : online) {
            network(activity, transport);
            assertFalse(client.shouldOverrideUrlLoading(webView(activity), request(APP_LINK)));
        }
        // Bluetooth plus VPN without any accepted transport counts as offline, so the link is
        // taken over and the no internet screen opens.
        network(activity, NetworkCapabilities.TRANSPORT_BLUETOOTH, NetworkCapabilities.TRANSPORT_VPN);
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request(APP_LINK)));
        assertStarted(activity, NoInternetActivity.class);
    }

    @Test
    public void offlineLinkOpensTheNoInternetScreen() {
        MainActivity activity = launch();
        network(activity);
        assertTrue(shadowOf(webView(activity)).getWebViewClient()
                .shouldOverrideUrlLoading(webView(activity), request(APP_LINK)));
        Intent intent = nextStarted(activity);
        assertEquals(NoInternetActivity.class.getName(), intent.getComponent().getClassName());

        // Builds the screen from the exact intent the app sent. The first child of the content
        // frame must be a TextView holding the layout's message.
        NoInternetActivity screen = Robolectric.buildActivity(NoInternetActivity.class, intent).setup().get();
        ViewGroup content = screen.findViewById(android.R.id.content);
        assertEquals("No internet connection", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void loadErrorOpensTheNoInternetScreenOnlyWhenOffline() {
        MainActivity activity = launch();
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // The error object is null, so the result rests on the network check alone: while online
        // nothing starts, and once offline the no internet screen opens.
        client.onReceivedError(webView(activity), request(APP_LINK), null);
        assertNull(nextStarted(activity));
        network(activity);
        client.onReceivedError(webView(activity), request(APP_LINK), null);
        assertStarted(activity, NoInternetActivity.class);
    }

    @Test
    public void pullToRefreshReloadsOnlineOpensNoInternetOfflineAndPageFinishedStopsIt() throws Exception {
        MainActivity activity = launch();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout has no getter for its listener, so reflection reads the private
        // mListener field to fire a refresh the way the gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener onRefresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(refresh);

        // Turns the spinner on as the gesture would, so the page finished callback has something
        // to turn off.
        refresh.setRefreshing(true);
        onRefresh.onRefresh();
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
        shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), START_PAGE);
        assertFalse(refresh.isRefreshing());

        network(activity);
        onRefresh.onRefresh();
        // The reload count stays at 1, because while offline a refresh opens the no internet
        // screen instead of reloading.
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
        assertStarted(activity, NoInternetActivity.class);
    }

    @Test
    public void backWalksTheWebViewHistoryThenLeaves() {
        MainActivity activity = launch();
        // Back steps through WebView history while it can go back, and finishes the activity once
        // it cannot.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reviewWithoutReviewInfoSaysItIsNotReady() throws Exception {
        MainActivity activity = launch();
        bridge(activity, "requestReview");
        // With no review info prepared, requestReview only shows this toast.
        assertEquals("Review flow is not ready yet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewInsideTheCooldownOpensThePlayListing() throws Exception {
        MainActivity activity = launch();
        // A last review time of now falls inside the cooldown. commit() writes it synchronously,
        // so the bridge reads it and opens the store listing through a market URL instead.
        activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit()
                .putLong("last_review_time", System.currentTimeMillis()).commit();
        bridge(activity, "requestReview");
        assertViewing(activity, "market://details?id=com.obtavik.obtavik01");
    }

    @Test
    public void settingsOpenTheAppsNotificationsAndDateAndTime() throws Exception {
        MainActivity activity = launch();
        bridge(activity, "openNotificationSettings");
        Intent notifications = nextStarted(activity);
        // Notification settings name this app's package through EXTRA_APP_PACKAGE, while the date
        // and time screen needs no extra.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("com.obtavik.obtavik01", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        bridge(activity, "openDateTimeSettings");
        assertEquals(Settings.ACTION_DATE_SETTINGS, nextStarted(activity).getAction());
    }

    @Test
    public void playStoreListingWithoutAWatchShowsTheRedStatus() throws Exception {
        MainActivity activity = launch();
        // With no watch connected in the test host, the store request ends with the red status
        // toast.
        bridge(activity, "openPlayStore", "com.obtavik.face");
        assertStatusToast("No Wear OS device is connected.", R.drawable.circle_red);
    }

    @Test
    public void connectionStatusWithoutAWatchSaysNoWearableFound() throws Exception {
        MainActivity activity = launch();
        // The same red circle appears when the connection check finds no node.
        bridge(activity, "checkConnectionStatus");
        assertStatusToast("No Wearable Found", R.drawable.circle_red);
    }

    @Test
    public void companionAppOpensWhenInstalled() throws Exception {
        MainActivity activity = launch();
        // The companion app counts as installed once the package manager resolves a MAIN, LAUNCHER
        // activity for its package, so the test registers one. The bridge must then start that
        // exact component.
        ComponentName component = new ComponentName("com.mobvoi.companion.at", "com.mobvoi.companion.at.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
        bridge(activity, "openMobvoiApp");
        assertEquals(component, nextStarted(activity).getComponent());
    }

    @Test
    public void companionAppNotInstalledShowsARedToast() throws Exception {
        MainActivity activity = launch();
        // No package is registered for this companion app, so the bridge shows the red toast and
        // starts nothing.
        bridge(activity, "openSamsungWearableApp");
        assertStatusToast("Samsung Galaxy Wearable app. not installed.", R.drawable.circle_red);
        assertNull(nextStarted(activity));
    }

    @Test
    public void myWebViewClientKeepsFilesAndTheSiteHostAndOpensOthers() {
        MainActivity activity = launch();
        WebViewClient client = new MyWebViewClient();
        // MyWebViewClient keeps file URLs and subdomains of the site host, matched without regard
        // to case, inside the WebView, and hands a lookalike host to a viewer.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), "file:///android_asset/index.html"));
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), "https://Shop.WWW.watchstudio.example/"));
        assertNull(nextStarted(activity));
        String lookalike = "https://fakewww.watchstudio.example/";
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), lookalike));
        assertViewing(activity, lookalike);
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, as
        // on a device. The client must still report the mailto link as handled.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "mailto:face@watchstudio.example"));
    }
}
