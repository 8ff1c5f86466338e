package com.obtavik.obtavik01;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class MyWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri parsedUri = Uri.parse(url);

        // file: URLs and the site host, including its subdomains, stay in the WebView. This host
        // differs from the one MainActivity allows.
        if (url.startsWith("file:") || isSiteHost(parsedUri.getHost())) {
            return false; // Let WebView handle this URL
        }

        // Otherwise, open the URL in an external browser, if one is installed
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app handles this URL.
        }
        return true;
    }

    /**
     * Case-insensitive match of the host or any subdomain. The "." prefix stops lookalike suffixes
     * from matching.
     */
    private static boolean isSiteHost(String host) {
        final String siteHost = "www.watchstudio.example";
        return host != null && (host.equalsIgnoreCase(siteHost)
                || host.toLowerCase(java.util.Locale.ROOT).endsWith("." + siteHost));
    }
}
