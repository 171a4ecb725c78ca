/*
 * Hosts the web app in a WebView pinned to the backend origin and turns certain same-origin paths
 * into native actions instead of page loads. History updates report each same-origin path to
 * onLocation, and each finished current page gets the wallet inventory script injected. Main-frame
 * links are sorted through sameOrigin: intercepted paths run callbacks, other same-origin pages
 * load in place, and off-origin https links go to an external viewer. Outside production, HTTP
 * authentication is answered from the backend's Basic header.
 */
package fun.bigone.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

final class BigOneWebSurface extends WebView {
    private final Uri origin = Uri.parse(NativeBackend.origin());

    @SuppressLint("SetJavaScriptEnabled")
    BigOneWebSurface(Context context, java.util.function.Consumer<String> openWalletMode,
            java.util.function.Consumer<String> openSocialSignIn,
            Runnable openAppSettings,
            java.util.function.Consumer<String> onLocation) {
        super(context);
        // Adds markers to the default user agent string, so every request from this view carries
        // them.
        getSettings().setUserAgentString(
                getSettings().getUserAgentString() + " BigOneAndroid BigOneNativeNav");
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setAllowFileAccess(false);
        getSettings().setAllowContentAccess(false);
        setWebViewClient(new WebViewClient() {
            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
                Uri uri = Uri.parse(url);
                // Fires for history pushes too, so route changes inside a single-page app still
                // reach onLocation. Only the path is passed on, without the query or fragment.
                if (sameOrigin(uri)) onLocation.accept(uri.getPath());
            }

            @Override public void onPageFinished(WebView view, String url) {
                // Runs only when the finished URL is still the current one, which skips loads that
                // were replaced before they finished.
                if (url.equals(view.getUrl())) refreshNativeWalletInventory();
            }

            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                if (!request.isForMainFrame()) return false;
                Uri uri = request.getUrl();
                if (sameOrigin(uri)) {
                    if ("/app/native-wallet-swap".equals(uri.getPath())) {
                        // Swap opens only for a user tap, from a page already on this origin, and
                        // inside an Activity. Otherwise the link is swallowed, because true is
                        // returned either way.
                        if (request.hasGesture() && sameOrigin(Uri.parse(
                                getUrl() == null ? "" : getUrl())) && (context instanceof Activity)) {
                            NativeWebWalletSwap.open((Activity) context, uri);
                        }
                        return true;
                    }
                    if ("/app/native-wallet".equals(uri.getPath())) {
                        String fragment = uri.getFragment();
                        boolean linking = "create-and-link".equals(fragment)
                                || "import-and-link".equals(fragment);
                        // The two linking fragments require the same tap and current-page checks,
                        // while the other fragments pass without them.
                        if (linking && (!request.hasGesture()
                                || !sameOrigin(Uri.parse(getUrl() == null ? "" : getUrl())))) {
                            return true;
                        }
                        // Known fragments are passed on unchanged; any other fragment, including a
                        // missing one, is passed as an empty string.
                        openWalletMode.accept(
                                linking || "create".equals(fragment)
                                        || "import".equals(fragment)
                                        || "default".equals(fragment) ? fragment : "");
                        return true;
                    }
                    if ("/app/native-wallet-unlink".equals(uri.getPath())) {
                        String fragment = uri.getFragment();
                        if (fragment != null && fragment.matches("[1-9A-HJ-NP-Za-km-z]{32,44}")) {
                            openWalletMode.accept("unlink:" + fragment);
                        }
                        return true;
                    }
                    if ("/app/native-social-sign-in".equals(uri.getPath())) {
                        String provider = uri.getFragment();
                        if ("x".equals(provider) || "google".equals(provider)) {
                            openSocialSignIn.accept(provider);
                        }
                        return true;
                    }
                    if ("/app/native-account-link".equals(uri.getPath())) {
                        // Without a tap nothing opens. The link id is attached only when it is a
                        // lowercase hyphenated UUID; otherwise the manage page opens without it.
                        if (request.hasGesture()) try {
                            Uri.Builder account = origin.buildUpon()
                                    .path("/fans/profile/manage")
                                    .fragment("account");
                            String linkId = uri.getFragment();
                            if (linkId != null && linkId.matches(
                                    "[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")) {
                                account.appendQueryParameter("link_account", linkId);
                            }
                            context.startActivity(new android.content.Intent(
                                    android.content.Intent.ACTION_VIEW, account.build()));
                        } catch (android.content.ActivityNotFoundException ignored) {}
                        return true;
                    }
                    if ("/app/native-settings".equals(uri.getPath())) {
                        openAppSettings.run();
                        return true;
                    }
                    return false;
                }
                // Off-origin https links open externally and any other scheme is dropped. A
                // missing handler app is ignored.
                if ("https".equals(uri.getScheme())) {
                    try {
                        context.startActivity(new android.content.Intent(
                                android.content.Intent.ACTION_VIEW, uri));
                    } catch (android.content.ActivityNotFoundException ignored) {
                    }
                }
                return true;
            }

            @Override public void onReceivedHttpAuthRequest(
                    WebView view, android.webkit.HttpAuthHandler handler,
                    String host, String realm) {
                boolean production = NativeApi.ORIGIN.equals(NativeBackend.origin());
                // Credentials are supplied only when the backend is off the production origin, the
                // host matches, and the handler allows stored credentials. The Basic value decodes
                // to user:password and is split at the first colon, so the password may contain
                // colons while an empty user name falls through to cancel.
                if (!production && origin.getHost().equalsIgnoreCase(host)
                        && handler.useHttpAuthUsernamePassword()) {
                    try {
                        String header = NativeBackend.authorization(
                                "/api/markets/tokens", null, null);
                        if (header != null && header.startsWith("Basic ")) {
                            String credentials = new String(Base64.decode(
                                    header.substring(6), Base64.DEFAULT),
                                    StandardCharsets.UTF_8);
                            int separator = credentials.indexOf(':');
                            if (separator > 0) {
                                handler.proceed(
                                        credentials.substring(0, separator),
                                        credentials.substring(separator + 1));
                                return;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Reached on every failed case, including decode errors, so the auth request never
                // stays pending.
                handler.cancel();
            }
        });
        openPath("/");
    }

    /**
     * Signals the page through a DOM event only when a same-origin page is showing; otherwise the
     * call does nothing.
     */
    void openExplore() {
        String url = getUrl();
        if (url != null && sameOrigin(Uri.parse(url))) {
            evaluateJavascript(
                    "window.dispatchEvent(new Event('bigone:native-explore'))", null);
        }
    }

    void refreshNativeWalletInventory() {
        String url = getUrl();
        if (url != null && sameOrigin(Uri.parse(url))) {
            evaluateJavascript(
                    NativeWebWalletSwap.inventoryScript(getContext()), null);
        }
    }

    /**
     * Plain string concatenation, so the path must start with a slash, as in "/fans".
     */
    void openPath(String path) { loadUrl(origin + path); }

    private boolean sameOrigin(Uri uri) {
        // A URL on port 8443, or one carrying user info, is rejected even on the right host. The
        // host itself is compared case-insensitively.
        return "https".equals(uri.getScheme()) && origin.getHost().equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
    }
}
