/*
 * Shows a web page in a full-screen WebView and gives it a JavaScript bridge named Android,
 * through which the page opens system settings, companion apps, the Play Store on a connected
 * watch, and an in-app review. onCreate sets up the WebView and loads the home page, then applies
 * any url extra from the launching intent; onNewIntent does the same for later intents.
 * CustomWebViewClient keeps navigation on the app host, hands other links to external apps, and
 * switches to NoInternetActivity when the network check fails. Bridge calls arrive off the main
 * thread and share statusToast and the main-thread handler for status toasts. Review prompts
 * depend on reviewInfo, fetched at startup, and on a cooldown kept in shared preferences.
 */
package com.obtavik.obtavik01;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.wear.remote.interactions.RemoteActivityHelper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.obtavik.obtavik01.Screen.NoInternetActivity;
import com.obtavik.obtavik01.Utils.Constant;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The activity itself is the Context given to the bridge, so bridge intents start from an activity
 * and need no new-task flag.
 */
public class MainActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST_CODE = 112; // Define a unique request code
    private WebView mWebView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Toast statusToast;
    /**
     * Created while the activity is built on the main thread, so the delayed toast cancels posted
     * from bridge threads run on the main thread.
     */
    private Handler handler = new Handler();
    private ReviewManager reviewManager;
    /**
     * Null until the startup request in initializeReviewManager succeeds; launchReviewFlow checks
     * it before launching.
     */
    private ReviewInfo reviewInfo;
    private SharedPreferences sharedPreferences;

    private static final String PREFS_NAME = "app_prefs";
    private static final String KEY_LAST_REVIEW_TIME = "last_review_time";
    /**
     * 15 * 60 * 1000 = 900,000 ms, the minimum gap between stored review times before the review
     * flow may launch again.
     */
    private static final long REVIEW_COOLDOWN_MS = 15 * 60 * 1000;
    /**
     * Set to true together with the time, and only after a review flow completes successfully.
     */
    private static final String KEY_REVIEW_SHOWN = "review_shown";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Opened first, before the page can call the bridge and reach launchReviewFlow, which
        // reads and writes these keys.
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). The request runs
        // only when no rationale is due: on first ask, or after "don't ask again", where the
        // system returns without a dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                getNotificationPermission();
            }
        }
        mWebView = findViewById(R.id.activity_main_webview);
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is needed by the page and by the Android bridge; DOM storage lets the page
        // keep localStorage data.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        //Scale of web
        webSettings.setTextZoom(100);
        // Zoom is off, and so are its on-screen controls, so the page keeps its own layout scale.
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        //Cookies
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, which is why this call takes the
        // WebView.
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);

        // Page script reaches this object as window.Android, and only methods marked
        // @JavascriptInterface can be called.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

        // Set before the first load, so redirects and link clicks from the first page already go
        // through its host and network checks.
        mWebView.setWebViewClient(new CustomWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());

        //Web Address
        mWebView.loadUrl("https://www.wear.watchstudio.example/studio01plus/");

        // Handle the intent that started the activity
        Intent intent = getIntent();
        // Runs after the home page load, so an app-host url extra starts a later load that takes
        // over from the home page.
        handleIntent(intent);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        // Starts disabled; the scroll listener below turns it on only while the page is at its
        // top.
        swipeRefreshLayout.setEnabled(false);

        // Example: scrollY 0 enables pull-to-refresh; scrollY 240 disables it until the page is
        // scrolled back to the top.
        mWebView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> swipeRefreshLayout.setEnabled(scrollY == 0));

        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Reloads only when online; onPageFinished then stops the spinner.
            if (Constant.isNetworkAvailable(MainActivity.this)) {
                if (mWebView != null) {
                    mWebView.reload();
                }
            } else {
                // No reload follows, so onPageFinished will not stop the spinner.
                swipeRefreshLayout.setRefreshing(false);
                Intent i = new Intent(MainActivity.this, NoInternetActivity.class);
                startActivity(i);
            }
        });

        // Fetches ReviewInfo ahead of time, so a later requestReview call can launch the flow
        // without waiting for a request.
        initializeReviewManager();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent instead of the one that first
        // started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * An https app-host URL loads in the WebView, which holds the bridge; any other URL goes to an
     * external viewer, if one is installed. Missing or null extras are ignored.
     */
    private void handleIntent(Intent intent) {
        if (intent != null && intent.hasExtra("url")) {
            String url = intent.getStringExtra("url");
            if (url != null) {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                // Loading inside needs both the https scheme and an app host; for example, an http
                // link to the app host goes to an external viewer.
                if ("https".equalsIgnoreCase(uri.getScheme()) && isAppHost(host)) {
                    if (mWebView != null) {
                        mWebView.loadUrl(url);
                    }
                } else {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(viewIntent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this URL.
                    }
                }
            }
        }
    }

    /**
     * Accepts the exact app host or any subdomain of it, ignoring case. A subdomain passes the
     * suffix check because the check includes the leading dot; a host that merely ends in the same
     * letters, without that dot, fails. Locale.ROOT keeps lowercasing the same whatever the device
     * language. A null host, as from a URL without one, returns false.
     */
    private static boolean isAppHost(String host) {
        final String appHost = "wear.watchstudio.example";
        return host != null && (host.equalsIgnoreCase(appHost)
                || host.toLowerCase(java.util.Locale.ROOT).endsWith("." + appHost));
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; the activity closes only when there is no earlier
        // page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Only asks the system; the answer comes to onRequestPermissionsResult with
     * PERMISSION_REQUEST_CODE.
     */
    public void getNotificationPermission() {
        try {
            // Request the notification permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes, and the empty array of an interrupted request, are
        // passed over.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            int grantResult = grantResults[0];
        }
    }

    /**
     * For each navigation, lets the WebView load it, hands it to an external app, or replaces it
     * with the no-internet screen; it also stops the refresh spinner when a page finishes.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            // The network check comes first, so offline even an app-host link opens
            // NoInternetActivity, and the navigation is cancelled.
            if (!Constant.isNetworkAvailable(MainActivity.this)) {
                Intent i = new Intent(MainActivity.this, NoInternetActivity.class);
                startActivity(i);
                return true;
            }
            if (url != null && isAppHost(url.getHost())) {
                return false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this link.
                }
                // True cancels the WebView load whether or not an external app was found.
                return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs after every finished page, including one started by a swipe reload, so the
            // spinner stops either way.
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // It runs for failed subresources as well as the main page; offline it opens
            // NoInternetActivity, otherwise the default handling applies.
            if (!Constant.isNetworkAvailable(MainActivity.this)) {
                Intent i = new Intent(MainActivity.this, NoInternetActivity.class);
                startActivity(i);
            } else {
                super.onReceivedError(view, request, error);
            }
        }
    }

    /**
     * Exposed to page script. WebView calls its methods on a background thread, not the main
     * thread, which is why requestReview hands off to the UI thread and why the blocking node
     * lookups are done here.
     */
    private class WebAppInterface {
        private Context mContext;
        // One thread serves every openPlayStore call of this bridge.
        private final Executor remoteExecutor = Executors.newSingleThreadExecutor();

        WebAppInterface(Context context) {
            mContext = context;
        }

        @JavascriptInterface
        public void requestReview() {
            // The review flow needs the activity on the main thread, so the call is posted there.
            runOnUiThread(MainActivity.this::launchReviewFlow);
        }

        @JavascriptInterface
        public void openNotificationSettings() {
            // EXTRA_APP_PACKAGE points the settings screen at this app's own notification page.
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, mContext.getPackageName());
            mContext.startActivity(intent);
        }

        @JavascriptInterface
        public void openDateTimeSettings() {
            Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
            mContext.startActivity(intent);
        }

        private boolean isWearOS() {
            return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
        }

        @SuppressLint("NewApi")
        @JavascriptInterface
        public void openPlayStore(String packageName) {
            // The view action, the browsable category and the market data URI are the intent shape
            // RemoteActivityHelper requires for starting an activity on a watch.
            final Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://details?id=" + packageName))
                    .addCategory(Intent.CATEGORY_BROWSABLE);

            // At most one status toast is kept: the previous one is cancelled before a new one
            // replaces it in statusToast.
            if (statusToast != null) {
                statusToast.cancel();
            }

            // Inflate the custom layout
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View customToastView = inflater.inflate(R.layout.custom_toast, null);

            ImageView statusCircle = customToastView.findViewById(R.id.status_circle);
            TextView toastText = customToastView.findViewById(R.id.toast_text);

            // Blocks this bridge thread while the connected nodes are queried; a nearby node gets
            // the watch icon, no node gets the red circle.
            Node connectedNode = getConnectedNode();
            if (connectedNode != null) {
                statusCircle.setImageResource(R.drawable.ic_baseline_watch_24);
                toastText.setText(Html.fromHtml("Check your wearable."));
            } else {
                statusCircle.setImageResource(R.drawable.circle_red);
                toastText.setText(Html.fromHtml("No Wear OS device is connected."));
            }

            statusToast = new Toast(mContext);
            statusToast.setView(customToastView);
            statusToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
            statusToast.setDuration(Toast.LENGTH_LONG);
            statusToast.show();

            // After 5 seconds this cancels whatever toast statusToast holds at that moment, which
            // may be a newer one shown in between.
            handler.postDelayed(() -> {
                if(statusToast != null) statusToast.cancel();
            }, 5000);

            // The remote start runs whether or not a node was found above. With no node id passed,
            // the helper chooses the target devices itself.
            RemoteActivityHelper remoteActivityHelper = new RemoteActivityHelper(mContext, remoteExecutor);
            remoteActivityHelper.startRemoteActivity(intent);
        }

        @JavascriptInterface
        public void checkConnectionStatus() {
            // getConnectedNode runs here and runs again inside getConnectedDeviceName, so the
            // status and the name come from two separate queries.
            boolean isConnected = getConnectedNode() != null;
            String connectedDeviceInfo = isConnected ? getConnectedDeviceName() : null;
            // Example: a node named Watch 5 gives Connected to <b>Watch 5</b>, which Html.fromHtml
            // shows with the name in bold.
            String formattedConnectedDeviceInfo = isConnected ? "Connected to <b>" + connectedDeviceInfo + "</b>" : "No Wearable Found";
            int drawableResId = isConnected ? R.drawable.circle_green : R.drawable.circle_red;

            if (statusToast != null) {
                statusToast.cancel();
            }

            // Inflate the custom layout
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View customToastView = inflater.inflate(R.layout.custom_toast, null);
            ImageView statusCircle = customToastView.findViewById(R.id.status_circle);
            TextView toastText = customToastView.findViewById(R.id.toast_text);

            statusCircle.setImageResource(drawableResId);
            toastText.setText(Html.fromHtml(formattedConnectedDeviceInfo));

            statusToast = new Toast(mContext);
            statusToast.setView(customToastView);
            statusToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
            statusToast.setDuration(Toast.LENGTH_LONG);
            statusToast.show();

            handler.postDelayed(() -> {
                if (statusToast != null) statusToast.cancel();
            }, 5000);
        }

        @JavascriptInterface
        public void openSamsungWearableApp() {
            String packageName = "com.samsung.android.app.watchmanager";
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity; that leads to the red-circle toast. The launcher methods below
            // follow the same steps with other package names.
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                mContext.startActivity(intent);
            } else {
                showCustomToast("Samsung Galaxy Wearable app. not installed.");
            }
        }

        @JavascriptInterface
        public void openMobvoiApp() {
            String packageName = "com.mobvoi.companion.at";
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                mContext.startActivity(intent);
            } else {
                showCustomToast("Mobvoi Health app. not installed.");
            }
        }

        @JavascriptInterface
        public void openPixelWatchApp() {
            String packageName = "com.google.android.apps.wear.companion";
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                mContext.startActivity(intent);
            } else {
                showCustomToast("Google Pixel Watch app. not installed.");
            }
        }

        @JavascriptInterface
        public void openHeyTapHealthApp() {
            String packageName = "com.heytap.health.international";
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                mContext.startActivity(intent);
            } else {
                showCustomToast("OHealth app. not installed.");
            }
        }

        @JavascriptInterface
        public void openOnePlusHealthApp() {
            String packageName = "com.oneplus.health.international";
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                mContext.startActivity(intent);
            } else {
                showCustomToast("OnePlus Health app. not installed.");
            }
        }

        @JavascriptInterface
        public void openFossilHealth() {
            String packageName = "com.fossil.wearables.fossil";
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                mContext.startActivity(intent);
            } else {
                showCustomToast("Fossil Smartwatches app. not installed.");
            }
        }

        @JavascriptInterface
        public void openFaceLibrary() {
            String packageName = "com.obtavik.facelibrary";
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                mContext.startActivity(intent);
            } else {
                showCustomToast("FaceLibrary app. not installed.");
            }
        }

        @JavascriptInterface
        public void openWearOSbyGoogle() {
            String packageName = "com.google.android.wearable.app";
            Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                mContext.startActivity(intent);
            } else {
                showCustomToast("WearOS by Google app. not installed.");
            }
        }

        /**
         * Shared by the app launchers. It always shows the red circle and plain text, not HTML,
         * with the same cancel-and-replace and 5-second cancel as the other toasts.
         */
        private void showCustomToast(String message) {
            if (statusToast != null) {
                statusToast.cancel();
            }

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View customToastView = inflater.inflate(R.layout.custom_toast, null);

            ImageView statusCircle = customToastView.findViewById(R.id.status_circle);
            TextView toastText = customToastView.findViewById(R.id.toast_text);

            statusCircle.setImageResource(R.drawable.circle_red);
            toastText.setText(message);

            statusToast = new Toast(mContext);
            statusToast.setView(customToastView);
            statusToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
            statusToast.setDuration(Toast.LENGTH_LONG);
            statusToast.show();

            handler.postDelayed(() -> {
                if (statusToast != null) statusToast.cancel();
            }, 5000);
        }
    }

    /**
     * Returns the last node in the connected list that reports isNearby, or null when none does or
     * the query fails. Tasks.await blocks until the Wearable query finishes and throws
     * IllegalStateException on the main thread, so it is reached only from bridge calls.
     */
    private Node getConnectedNode() {
        Node connectedNode = null;
        try {
            Task<List<Node>> nodeListTask = Wearable.getNodeClient(this).getConnectedNodes();
            List<Node> nodes = Tasks.await(nodeListTask);
            // There is no break, so with two nearby nodes the later one in the list is returned.
            for (Node node : nodes) {
                if (node.isNearby()) {
                    connectedNode = node;
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        return connectedNode;
    }

    private String getConnectedDeviceName() {
        Node connectedNode = getConnectedNode();
        return connectedNode != null ? connectedNode.getDisplayName() : null;
    }

    /**
     * Requested only from onCreate. A failed request leaves reviewInfo null, so launchReviewFlow
     * reports that it is not ready until the activity is created again.
     */
    private void initializeReviewManager() {
        reviewManager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                reviewInfo = task.getResult();
            }
        });
    }

    private void launchReviewFlow() {
        // Example: a missing key reads as 0, so the first call passes the cooldown. With the last
        // review at 1,000,000 ms and now at 1,500,000 ms, the gap of 500,000 ms is under 900,000,
        // so the Play Store listing opens instead.
        long lastReviewTime = sharedPreferences.getLong(KEY_LAST_REVIEW_TIME, 0);
        long currentTime = System.currentTimeMillis();

        if (currentTime - lastReviewTime >= REVIEW_COOLDOWN_MS) {
            if (reviewInfo != null) {
                Task<Void> flow = reviewManager.launchReviewFlow(MainActivity.this, reviewInfo);
                // currentTime was captured before launching, and it is stored only if the flow
                // completes successfully.
                flow.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // Mark review shown and update last review time
                        sharedPreferences.edit()
                                .putBoolean(KEY_REVIEW_SHOWN, true)
                                .putLong(KEY_LAST_REVIEW_TIME, currentTime)
                                .apply();
                    }
                });
            } else {
                Toast.makeText(this, "Review flow is not ready yet", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Within the cooldown, open the Play Store listing instead
            openPlayStore("com.obtavik.obtavik01");
        }
    }

    /**
     * Opens this app's listing on this device through startActivity, unlike the bridge method of
     * the same name, which targets watches.
     */
    private void openPlayStore(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + packageName)).addCategory(Intent.CATEGORY_BROWSABLE);
        startActivity(intent);
    }
}
