/*
 * Runs the app's main screen, switching between a shared web surface for most screens and natively
 * built views for the wallet and notification screens. Each call to render discards the old view
 * tree, builds a new one for `screen`, and bumps `requestId`. Background work runs on the
 * single-thread `network` executor, or on `walletWorker` for the blocking external-wallet sign-in.
 * Results come back through runOnUiThread and are dropped through current(request) once a newer
 * render has happened. Sign-in paths install the native session cookie into the WebView cookie
 * store, reload the web surface and reconcile push registration for whichever account is now
 * active.
 */
package fun.bigone.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one `screen` key in fields, saves it in the instance state and rebuilds the whole content
 * view from it, so navigating never pushes another activity.
 */
public final class NativeHomeActivity extends Activity {
	/**
	 * Screen keys stored in `screen`, `bigOneScreen` and `afterSignIn` and written to the
	 * saved-state bundle. Renaming one changes what a restored activity shows. WALLETS and
	 * NOTIFICATIONS take the native layout path; every other key is shown through the web surface.
	 */
	private static final String MARKETS = "markets";
	private static final String DAILY_BP = "daily-bp";
	private static final String BP_LANDING = "bp-landing";
	private static final String BP_BONUS_LANDING = "bp-bonus-landing";
	private static final String BIG_PASS = "big-pass";
	private static final String NOTIFICATIONS = "notifications";
	private static final String COMMUNITY = "community";
	private static final String TERMINAL = "terminal";
	private static final String WALLETS = "wallets";

	/**
	 * `screen` is what render draws. `bigOneScreen` remembers the last non-wallet screen so that
	 * leaving wallet mode can return there. `afterSignIn` holds the screen to open once a wallet
	 * sign-in finishes; navigate and showIntent clear it.
	 */
	private String screen = MARKETS;
	private String afterSignIn;
	private String bigOneScreen = MARKETS;
	private String terminalRoom = "general";
	private String terminalServer = "hq";
	/**
	 * Consumed and cleared by the next wallet-mode render, so the entry action reaches
	 * NativeWalletScreen once and is not repeated on later re-renders.
	 */
	private String walletEntryAction;
	private String communityScope = "all";
	/**
	 * Index into the labels of chooseTerminalFeedFilter: 0 all, 1 buys, 2 sells, 3 whales.
	 * loadScreen uses 3 to pick the "whales" array, and addTrades uses 1 and 2 to filter by side.
	 */
	private int terminalFeedFilter;
	/**
	 * Stops a second daily claim from being sent while one is in flight. It is set and cleared
	 * only on the UI thread.
	 */
	private boolean claiming;
	private NativeBigOneViews ui;
	/**
	 * Render generation counter. render increments it, and every async callback that captured an
	 * older value is ignored by current(request). Any re-render therefore cancels all pending
	 * dialogs and list updates that depend on it.
	 */
	private int requestId;
	private LinearLayout ticker;
	/**
	 * Token array from the most recent successful markets load. The ticker, token search and
	 * trade-row symbol lookup reuse it. It stays null until a load succeeds, and the ticker shows
	 * a loading label while it is null.
	 */
	private JSONArray marketSnapshot;
	/**
	 * Single-threaded, so network tasks run strictly in submission order and never at the same
	 * time. onDestroy shuts it down, which is why refreshNotificationAccount checks isShutdown
	 * before submitting.
	 */
	private final ExecutorService network = Executors.newSingleThreadExecutor();
	/**
	 * Kept apart from `network` so that the blocking external-wallet sign-in cannot hold up the
	 * ordinary request queue.
	 */
	private final ExecutorService walletWorker = Executors.newSingleThreadExecutor();
	private BigOneWebSurface webSurface;
	private BigOnePhoneNavigation phoneNavigation;
	private NativeWalletBackupReminder walletBackupReminder;
	private NativeExternalWallet externalWallet;
	/**
	 * Last path the web surface reported. It is re-applied to the new phone navigation bar that
	 * each web-mode render creates, so the highlighted tab stays correct.
	 */
	private String webPath = "/";
	private static final int NOTIFICATION_PERMISSION = 100;
	private boolean savingNotifications;
	/**
	 * Reminder choices waiting on the POST_NOTIFICATIONS result. They are written to the
	 * saved-state bundle so they survive recreation while the system dialog is open. While
	 * non-null, the save button ignores further taps.
	 */
	private ReminderPreferences pendingReminderPermission;

	@Override protected void onCreate(Bundle state) {
		// The theme has to be set before super.onCreate and before any view is built, or the views
		// would not pick it up.
		setTheme(R.style.NativeBigOneTheme);
		super.onCreate(state);
		// The reminder gets a predicate that keeps it quiet while the wallet or notification
		// screen is open, and a callback that opens wallet mode with an entry action.
		walletBackupReminder = new NativeWalletBackupReminder(this, network,
				() -> !WALLETS.equals(screen) && !NOTIFICATIONS.equals(screen),
				this::openWalletMode);
		// On API 33 and later, system back gestures go through the dispatcher. Routing them to
		// onBackPressed keeps the same screen-first back order on every version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
					OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
		}
		// Restores the fields saved in onSaveInstanceState, using the same keys and the same
		// defaults as the field initializers. A missing feed filter reads as 0, which is "all".
		if (state != null) {
			screen = state.getString("screen", MARKETS);
			afterSignIn = state.getString("afterSignIn");
			bigOneScreen = state.getString("bigOneScreen", MARKETS);
			terminalRoom = state.getString("terminalRoom", "general");
			terminalServer = state.getString("terminalServer", "hq");
			communityScope = state.getString("communityScope", "all");
			terminalFeedFilter = state.getInt("terminalFeedFilter");
			// A saved account key marks that a permission request was pending. The preferences are
			// rebuilt from the three flattened keys.
			String account = state.getString("notification-permission-account");
			if (account != null) {
				pendingReminderPermission = new ReminderPreferences(account,
						state.getBoolean("notification-permission-bp"),
						state.getBoolean("notification-permission-followed"));
			}
		}
		Intent intent = getIntent();
		// Checked before showIntent, because showIntent removes the destination extras. The
		// automatic update check then runs only on a fresh launch that did not come from a push
		// notification.
		boolean push = PushRegistration.accepts(this,
				intent.getStringExtra("destination"), intent.getStringExtra("installationId"));
		showIntent(intent);
		if (state == null && !push) NativeAppUpdater.checkAutomatically(this);
	}

	@Override protected void onResume() {
		super.onResume();
		NativeAppUpdater.onResume(this);
		// Re-checks the signed-in account on every resume, because the session cookie may have
		// changed in the web surface while the activity was paused.
		refreshNotificationAccount();
		walletBackupReminder.resume();
	}

	@Override protected void onPause() {
		walletBackupReminder.pause();
		super.onPause();
	}

	/**
	 * Reads the web session cookie on the UI thread, then on `network` restores the native session
	 * from it. If a different account is now active, it suspends push for the old account and
	 * reconciles push for the current one. When the account changed, it re-renders the
	 * notification screen.
	 */
	private void refreshNotificationAccount() {
		// Submitting to a shut-down executor would throw RejectedExecutionException, so it returns
		// early once the activity is finishing, destroyed or its executor has stopped.
		if (isFinishing() || isDestroyed() || network.isShutdown()) return;
		String sessionCookie = NativeApi.currentWebSessionCookie();
		network.execute(() -> {
			String previous = NativeAccount.accountId();
			// A failed restore is swallowed on purpose. The reconcile step below still runs for
			// whatever account NativeAccount reports afterwards.
			try {
				NativeAccount.restoreWebSession(sessionCookie);
				String restored = NativeAccount.accountId();
				if (previous != null && !previous.equals(restored)) {
					PushRegistration.suspend(this, previous);
				}
			} catch (Exception ignored) {
			}
			String account = NativeAccount.accountId();
			PushRegistration.reconcile(this, account);
			// Re-renders only when the account id actually changed, for example from null to an id
			// after a sign-in in the web surface, so a plain resume does not rebuild the screen.
			if (!Objects.equals(previous, account)) {
				runOnUiThread(() -> {
					if (NOTIFICATIONS.equals(screen) && !isFinishing() && !isDestroyed()) render();
				});
			}
		});
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent pointing at the newest intent, which onCreate-time logic and
		// later reads depend on.
		setIntent(intent);
		showIntent(intent);
	}

	private void showIntent(Intent intent) {
		// An intent that NativeXSignIn claims as a provider sign-in callback stops here. Finishing
		// that sign-in asks for the first-wallet setup check.
		if (NativeXSignIn.accept(this, intent, () -> completeWalletSignIn(true))) return;
		String destination = intent.getStringExtra("destination");
		// Only accepted push intents can redirect the screen. The destination strings map to the
		// daily and bonus landing screens and to the notification screen.
		if (PushRegistration.accepts(this, destination,
				intent.getStringExtra("installationId"))) {
			if ("bp-claim".equals(destination)) screen = BP_LANDING;
			if ("bp-bonus".equals(destination)) screen = BP_BONUS_LANDING;
			if ("followed".equals(destination)) screen = NOTIFICATIONS;
		}
		// Outside wallet mode the current screen becomes the return target and any pending
		// post-sign-in target is dropped. Staying in wallet mode keeps both, so a sign-in that is
		// still running can return correctly.
		if (!WALLETS.equals(screen)) {
			bigOneScreen = screen;
			afterSignIn = null;
		}
		// The extras are removed after use so that recreating the activity or delivering the
		// intent again does not repeat the navigation.
		intent.removeExtra("destination");
		intent.removeExtra("installationId");
		render();
	}

	/**
	 * Central navigation. It clears the post-sign-in target, records the non-wallet return screen,
	 * rebuilds the view, refreshes the account when opening notifications, and asks the backup
	 * reminder to re-check.
	 */
	private void navigate(String target) {
		afterSignIn = null;
		screen = target;
		if (!WALLETS.equals(target)) bigOneScreen = target;
		render();
		if (NOTIFICATIONS.equals(target)) refreshNotificationAccount();
		walletBackupReminder.checkSoon();
	}

	private void openWalletMode(String action) {
		walletEntryAction = action;
		navigate(WALLETS);
	}

	/**
	 * Offers four sign-in routes by list index: 0 saved wallet, 1 external wallet, 2 and 3
	 * provider sign-in. The provider string is chosen from the index.
	 */
	private void signInFor(String target) {
		new AlertDialog.Builder(this).setTitle(R.string.native_sign_in).setNegativeButton(android.R.string.cancel, null)
				.setItems(new String[]{getString(R.string.native_saved_wallet_choice), getString(R.string.native_external_wallet), getString(R.string.native_x_sign_in), getString(R.string.native_google_sign_in)}, (dialog, which) -> {
					// If no saved wallet is chosen for sign-in, it opens the wallet screen with
					// `afterSignIn` set to the requested target. It assigns `screen` directly
					// instead of calling navigate, because navigate would clear `afterSignIn`
					// again.
					if (which == 0) NativeWalletScreen.chooseForSignIn(this, this::authenticateSavedWallet, () -> { afterSignIn = target; screen = WALLETS; render(); });
					else if (which == 1) confirmExternalWalletSignIn();
					else NativeXSignIn.begin(this, which == 2 ? "x" : "google");
				}).show();
	}

	/**
	 * Signs in with the chosen wallet's signer and lets any failure propagate to
	 * NativeWalletScreen. It then hops to the UI thread, so it works no matter which thread the
	 * caller used.
	 */
	private void authenticateSavedWallet(String address, NativeWalletScreen.MessageSigner signer) throws Exception {
		NativeAccount.signIn(address, signer::sign);
		runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) completeWalletSignIn(); });
	}

	private void completeWalletSignIn() { completeWalletSignIn(false); }

	/**
	 * Copies the native session cookie into the WebView cookie store with Secure, HttpOnly and
	 * SameSite=Lax attributes before doing the post-sign-in steps. When there is no cookie it only
	 * returns to the right screen.
	 */
	private void completeWalletSignIn(boolean requestFirstWalletSetup) {
		String cookie = NativeAccount.webSessionCookie();
		if (cookie == null) { returnAfterSignIn(); return; }
		CookieManager.getInstance().setCookie(NativeBackend.origin(),
				cookie + "; Path=/; Secure; HttpOnly; SameSite=Lax", installed -> {
					if (isFinishing() || isDestroyed()) return;
					returnAfterSignIn();
					if (installed && webSurface != null) webSurface.reload();
					if (installed && requestFirstWalletSetup) {
						openFirstSocialWalletSetup(cookie);
					}
					refreshNotificationAccount();
					if (installed) walletBackupReminder.checkSoon();
				});
	}

	private void openFirstSocialWalletSetup(String cookie) {
		// Captures the current render generation without bumping it. A later render, sign-out or
		// account switch before the lookup returns cancels opening the default-wallet flow.
		int request = requestId;
		network.execute(() -> {
			try {
				NativeAccount.DefaultWallet defaultWallet =
						NativeAccount.inspectDefaultWalletAccount();
				runOnUiThread(() -> {
					// Wallet mode opens only when the default-wallet lookup, the cookie that was
					// just installed and the web surface's current cookie all name the same
					// session.
					if (current(request) && cookie.equals(defaultWallet.cookie())
							&& cookie.equals(NativeApi.currentWebSessionCookie())) {
						openWalletMode("default");
					}
				});
			} catch (Exception ignored) {
			}
		});
	}

	/**
	 * The same cookie hand-off as a sign-in, but without navigation. It is used after the wallet
	 * screen finishes setting up a default wallet, and does nothing further when the cookie was
	 * not installed.
	 */
	private void completeDefaultWalletSetup() {
		String cookie = NativeAccount.webSessionCookie();
		if (cookie == null) return;
		CookieManager.getInstance().setCookie(NativeBackend.origin(),
				cookie + "; Path=/; Secure; HttpOnly; SameSite=Lax", installed -> {
					if (isFinishing() || isDestroyed() || !installed) return;
					if (webSurface != null) webSurface.reload();
					refreshNotificationAccount();
					walletBackupReminder.checkSoon();
				});
	}

	/**
	 * Priority order: an explicit post-sign-in target, then the remembered non-wallet screen if
	 * the user is still in wallet mode, otherwise a redraw in place so the header's sign-in button
	 * updates.
	 */
	private void returnAfterSignIn() {
		if (afterSignIn != null) {
			navigate(afterSignIn);
		} else if (WALLETS.equals(screen)) {
			navigate(bigOneScreen);
		} else {
			render();
		}
	}

	private void render() {
		// Incrementing here invalidates every outstanding async callback from earlier renders. The
		// new value is passed to this render's loaders.
		int request = ++requestId;
		// Only the wallet and notification screens are drawn natively; everything else uses the web surface.
		boolean useWebMode = !WALLETS.equals(screen) && !NOTIFICATIONS.equals(screen);
		// Web mode and wallet mode use the two-argument NativeBigOneViews constructor; the
		// notification screen uses the one-argument one.
		ui = useWebMode || WALLETS.equals(screen)
				? new NativeBigOneViews(this, true) : new NativeBigOneViews(this);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(ui.background);
		// On API 30 and later the root is padded by the system-bar and display-cutout insets so
		// that content does not draw under them. The insets are returned unconsumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			root.setOnApplyWindowInsetsListener((view, insets) -> {
				Insets bars = insets.getInsets(
						WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
				view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
				return insets;
			});
		}
		boolean walletMode = WALLETS.equals(screen);
		if (useWebMode) {
			// Web mode builds its own tree and calls setContentView itself, so nothing below runs
			// for it.
			showWebMode(root);
			return;
		}
		LinearLayout header = ui.row(root);
		header.setPadding(ui.dp(14), ui.dp(8), ui.dp(14), ui.dp(6));
		ImageView icon = new ImageView(this);
		icon.setImageResource(R.drawable.bigone_mark);
		icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		header.addView(icon, new LinearLayout.LayoutParams(ui.dp(34), ui.dp(34)));
		TextView title = ui.text(getString(R.string.app_name), 23, ui.text, true);
		title.setPadding(ui.dp(8), 0, 0, 0);
		if (walletMode) title.setText(R.string.native_wallet_mode);
		header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		// Read once per render. The header button's lambda captures this snapshot, so a sign-in or
		// sign-out only shows after the next render.
		String accountId = NativeAccount.accountId();
		if (!walletMode) {
			addHeaderAction(header, R.string.native_bigone_search, this::showSearch);
			addHeaderAction(header, accountId == null ? R.string.native_sign_in : R.string.native_bigone_account, () -> {
				if (accountId == null) signInFor(screen); else showAccount(accountId);
			});
		}
		// Cleared first so that a wallet-mode render does not keep a ticker view from an older
		// tree.
		ticker = null;
		if (!walletMode) {
			HorizontalScrollView tickerScroll = new HorizontalScrollView(this);
			tickerScroll.setHorizontalScrollBarEnabled(false);
			tickerScroll.setFillViewport(true);
			ticker = new LinearLayout(this);
			ticker.setGravity(Gravity.CENTER_VERTICAL);
			ticker.setPadding(ui.dp(14), 0, ui.dp(14), 0);
			ticker.setBackgroundColor(ui.surface);
			tickerScroll.addView(ticker, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
			root.addView(tickerScroll, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(42)));
			// Fills the ticker at once from the cached market snapshot, or with a loading label if
			// none has been loaded yet.
			updateTicker();
		}
		ScrollView scroll = new ScrollView(this);
		// A fixed view id lets the framework save and restore this scroll position with the
		// activity's view state.
		scroll.setId(R.id.native_bigone_scroll);
		scroll.setFillViewport(true);
		scroll.setClipToPadding(false);
		scroll.setPadding(ui.dp(14), ui.dp(5), ui.dp(14), ui.dp(12));
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(content);
		root.addView(scroll, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		// Bottom bar of five equal-weight buttons. The swap button has its own fixed colours and
		// opens the tradable-token picker instead of a screen.
		if (!walletMode) {
			LinearLayout nav = ui.row(root);
			nav.setPadding(ui.dp(8), ui.dp(5), ui.dp(8), ui.dp(6));
			nav.setBackgroundColor(ui.surface);
			addNav(nav, R.string.native_markets, MARKETS);
			addNav(nav, R.string.native_bigone_fans, COMMUNITY);
			Button swap = action(R.string.native_bigone_swap, false);
			swap.setTextColor(0xff2a1f00);
			ui.feedback(swap, ui.yellow, 13, 0);
			swap.setOnClickListener(view -> showSwap());
			addWeightedAction(nav, swap);
			addNav(nav, R.string.native_bigone_terminal, TERMINAL);
			addMode(nav, R.string.native_bigone_explore, false, this::showExplore);
		}
		LinearLayout pillRow = ui.row(root);
		pillRow.setPadding(ui.dp(14), ui.dp(4), ui.dp(14), ui.dp(6));
		pillRow.setBackgroundColor(ui.surface);
		// The pill's selected half is "markets" outside wallet mode and "wallet" inside it.
		addModePill(pillRow, !walletMode);
		// Set before the async load starts, so that loadScreen adds its views to a tree that is
		// already attached.
		setContentView(root);
		// While an external-wallet sign-in is running, a cancel button is placed first in the
		// content.
		if (!walletMode && externalWallet != null) {
			addButton(content, R.string.native_external_wallet_cancel, this::cancelExternalWallet);
		}
		if (walletMode) {
			// The entry action is taken once and cleared, so a later re-render of wallet mode does
			// not run it again.
			String action = walletEntryAction;
			walletEntryAction = null;
			NativeWalletScreen.show(this, content, this::authenticateSavedWallet, () -> navigate(bigOneScreen),
					action, this::completeDefaultWalletSetup, () -> {
						if (webSurface != null) webSurface.reload();
					});
			return;
		}
		// Snapshots the screen key for the background load, because `screen` can change before the
		// response arrives.
		String currentScreen = screen;
		// Any screen not listed falls through to the notification settings heading.
		int heading = MARKETS.equals(currentScreen) ? R.string.native_markets
				: DAILY_BP.equals(currentScreen) ? R.string.native_bigone_rewards
				: BIG_PASS.equals(currentScreen) ? R.string.native_pass_title
				: COMMUNITY.equals(currentScreen) ? R.string.native_bigone_community
				: TERMINAL.equals(currentScreen) ? R.string.native_bigone_terminal
				: R.string.notification_settings;
		if (MARKETS.equals(currentScreen)) addHomeIntro(content);
		TextView headingView = ui.text(getString(heading), 28, ui.text, true);
		headingView.setPadding(0, ui.dp(10), 0, ui.dp(8));
		content.addView(headingView);
		if (DAILY_BP.equals(currentScreen)) {
			addButton(content, R.string.native_pass_title, () -> navigate(BIG_PASS));
			// Rewards content loads on `network` and stops applying when this render is no longer
			// current.
			NativeRewards.showOverview(this, ui, content, network, () -> current(request));
			ui.card(content).addView(ui.text(getString(R.string.daily_bp), 20, ui.text, true));
		}
		if (NOTIFICATIONS.equals(currentScreen)) {
			addButton(content, R.string.native_system_notifications, this::openNotificationSettings);
			if (accountId != null) showReminderPreferences(content, accountId);
		}
		// Placeholder that loadScreen later replaces with a message or hides once results are
		// shown.
		TextView status = ui.text(getString(R.string.native_loading), 15, ui.muted, false);
		content.addView(status);
		// The load runs off the UI thread. It receives this render's id so stale results can be
		// dropped.
		network.execute(() -> loadScreen(request, currentScreen, content, status));
	}

	/**
	 * The web surface is created once and reused across renders. Each render detaches it from the
	 * old root and attaches it to the new one, together with a fresh phone navigation bar and mode
	 * pill.
	 */
	private void showWebMode(LinearLayout root) {
		ticker = null;
		if (webSurface == null) {
			webSurface = new BigOneWebSurface(this, this::openWalletMode, provider ->
					NativeXSignIn.begin(this, provider), this::showExplore, path -> {
				webPath = path;
				if (phoneNavigation != null) phoneNavigation.select(path);
				walletBackupReminder.checkSoon();
				if (!Objects.equals(NativeAccount.webSessionCookie(),
						NativeApi.currentWebSessionCookie())) {
					refreshNotificationAccount();
				}
			});
		}
		// A view can have only one parent; adding it to the new root while it is still attached to
		// the old one would throw IllegalStateException.
		ViewParent oldParent = webSurface.getParent();
		if (oldParent instanceof ViewGroup) ((ViewGroup) oldParent).removeView(webSurface);
		root.addView(webSurface, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		webSurface.refreshNativeWalletInventory();
		// Landing screens from push intents and the daily screen are mapped to web paths. Every
		// other web screen keeps whatever page the surface is already on.
		if (BP_LANDING.equals(screen)) {
			webSurface.openPath("/#daily-bp");
		} else if (BP_BONUS_LANDING.equals(screen)) {
			webSurface.openPath("/#bp-bonus");
		} else if (DAILY_BP.equals(screen)) {
			webSurface.openPath("/rewards");
		}
		// Tab taps go straight to the web surface. The new bar is selected from `webPath` so that
		// it matches the page on display.
		phoneNavigation = new BigOnePhoneNavigation(this, ui, webSurface::openPath,
				webSurface::openExplore);
		phoneNavigation.select(webPath);
		root.addView(phoneNavigation, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(57)));
		LinearLayout pillRow = ui.row(root);
		pillRow.setPadding(ui.dp(18), 0, ui.dp(18), ui.dp(2));
		pillRow.setBackgroundColor(ui.surface);
		addModePill(pillRow, true);
		setContentView(root);
	}

	/**
	 * Two-part switch between the markets side and wallet mode. Only the unselected half gets a
	 * click listener, so tapping the current mode does nothing.
	 */
	private void addModePill(LinearLayout row, boolean marketsMode) {
		LinearLayout shell = ui.row(row);
		shell.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		shell.setPadding(ui.dp(3), ui.dp(3), ui.dp(3), ui.dp(3));
		ui.feedback(shell, ui.surface, 28, ui.line);
		addModePillButton(shell, R.string.app_name, marketsMode,
				() -> navigate(MARKETS));
		addModePillButton(shell, R.string.native_wallet_mode, !marketsMode,
				() -> navigate(WALLETS));
	}

	private void addModePillButton(LinearLayout row, int label, boolean selected, Runnable action) {
		Button button = action(label, selected);
		button.setSelected(selected);
		ui.feedback(button, selected ? ui.accentSoft : ui.surface, 24, selected ? ui.accent : 0);
		if (!selected) button.setOnClickListener(view -> action.run());
		// Both the TextView and the View minimum heights are cleared so that the 40dp row height
		// from the layout params applies.
		button.setMinHeight(0);
		button.setMinimumHeight(0);
		row.addView(button, new LinearLayout.LayoutParams(0, ui.dp(40), 1f));
	}

	/**
	 * Back order: native screens return to markets, then the web surface's own history is used,
	 * and only then the default behaviour closes the activity.
	 */
	@Override public void onBackPressed() {
		if (WALLETS.equals(screen) || NOTIFICATIONS.equals(screen)) {
			navigate(MARKETS);
			return;
		}
		if (webSurface != null && webSurface.canGoBack()) {
			webSurface.goBack();
			return;
		}
		super.onBackPressed();
	}

	/**
	 * The dialog index order must stay in step with the labels array: 0 markets, 1 community, 2
	 * rewards, 3 notifications, 4 update check, 5 saved wallet, 6 external wallet.
	 */
	private void showExplore() {
		int[] labels = {R.string.native_markets, R.string.native_bigone_community, R.string.native_bigone_rewards,
				R.string.notification_settings, R.string.check_for_updates,
				R.string.native_saved_wallet_choice, R.string.native_external_wallet};
		String[] items = new String[labels.length];
		for (int i = 0; i < items.length; i++) items[i] = getString(labels[i]);
		new AlertDialog.Builder(this).setTitle(R.string.native_bigone_explore)
				.setItems(items, (dialog, which) -> {
					if (which == 0) navigate(MARKETS);
					else if (which == 1) navigate(COMMUNITY);
					else if (which == 2) navigate(DAILY_BP);
					else if (which == 3) navigate(NOTIFICATIONS);
					else if (which == 4) NativeAppUpdater.check(this);
					else if (which == 5) NativeWalletScreen.chooseForSignIn(this, this::authenticateSavedWallet, () -> navigate(WALLETS));
					else if (which == 6) confirmExternalWalletSignIn();
				})
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * The copy button puts the raw account id on the clipboard. Sign-out tears down all account
	 * state in order before redrawing.
	 */
	private void showAccount(String accountId) {
		new AlertDialog.Builder(this).setTitle(R.string.native_bigone_account)
				.setMessage(getString(R.string.native_account_id, accountId))
				.setNeutralButton(R.string.native_copy_account, (dialog, which) -> {
					android.content.ClipboardManager clipboard = getSystemService(android.content.ClipboardManager.class);
					if (clipboard != null) clipboard.setPrimaryClip(android.content.ClipData.newPlainText("BigOne Account ID", accountId));
				})
				.setPositiveButton(R.string.native_sign_out, (dialog, which) -> {
					// Sign-out order: cancel any external-wallet sign-in, drop a pending
					// permission request, suspend push for this account, clear the native session,
					// then expire the web cookie with Max-Age=0 so that the web surface is signed
					// out as well.
					endExternalWallet();
					pendingReminderPermission = null;
					PushRegistration.suspend(this, accountId);
					NativeAccount.signOut();
					CookieManager.getInstance().setCookie(NativeBackend.origin(),
							"bo_session=; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Lax", installed -> {
								if (webSurface != null && !isDestroyed()) webSurface.reload();
							});
					// Reconciling with a null account runs on `network`, after any request already
					// queued there.
					network.execute(() -> PushRegistration.reconcile(this, null));
					render();
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void confirmExternalWalletSignIn() {
		// Only one external-wallet sign-in can run at a time; a second request is ignored while
		// `externalWallet` is set.
		if (externalWallet != null) return;
		new AlertDialog.Builder(this).setTitle(R.string.native_external_wallet)
				.setMessage(R.string.native_external_wallet_consent)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.native_external_wallet_continue,
						(dialog, which) -> openExternalWallet())
				.show();
	}

	/**
	 * Opens the external wallet app. If no app can handle it, or the launch is refused, it cancels
	 * and shows a toast. Otherwise it stores the wallet and runs the blocking sign-in on
	 * `walletWorker`.
	 */
	private void openExternalWallet() {
		NativeExternalWallet wallet = new NativeExternalWallet();
		try {
			wallet.open(this);
		} catch (ActivityNotFoundException | SecurityException error) {
			wallet.cancel();
			Toast.makeText(this, R.string.native_external_wallet_missing,
					Toast.LENGTH_LONG).show();
			return;
		}
		// Stored before render so that the new tree shows the cancel button.
		externalWallet = wallet;
		render();
		walletWorker.execute(() -> {
			boolean signedIn;
			try {
				wallet.signIn();
				signedIn = true;
			} catch (Exception error) {
				signedIn = false;
			} finally {
				// The wallet connection is always closed, whether sign-in succeeded or threw.
				wallet.close();
			}
			boolean finished = signedIn;
			runOnUiThread(() -> {
				// The identity check drops the result when the sign-in was cancelled or replaced
				// meanwhile, because endExternalWallet nulls the field.
				if (wallet != externalWallet || isFinishing() || isDestroyed()) return;
				externalWallet = null;
				if (finished) completeWalletSignIn();
				else render();
				Toast.makeText(this, finished ? R.string.native_external_wallet_done
								: R.string.native_external_wallet_failed,
						Toast.LENGTH_LONG).show();
			});
		});
	}

	private void cancelExternalWallet() {
		endExternalWallet();
		if (!isFinishing() && !isDestroyed()) render();
	}

	/**
	 * Cancels the active sign-in and clears the field. Its worker callback then fails the identity
	 * check and does nothing.
	 */
	private void endExternalWallet() {
		NativeExternalWallet active = externalWallet;
		if (active == null) return;
		active.cancel();
		externalWallet = null;
	}

	/**
	 * Runs on `network`. It picks the endpoint for the snapshotted screen, fetches JSON, and posts
	 * one UI update that fills `content` below `status`. If the render has been superseded, the
	 * update exits without touching anything.
	 */
	private void loadScreen(int request, String currentScreen, LinearLayout content, TextView status) {
		try {
			boolean markets = MARKETS.equals(currentScreen);
			boolean notifications = NOTIFICATIONS.equals(currentScreen);
			boolean community = COMMUNITY.equals(currentScreen);
			boolean bigPass = BIG_PASS.equals(currentScreen);
			boolean terminal = TERMINAL.equals(currentScreen);
			boolean signedIn = NativeAccount.accountId() != null;
			// The notification feed needs an account, so signed-out users get a prompt and a
			// sign-in button that returns them here.
			if (notifications && !signedIn) {
				runOnUiThread(() -> {
					if (!current(request)) return;
					status.setText(R.string.native_notifications_sign_in);
					addButton(content, R.string.native_sign_in, () -> signInFor(NOTIFICATIONS));
				});
				return;
			}
			String room = terminalRoom;
			String server = terminalServer;
			// Builds the community path from the chosen scope. For example, "following" while
			// signed in gives "/api/fans/posts?scope=following", "following" while signed out
			// falls back to plain "/api/fans/posts", and "ranked" gives "?rank=1".
			String communityPath = "/api/fans/posts" + ("following".equals(communityScope)
					? (signedIn ? "?scope=following" : "") : "ranked".equals(communityScope) ? "?rank=1" : "");
			// The trading floor exists only on the "hq" server, so a "floor" room on any other
			// server is loaded as an ordinary room.
			boolean mainTerminal = terminal && "hq".equals(server);
			boolean feeds = terminal && "feeds".equals(room);
			boolean floor = terminal && mainTerminal && "floor".equals(room);
			// Server and room are URL-encoded because they come from server data and user choices.
			String terminalPath = "/api/terminal?server=" + Uri.encode(server) + "&room=" + Uri.encode(room);
				// Endpoint choice in priority order: markets, notifications, community, terminal,
				// pass, and the daily screen as the fallback. When signed in, most screens go
				// through NativeAccount.request; otherwise they use the public NativeApi.get.
				JSONObject data = markets ? NativeApi.get("/api/markets/tokens")
					: notifications ? NativeAccount.request("/api/notifications?tab=following", null)
					: community ? (signedIn ? NativeAccount.request(communityPath, null) : NativeApi.get(communityPath))
					: terminal ? (floor ? NativeApi.get("/api/terminal/floor") : feeds ? NativeApi.get("/api/markets/live")
					: (signedIn ? NativeAccount.request(terminalPath, null) : NativeApi.get(terminalPath)))
					: bigPass ? (signedIn ? NativeAccount.request("/api/pass", null) : NativeApi.get("/api/pass"))
					: (signedIn ? NativeAccount.request("/api/bp/daily", null) : NativeApi.get("/api/bp/daily"));
				runOnUiThread(() -> {
					if (!current(request)) return;
					if (markets) {
						JSONArray tokens = data.optJSONArray("tokens");
						// Markets count as unavailable unless the response says it is ready and
						// includes a non-empty token list. The cached snapshot is kept in that
						// case.
						if (!data.optBoolean("ready", false) || tokens == null || tokens.length() == 0) {
							status.setText(R.string.native_markets_unavailable);
							return;
						}
						marketSnapshot = tokens;
						updateTicker();
						status.setVisibility(View.GONE);
						addMarkets(content, tokens);
					} else if (community) {
						// Community actions are added before checking for posts, so writing and
						// polls stay reachable even when the feed is empty.
						addButton(content, R.string.native_community_feed, this::chooseCommunityFeed);
						addButton(content, R.string.native_community_write, () -> { if (NativeAccount.accountId() == null) signInFor(COMMUNITY); else composeCommunity(); });
						addButton(content, R.string.native_community_poll_create, this::composeCommunityPoll);
						addButton(content, R.string.native_community_more_formats, this::chooseCommunityFormat);
						JSONArray posts = data.optJSONArray("posts");
						if (posts == null || posts.length() == 0) {
							status.setText(R.string.native_bigone_community_empty);
							return;
						}
						status.setVisibility(View.GONE);
						addCommunity(content, posts);
					} else if (terminal) {
						addButton(content, R.string.native_terminal_discover, this::chooseTerminalServer);
						addButton(content, R.string.native_terminal_rooms, this::chooseTerminalRoom);
						addButton(content, R.string.native_terminal_search, this::searchTerminal);
						// Membership and member-list buttons apply only to non-hq servers, and
						// joining or leaving also needs an account.
						if (!mainTerminal) {
							addButton(content, R.string.native_terminal_members, () -> showTerminalMembers(server));
							if (signedIn) addButton(content, R.string.native_terminal_membership, () -> chooseTerminalMembership(server));
						}
						JSONArray trades = data.optJSONArray("trades");
						if (floor) showTradingFloor(content, status, trades);
						else if (!feeds) showTerminalRoom(content, status, server, room, data);
						else {
							addButton(content, R.string.native_terminal_feed_filters, this::chooseTerminalFeedFilter);
							// The whales filter (3) reads a separate array. The other filters read
							// "trades" and are applied row by row in addTrades.
							JSONArray visible = data.optJSONArray(terminalFeedFilter == 3 ? "whales" : "trades");
							if (visible == null || visible.length() == 0) {
								status.setText(R.string.native_bigone_terminal_empty);
								return;
							}
							status.setVisibility(View.GONE);
							addTrades(content, visible, data.optJSONObject("labels"));
						}
					} else if (bigPass) {
						// A pass response without a "types" array is treated as a load failure.
						if (data.optJSONArray("types") == null) {
							status.setText(R.string.native_load_error);
							return;
						}
						status.setVisibility(View.GONE);
						addButton(content, R.string.native_bigone_rewards, () -> navigate(DAILY_BP));
						NativeRewards.showPass(this, ui, content, data, network,
								() -> current(request), this::render);
					} else if (!notifications) {
						// Daily-reward checks in order: the feature is available, the user is
						// signed in, and the reward has not already been claimed. Only then is the
						// claim button shown.
						if (!data.optBoolean("available", false)) {
							status.setText(R.string.native_daily_paused);
							return;
						}
						if (!signedIn) {
							status.setText(R.string.native_daily_account_needed);
							addButton(content, R.string.native_sign_in, () -> signInFor(DAILY_BP));
							return;
						}
						if (data.optBoolean("claimed", false)) {
							status.setText(R.string.native_daily_claimed);
							return;
						}
						status.setText(R.string.native_daily_ready);
						addButton(content, R.string.native_claim, () -> claim(request, status));
					} else {
						// Notification items are inserted directly after the status line, keeping
						// their order through the moving position. At most 40 are taken, and
						// entries with blank text are skipped.
						if (data.has("error")) {
							status.setText(R.string.native_load_error);
							return;
						}
						JSONArray items = data.optJSONArray("items");
						status.setText(items == null || items.length() == 0
								? R.string.native_notifications_empty : R.string.notification_settings);
						if (items != null) {
							int position = content.indexOfChild(status) + 1;
							for (int i = 0; i < Math.min(items.length(), 40); i++) {
								JSONObject item = items.optJSONObject(i);
								if (item == null || item.optString("text").isEmpty()) continue;
								TextView row = text(item.optString("text"), 16);
								row.setPadding(0, 10, 0, 10);
								content.addView(row, position++);
							}
						}
					}
				});
			} catch (Exception error) {
				runOnUiThread(() -> {
					if (!current(request)) return;
					status.setText(R.string.native_load_error);
					addButton(content, R.string.native_refresh, () -> navigate(currentScreen));
				});
			}
	}

	/**
	 * Redraws the trending strip from `marketSnapshot`, showing the eight best-ranked tokens. A
	 * tap on an item opens the token sheet.
	 */
	private void updateTicker() {
		ticker.removeAllViews();
		TextView label = ui.text(getString(R.string.native_bigone_trending), 13, ui.muted, true);
		label.setPadding(0, 0, ui.dp(14), 0);
		ticker.addView(label);
		if (marketSnapshot == null) {
			ticker.addView(ui.text(getString(R.string.native_loading), 12, ui.muted, false));
			return;
		}
		ArrayList<JSONObject> ranked = rankedTokens(marketSnapshot);
		for (int i = 0; i < Math.min(8, ranked.size()); i++) {
			JSONObject token = ranked.get(i);
			TextView item = ui.text(token.optString("symbol") + "  " + NativeBigOneViews.price(token.optDouble("priceUsd")), 13, ui.text, true);
			item.setPadding(0, 0, ui.dp(18), 0);
			item.setMinimumHeight(ui.dp(42));
			item.setGravity(Gravity.CENTER_VERTICAL);
			item.setOnClickListener(view -> showToken(token));
			ticker.addView(item);
		}
	}

	/**
	 * Keeps tokens that have a non-blank symbol and a non-null "trendRank" (JSONObject.isNull is
	 * also true for a missing key), then sorts by ascending rank. For example, ranks 3, 1 and a
	 * non-numeric value come out as 1, 3, then the non-numeric one, because it defaults to
	 * Double.MAX_VALUE.
	 */
	private static ArrayList<JSONObject> rankedTokens(JSONArray tokens) {
		ArrayList<JSONObject> ranked = new ArrayList<>();
		for (int i = 0; i < tokens.length(); i++) {
			JSONObject token = tokens.optJSONObject(i);
			if (token != null && !token.optString("symbol").trim().isEmpty() && !token.isNull("trendRank")) ranked.add(token);
		}
		ranked.sort(Comparator.comparingDouble(token -> token.optDouble("trendRank", Double.MAX_VALUE)));
		return ranked;
	}

	private void addHomeIntro(LinearLayout content) {
		LinearLayout social = ui.card(content);
		social.addView(ui.text("SOCIAL TRADING ON SOLANA", 12, ui.yellow, true));
		TextView headline = ui.text("Spot the move.\nTrade it. Post it.", 31, ui.text, true);
		android.text.SpannableString spanned = new android.text.SpannableString(headline.getText());
		// The accent span covers exactly the "Trade it." substring of the headline, so the two
		// literals must stay the same or indexOf returns -1.
		int accentStart = spanned.toString().indexOf("Trade it.");
		spanned.setSpan(new ForegroundColorSpan(ui.yellow), accentStart, accentStart + "Trade it.".length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		headline.setText(spanned);
		headline.setPadding(0, ui.dp(9), 0, ui.dp(8));
		social.addView(headline);
		social.addView(ui.text("Follow whale moves, trade from your wallet and share verified trades on Big Fans.",
				16, ui.text, false));
		addButton(social, R.string.native_bigone_fans, () -> navigate(COMMUNITY));
		LinearLayout rewards = ui.card(content);
		rewards.addView(ui.text("Your BigOne", 20, ui.text, true));
		addButton(rewards, R.string.native_bigone_rewards, () -> navigate(DAILY_BP));
		addButton(rewards, R.string.native_pass_title, () -> navigate(BIG_PASS));
	}

	/**
	 * Adds a "hot now" card with the top three ranked tokens, then a tracked list of the first 60
	 * array entries in server order. Skipped entries still count toward the 60.
	 */
	private void addMarkets(LinearLayout content, JSONArray tokens) {
		ArrayList<JSONObject> ranked = rankedTokens(tokens);
		if (!ranked.isEmpty()) {
			LinearLayout section = ui.card(content);
			section.addView(ui.text(getString(R.string.native_bigone_hot_now), 19, ui.text, true));
			for (int i = 0; i < Math.min(3, ranked.size()); i++) addMarketRow(section, ranked.get(i));
		}
		LinearLayout section = ui.card(content);
		section.addView(ui.text(getString(R.string.native_bigone_tracked_tokens), 19, ui.text, true));
		for (int i = 0; i < Math.min(tokens.length(), 60); i++) {
			JSONObject token = tokens.optJSONObject(i);
			if (token == null || token.optString("symbol").trim().isEmpty()) continue;
			addMarketRow(section, token);
		}
	}

	private void addMarketRow(LinearLayout section, JSONObject token) {
		String symbol = token.optString("symbol");
		LinearLayout row = ui.row(section);
		row.setMinimumHeight(ui.dp(57));
		row.setPadding(ui.dp(5), ui.dp(6), ui.dp(5), ui.dp(6));
		ui.feedback(row, ui.surface, 9, 0);
		row.setFocusable(true);
		row.setOnClickListener(view -> showToken(token));
		LinearLayout col = new LinearLayout(this);
		col.setOrientation(LinearLayout.VERTICAL);
		row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		col.addView(ui.text(symbol, 17, ui.text, true));
		col.addView(ui.text(token.optString("name", symbol), 12, ui.muted, false));
		LinearLayout price = new LinearLayout(this);
		price.setOrientation(LinearLayout.VERTICAL);
		price.setGravity(Gravity.END);
		row.addView(price, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		price.addView(ui.text(NativeBigOneViews.price(token.optDouble("priceUsd")), 15, ui.text, true));
		// optDouble yields NaN when the change is missing, and the finite check then leaves the
		// label out. A change of -3.456 is shown as "-3.46%" in the down colour, and 2 as
		// "+2.00%".
		double change = token.optDouble("change24h");
		if (Double.isFinite(change))
			price.addView(ui.text(String.format(Locale.US, "%+.2f%%", change), 12, change < 0 ? ui.down : ui.up, true));
	}

	/**
	 * Shows a dialog for one token with its price. When both mint and pool are valid addresses, it
	 * loads up to 96 fifteen-minute candles (24 hours) on `network` and draws them into the chart
	 * card.
	 */
	private void showToken(JSONObject token) {
		String symbol = token.optString("symbol");
		String mint = token.optString("mint");
		String pool = token.optString("pool");
		// Captured so that the sheet keeps the styling of the render that opened it, even if a
		// later render replaces `ui`.
		NativeBigOneViews sheetUi = ui;
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(sheetUi.dp(14), sheetUi.dp(8), sheetUi.dp(14), sheetUi.dp(6));
		layout.setBackgroundColor(sheetUi.background);
		LinearLayout chartCard = sheetUi.card(layout);
		chartCard.addView(sheetUi.text(NativeBigOneViews.price(token.optDouble("priceUsd")), 26, sheetUi.text, true));
		TextView status = sheetUi.text(getString(R.string.native_bigone_chart_empty), 14, sheetUi.muted, false);
		chartCard.addView(status);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(token.optString("name", symbol)).setView(layout)
				.setNegativeButton(android.R.string.ok, null);
		if (NativeTradeQuote.supports(mint)) {
			builder.setPositiveButton(R.string.native_trade_quote, (dialog, which) ->
					NativeTradeQuote.show(this, network, mint, symbol));
		}
		AlertDialog dialog = builder.show();
		// The chart loads only when both values pass the address pattern. That also means only
		// letters and digits are concatenated, unencoded, into the candle query.
		if (!solanaAddress(mint) || !solanaAddress(pool)) return;
		status.setText(R.string.native_loading);
		network.execute(() -> {
			ArrayList<NativeBigOneViews.Candle> candles = new ArrayList<>();
			try {
				JSONObject response = NativeApi.get("/api/fans/candles?pool=" + pool
						+ "&mint=" + mint + "&tf=15m");
				JSONArray raw = response.optJSONArray("candles");
				if (raw != null) {
					// Takes only the newest 96 entries. For example, 150 raw candles start at
					// index 54. Candles that fail Candle.valid are dropped.
					int first = Math.max(0, raw.length() - 96);
					for (int i = first; i < raw.length(); i++) {
						JSONObject item = raw.optJSONObject(i);
						if (item == null) continue;
						double open = item.optDouble("o");
						double high = item.optDouble("h");
						double low = item.optDouble("l");
						double close = item.optDouble("c");
						if (NativeBigOneViews.Candle.valid(open, high, low, close))
							candles.add(new NativeBigOneViews.Candle(open, high, low, close));
					}
				}
			} catch (Exception ignored) {}
			NativeBigOneViews.Candle[] data = candles.toArray(new NativeBigOneViews.Candle[0]);
			runOnUiThread(() -> {
				// Staleness is judged by whether the dialog is still showing, not by requestId, so
				// the chart still appears after a re-render as long as the sheet is open.
				if (isFinishing() || isDestroyed() || !dialog.isShowing()) return;
				// A chart needs at least two candles; otherwise the empty message stays. The
				// status line shows the latest close.
				if (data.length < 2) {
					status.setText(R.string.native_bigone_chart_empty);
					return;
				}
				status.setText(getString(R.string.native_bigone_chart_range,
						NativeBigOneViews.price(data[data.length - 1].close())));
				chartCard.addView(sheetUi.chart(data), new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, sheetUi.dp(180)));
			});
		});
	}

	private static boolean solanaAddress(String value) {
		return value.matches("[1-9A-HJ-NP-Za-km-z]{32,44}");
	}

	private void showSearch() {
		EditText field = new EditText(this);
		field.setSingleLine(true);
		field.setHint(R.string.native_bigone_search_hint);
		new AlertDialog.Builder(this).setTitle(R.string.native_bigone_search).setView(field)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.native_bigone_search, (dialog, which) -> {
					// The query is lower-cased with Locale.ROOT, like the searchable text in
					// findTokens, so matching does not depend on the device locale.
					String query = field.getText().toString().trim().toLowerCase(Locale.ROOT);
					if (!query.isEmpty()) findTokens(query, false);
				}).show();
	}

	/**
	 * An empty query matches every token, so swap lists up to 25 tokens that NativeTradeQuote
	 * supports.
	 */
	private void showSwap() { findTokens("", true); }

	/**
	 * Searches symbol, name and mint of the cached snapshot, or of a fresh fetch when none is
	 * cached, and returns at most 25 matches. The picker is dropped if a render happened
	 * meanwhile.
	 */
	private void findTokens(String query, boolean tradableOnly) {
		JSONArray local = marketSnapshot;
		int request = requestId;
		network.execute(() -> {
			JSONArray source = local;
			if (source == null) {
				try { source = NativeApi.get("/api/markets/tokens").optJSONArray("tokens"); }
				catch (Exception ignored) {}
			}
			ArrayList<JSONObject> matches = new ArrayList<>();
			if (source != null) for (int i = 0; i < source.length() && matches.size() < 25; i++) {
				JSONObject token = source.optJSONObject(i);
				if (token == null) continue;
				String searchable = token.optString("symbol") + " " + token.optString("name")
						+ " " + token.optString("mint");
				if ((!tradableOnly || NativeTradeQuote.supports(token.optString("mint")))
						&& searchable.toLowerCase(Locale.ROOT).contains(query)) matches.add(token);
			}
			runOnUiThread(() -> {
				if (!current(request)) return;
				String[] labels = matches.stream()
						.map(token -> token.optString("symbol") + " · "
								+ token.optString("name")).toArray(String[]::new);
				AlertDialog.Builder picker = new AlertDialog.Builder(this)
						.setTitle(tradableOnly ? R.string.native_bigone_swap
								: R.string.native_bigone_search)
						.setNegativeButton(android.R.string.ok, null);
				if (labels.length == 0) {
					picker.setMessage(R.string.native_bigone_search_empty);
				} else {
					picker.setItems(labels, (dialog, index) -> {
						JSONObject token = matches.get(index);
						if (tradableOnly) {
							NativeTradeQuote.show(this, network, token.optString("mint"),
									token.optString("symbol"));
						} else showToken(token);
					});
				}
				picker.show();
			});
		});
	}

		/**
		 * The search button queries discovery with the trimmed text, which is capped at 40
		 * characters. The neutral button passes null to list the user's own servers.
		 */
		private void chooseTerminalServer() {
			EditText field = new EditText(this);
			field.setSingleLine(true);
			field.setHint(R.string.native_terminal_discover_hint);
			field.setFilters(new android.text.InputFilter[]{
					new android.text.InputFilter.LengthFilter(40)});
			new AlertDialog.Builder(this).setTitle(R.string.native_terminal_discover)
					.setView(field).setNeutralButton(R.string.native_terminal_my_servers,
							(dialog, which) -> discoverTerminalServers(null))
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(R.string.native_bigone_search, (dialog, which) ->
							discoverTerminalServers(field.getText().toString().trim()))
					.show();
		}

		/**
		 * A null query reads the "servers" list; a text query reads "mine", "member" and "popular"
		 * in that order. "hq" is always listed first.
		 */
		private void discoverTerminalServers(String query) {
			int request = requestId;
			String path = query == null ? "/api/terminal?servers=1"
					: "/api/terminal?discover=1&q=" + Uri.encode(query);
			network.execute(() -> {
				JSONObject response;
				try { response = readSocial(path); } catch (Exception error) { response = null; }
				JSONObject data = response;
				runOnUiThread(() -> {
					if (!current(request)) return;
					if (data == null) {
						Toast.makeText(this, R.string.native_load_error, Toast.LENGTH_LONG).show();
						return;
					}
					// Insertion order decides list order. A server that appears in several lists
					// keeps its first position, but the last name seen wins. ids and names come
					// from the same map, so they stay index-aligned.
					java.util.Map<String, String> servers = new java.util.LinkedHashMap<>();
					java.util.Set<String> joined = new java.util.HashSet<>();
					servers.put("hq", getString(R.string.native_terminal_hq));
					String[] keys = query == null ? new String[]{"servers"}
							: new String[]{"mine", "member", "popular"};
					for (String key : keys) {
						JSONArray list = data.optJSONArray(key);
						if (list == null) continue;
						for (int i = 0; i < list.length(); i++) {
							JSONObject server = list.optJSONObject(i);
							// Servers whose "on" flag is false, or whose id is not an address, are
							// skipped. A missing "on" flag counts as enabled.
							if (server == null || !server.optBoolean("on", true)) continue;
							String id = server.optString("id");
							if (!solanaAddress(id)) continue;
							servers.put(id, server.optString("name", id));
							if (server.optBoolean("joined")) joined.add(id);
						}
					}
					String[] ids = servers.keySet().toArray(new String[0]);
					String[] names = servers.values().toArray(new String[0]);
					new AlertDialog.Builder(this).setTitle(R.string.native_terminal_discover)
							.setItems(names, (dialog, which) -> showTerminalEntry(ids[which],
									names[which], joined.contains(ids[which])))
							.setNegativeButton(android.R.string.cancel, null).show();
				});
		});
	}

	private void chooseTerminalRoom() {
		chooseTerminalRoom(terminalServer);
	}

	/**
	 * Loads a server's details and offers its rooms. Choosing one sets both server and room and
	 * re-renders. A managing account also gets a settings button that reopens this chooser when it
	 * finishes.
	 */
	private void chooseTerminalRoom(String server) {
		int request = requestId;
		String account = NativeAccount.accountId();
		network.execute(() -> {
			JSONObject data;
			try { data = readSocial("/api/terminal?server=" + Uri.encode(server)); }
			catch (Exception error) { data = null; }
			JSONObject response = data;
			runOnUiThread(() -> {
				if (!current(request)) return;
				JSONObject details = response == null ? null : response.optJSONObject("server");
				JSONArray array = details == null ? null : details.optJSONArray("rooms");
				ArrayList<String> availableRooms = new ArrayList<>();
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						String room = array.optString(i);
						// Room names must be 1 to 30 lowercase letters, digits or hyphens. "swap"
						// is never offered, and "floor" only on "hq".
						if (room.matches("[a-z0-9-]{1,30}") && !"swap".equals(room)
								&& (!"floor".equals(room) || "hq".equals(server))) availableRooms.add(room);
					}
				}
				// Management is offered only if the account has not changed since the request
				// started, the server grants "manage", and a settings object is present.
				boolean managed = account != null && account.equals(NativeAccount.accountId())
						&& details != null && details.optBoolean("manage")
						&& details.optJSONObject("settings") != null;
				if (availableRooms.isEmpty() && !managed) {
					Toast.makeText(this, R.string.native_terminal_no_messages, Toast.LENGTH_LONG).show();
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.native_terminal_rooms)
						.setItems(availableRooms.stream().map(name -> "floor".equals(name)
								? getString(R.string.native_terminal_trading_floor) : name)
								.toArray(String[]::new), (choice, which) -> {
							terminalServer = server;
							terminalRoom = availableRooms.get(which);
							render();
						}).setNegativeButton(android.R.string.cancel, null);
				if (managed) builder.setNeutralButton(R.string.native_terminal_settings, (choice, which) ->
						NativeTerminalAdmin.settings(this, network, server, account, details,
								() -> current(request), () -> chooseTerminalRoom(server)));
				builder.show();
			});
		});
	}

	private void showTerminalEntry(String server, String name, boolean joined) {
		String account = NativeAccount.accountId();
		// For "hq", or when signed out, it goes straight to the room list because there is no
		// membership to manage.
		if ("hq".equals(server) || account == null) {
			chooseTerminalRoom(server);
			return;
		}
		if (!solanaAddress(server)) return;
		int action = joined ? R.string.native_terminal_leave : R.string.native_terminal_join;
		new AlertDialog.Builder(this).setTitle(name).setItems(new String[]{
				getString(R.string.native_terminal_rooms), getString(action)}, (dialog, which) -> {
			if (which == 0) chooseTerminalRoom(server);
			else confirmTerminalMembership(server, account, !joined);
		}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Fetches the account's server list to learn the current joined state before offering join or
	 * leave. A server missing from that list counts as not joined, so join is offered.
	 */
	private void chooseTerminalMembership(String server) {
		String account = NativeAccount.accountId();
		if (account == null || !solanaAddress(server)) return;
		int request = requestId;
		network.execute(() -> {
			JSONArray servers;
			try { servers = NativeAccount.requestFor(account,
					"/api/terminal?servers=1", null).getJSONArray("servers"); }
			catch (Exception error) { servers = null; }
			JSONArray data = servers;
			runOnUiThread(() -> {
				if (!current(request) || !account.equals(NativeAccount.accountId())) return;
				if (data == null) {
					Toast.makeText(this, R.string.native_load_error, Toast.LENGTH_LONG).show();
					return;
				}
				boolean currentlyJoined = false;
				for (int i = 0; i < data.length(); i++) {
					JSONObject item = data.optJSONObject(i);
					if (item != null && server.equals(item.optString("id"))) {
						currentlyJoined = item.optBoolean("joined");
						break;
					}
				}
				confirmTerminalMembership(server, account, !currentlyJoined);
			});
		});
	}

	private void confirmTerminalMembership(String server, String account, boolean join) {
		int message = join ? R.string.native_terminal_join : R.string.native_terminal_leave;
		new AlertDialog.Builder(this).setTitle(R.string.native_terminal_membership)
				.setMessage(message).setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(message, (dialog, which) -> changeTerminalMembership(
						server, account, join)).show();
	}

	/**
	 * Sends a join or leave action and treats it as done only if the response echoes "joined" or
	 * "left". Afterwards a newly joined other server opens its rooms, and leaving the current
	 * server resets to "hq"/"general". Leaving some other server only returns.
	 */
	private void changeTerminalMembership(String server, String account, boolean join) {
		int request = requestId;
		network.execute(() -> {
			boolean changed;
			try {
				JSONObject action = new JSONObject().put(join ? "join" : "leave", server);
				JSONObject result = NativeAccount.requestFor(account,
						"/api/terminal", action);
				changed = result.optBoolean(join ? "joined" : "left");
			} catch (Exception error) {
				changed = false;
			}
			boolean finished = changed;
			runOnUiThread(() -> {
				// Results are ignored if a render happened or a different account signed in during
				// the request.
				if (!current(request) || !account.equals(NativeAccount.accountId())) return;
				if (!finished) {
					Toast.makeText(this, R.string.native_terminal_action_failed,
							Toast.LENGTH_LONG).show();
				} else if (join && !server.equals(terminalServer)) {
					chooseTerminalRoom(server);
				} else if (server.equals(terminalServer)) {
					if (!join) {
						terminalServer = "hq";
						terminalRoom = "general";
					}
					render();
				}
			});
		});
	}

	/**
	 * Lists member labels one per line: profile name, else handle, else a shortened address. For
	 * example, an address starting "ABCDEF" and ending "WXYZ" is shown as "ABCDEF…WXYZ".
	 */
	private void showTerminalMembers(String server) {
		if (!solanaAddress(server)) return;
		int request = requestId;
		network.execute(() -> {
			JSONObject data;
			try { data = readSocial("/api/terminal?members="
					+ Uri.encode(server)); }
			catch (Exception error) { data = null; }
			JSONObject response = data;
			runOnUiThread(() -> {
				if (!current(request)) return;
				if (response == null) {
					Toast.makeText(this, R.string.native_load_error, Toast.LENGTH_LONG).show();
					return;
				}
				JSONObject profiles = response.optJSONObject("who");
				JSONArray wallets = response.optJSONArray("wallets");
				StringBuilder message = new StringBuilder();
				if (wallets != null) for (int i = 0; i < wallets.length(); i++) {
					String wallet = wallets.optString(i);
					if (!solanaAddress(wallet)) continue;
					JSONObject person = profiles == null ? null : profiles.optJSONObject(wallet);
					String label = person == null ? "" : person.optString("name",
							person.optString("handle"));
					if (message.length() > 0) message.append('\n');
					// optString can return the literal text "null" for a JSON null, so that value
					// also falls back to the shortened address.
					message.append(label.trim().isEmpty() || "null".equals(label)
							? wallet.substring(0, 6) + "…" + wallet.substring(wallet.length() - 4)
							: label);
				}
				new AlertDialog.Builder(this).setTitle(R.string.native_terminal_members)
						.setMessage(message.length() == 0 ? response.optString("reason",
								getString(R.string.native_terminal_no_members)) : message.toString())
						.setPositiveButton(android.R.string.ok, null).show();
			});
		});
	}

	/**
	 * Sets the status from the room's "access" object. Without read access it shows the server's
	 * reason and stops. With post access it adds a writer: a callout composer in "callouts",
	 * otherwise a plain 500-character message.
	 */
	private void showTerminalRoom(LinearLayout content, TextView status, String server, String room,
			JSONObject data) {
		JSONObject access = data.optJSONObject("access");
		status.setText(access != null && access.optBoolean("read") ? getString(R.string.native_terminal_room_title, room)
				: access == null ? getString(R.string.native_load_error)
						: access.optString("reason", getString(R.string.native_load_error)));
		if (access == null || !access.optBoolean("read")) return;
		if (access.optBoolean("post") && "callouts".equals(room)) {
			addButton(content, R.string.native_terminal_callout_create, () -> composeTerminalCallout(server));
		} else if (access.optBoolean("post")) {
			addButton(content, R.string.native_terminal_write, () -> composeMessage("/api/terminal",
					R.string.native_terminal_write, 500, text -> new JSONObject().put("send",
					new JSONObject().put("server", server).put("room", room).put("text", text)), this::render));
		}
			// Passes the server, the caller's own wallet ("me") and the moderate flag so that
			// per-message delete and moderation buttons can be chosen.
			addTerminalMessages(content, data.optJSONArray("messages"),
					data.optJSONObject("who"), server, data.optString("me"),
					access.optBoolean("moderate"));
	}

	private void composeTerminalCallout(String server) {
		// Only "hq" or a valid server address is accepted.
		if (!"hq".equals(server) && !solanaAddress(server)) return;
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		EditText mint = new EditText(this);
		mint.setSingleLine(true);
		mint.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(44)});
		mint.setHint(R.string.native_terminal_callout_mint);
		form.addView(mint);
		CheckBox chart = new CheckBox(this);
		chart.setText(R.string.native_terminal_callout_include_chart);
			form.addView(chart);
				// The mint check runs inside encode. Its IllegalArgumentException becomes a field
				// error in composeMessage, and the dialog stays open.
				composeMessage("/api/terminal", R.string.native_terminal_callout_create, 500, form, text -> {
					String address = mint.getText().toString().trim();
					if (!solanaAddress(address)) throw new IllegalArgumentException(
							getString(R.string.native_terminal_callout_bad_mint));
					return new JSONObject().put("callout", new JSONObject().put("server", server)
							.put("mint", address).put("text", text)
							.put("chart", chart.isChecked()));
				}, this::render);
		}

	/**
	 * Lists up to 60 floor entries. Entries need a valid mint, a finite non-negative SOL amount
	 * and a side of "buy" or "sell". The symbol falls back to the first six characters of the
	 * mint.
	 */
	private void showTradingFloor(LinearLayout content, TextView status, JSONArray trades) {
		status.setText(R.string.native_terminal_trading_floor);
		addButton(content, R.string.native_refresh, this::render);
		if (trades == null || trades.length() == 0) {
			content.addView(ui.text(getString(R.string.native_bigone_terminal_empty), 14, ui.muted, false));
			return;
		}
		NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
		format.setMaximumFractionDigits(6);
		for (int i = 0; i < Math.min(trades.length(), 60); i++) {
			JSONObject item = trades.optJSONObject(i);
			if (item == null) continue;
			String mint = item.optString("mint");
			String side = item.optString("side");
			double sol = item.optDouble("sol");
			if (!solanaAddress(mint) || !Double.isFinite(sol) || sol < 0
					|| (!"buy".equals(side) && !"sell".equals(side))) continue;
			String symbol = item.optString("symbol", mint.substring(0, 6));
			JSONObject who = item.optJSONObject("user");
			String name = who == null ? "" : who.optString("name");
			boolean buy = "buy".equals(side);
			LinearLayout row = ui.card(content);
			row.addView(ui.text(symbol, 17, ui.text, true));
			if (!name.isEmpty()) row.addView(ui.text(name, 13, ui.muted, false));
			row.addView(ui.text(getString(buy ? R.string.native_bigone_trade_buy
					: R.string.native_bigone_trade_sell, format.format(sol)), 14,
					buy ? ui.up : ui.down, true));
			addButton(row, R.string.native_trade_buy, () ->
					NativeTradeQuote.show(this, network, mint, symbol));
		}
	}

	/**
	 * Variant for search results. With no server, the delete and moderation buttons are never
	 * added.
	 */
	private void addTerminalMessages(LinearLayout content, JSONArray messages, JSONObject people) {
		addTerminalMessages(content, messages, people, null, null, false);
	}

		/**
		 * Draws message cards. Report, delete and moderate buttons need an id of 24 lowercase hex
		 * characters and a signed-in account. Delete is shown to moderators and to the author, and
		 * moderate only for other valid wallets.
		 */
		private void addTerminalMessages(LinearLayout content, JSONArray messages, JSONObject people,
				String server, String currentWallet, boolean moderate) {
			if (messages == null || messages.length() == 0) {
				content.addView(ui.text(getString(R.string.native_terminal_no_messages), 14, ui.muted, false));
				return;
			}
			for (int i = 0; i < messages.length(); i++) {
				JSONObject item = messages.optJSONObject(i);
				if (item == null) continue;
				String wallet = item.optString("wallet");
				JSONObject who = people == null ? null : people.optJSONObject(wallet);
				LinearLayout row = ui.card(content);
				if (who != null) row.addView(ui.text(who.optString("name", who.optString("handle")),
						14, ui.text, true));
				String room = item.optString("room");
				if (!room.isEmpty()) row.addView(ui.text("#" + room, 13, ui.muted, false));
				row.addView(ui.text(item.optString("text"), 15, ui.text, false));
				String id = item.optString("id");
				if (!id.matches("[a-f0-9]{24}") || NativeAccount.accountId() == null) continue;
				addButton(row, R.string.native_terminal_report,
						() -> reportTerminalMessage(id));
				// Account and render id are captured when the card is built, so an action started
				// after a sign-out or re-render is refused later.
				String account = NativeAccount.accountId();
				int request = requestId;
				if (server != null && (moderate || wallet.equals(currentWallet)))
					addButton(row, R.string.native_terminal_delete_message,
							() -> deleteTerminalMessage(account, request, id));
				if (server != null && moderate && solanaAddress(wallet)
						&& !wallet.equals(currentWallet)) {
					addButton(row, R.string.native_terminal_moderate,
							() -> NativeTerminalAdmin.moderate(this, network, server,
									account, wallet, () -> current(request), this::render));
				}
			}
		}

		/**
		 * Checks the account both before confirming and after the request, so a delete started by
		 * one account never applies to another.
		 */
		private void deleteTerminalMessage(String account, int request, String id) {
			if (account == null || !account.equals(NativeAccount.accountId())) return;
			new AlertDialog.Builder(this)
					.setTitle(R.string.native_terminal_delete_message)
					.setMessage(R.string.native_terminal_delete_confirmation)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, (dialog, which) -> network.execute(() -> {
							boolean deleted;
							try {
								deleted = NativeTerminalAdmin.submit(account, new JSONObject()
										.put("delete", id), "deleted");
							} catch (Exception error) {
								deleted = false;
							}
							boolean finished = deleted;
							runOnUiThread(() -> {
									if (!current(request) || !account.equals(NativeAccount.accountId()))
										return;
									if (finished) render();
									else Toast.makeText(this, R.string.native_terminal_action_failed,
											Toast.LENGTH_LONG).show();
								});
						})).show();
			}

		/**
		 * The report reason goes through the shared composer, capped at 500 characters. Success
		 * only shows a toast and does not re-render.
		 */
		private void reportTerminalMessage(String id) {
			composeMessage("/api/terminal", R.string.native_terminal_report, 500,
					reason -> new JSONObject().put("report", id).put("reason", reason),
					() -> Toast.makeText(this, R.string.native_terminal_reported,
							Toast.LENGTH_LONG).show());
		}

		/**
		 * The positive button's listener is replaced after show(); a builder listener would always
		 * dismiss the dialog. This way a short query or a failed search leaves it open to retry.
		 */
		private void searchTerminal() {
			EditText field = new EditText(this);
			field.setSingleLine(true);
			field.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(60)});
			field.setHint(R.string.native_terminal_search_hint);
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.native_terminal_search).setView(field)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(R.string.native_bigone_search, null).show();
			Button search = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			search.setOnClickListener(view -> {
				String query = field.getText().toString().trim();
				// A query must have at least two characters after trimming.
				if (query.length() < 2) {
					field.setError(getString(R.string.native_terminal_query_short));
					return;
				}
				// The search is scoped to `terminalServer` as it is when the button is tapped.
				String path = "/api/terminal?search=" + Uri.encode(terminalServer)
						+ "&q=" + Uri.encode(query);
				search.setEnabled(false);
				int request = requestId;
				network.execute(() -> {
					JSONObject data;
					try { data = readSocial(path); } catch (Exception error) { data = null; }
					JSONObject response = data;
					runOnUiThread(() -> {
						if (!current(request) || !dialog.isShowing()) return;
						// A response without "results" counts as failure. The button is re-enabled
						// so the user can try again.
						if (response == null || !response.has("results")) {
							field.setError(getString(R.string.native_load_error));
							search.setEnabled(true);
							return;
						}
						dialog.dismiss();
						LinearLayout results = new LinearLayout(this);
						results.setOrientation(LinearLayout.VERTICAL);
						addTerminalMessages(results, response.optJSONArray("results"),
								response.optJSONObject("who"));
						ScrollView scroll = new ScrollView(this);
						scroll.addView(results);
						new AlertDialog.Builder(this).setTitle(R.string.native_terminal_search_results)
								.setView(scroll).setPositiveButton(android.R.string.ok, null).show();
					});
				});
			});
		}

		/**
		 * Uses the authenticated request when an account is signed in, so per-user flags are
		 * included; otherwise it uses the public request.
		 */
		private JSONObject readSocial(String path) throws Exception {
			String account = NativeAccount.accountId();
			return account == null ? NativeApi.get(path)
					: NativeAccount.requestFor(account, path, null);
		}

		/**
		 * The scope is stored even when "following" triggers sign-in. Until an account exists,
		 * loadScreen drops the following filter and loads everything.
		 */
		private void chooseCommunityFeed() {
			String[] scopes = {"all", "ranked", "following"};
			String[] names = {getString(R.string.native_community_everyone),
					getString(R.string.native_community_ranked),
					getString(R.string.native_community_following)};
			new AlertDialog.Builder(this).setTitle(R.string.native_community_feed)
					.setItems(names, (dialog, which) -> {
						communityScope = scopes[which];
						if (which == 2 && NativeAccount.accountId() == null) signInFor(COMMUNITY);
						else render();
					}).setNegativeButton(android.R.string.cancel, null).show();
		}

		/**
		 * The current filter is pre-checked. Choosing one stores its index and re-renders at once.
		 */
		private void chooseTerminalFeedFilter() {
			int[] labels = {R.string.native_terminal_trades_all, R.string.native_terminal_trades_buys,
					R.string.native_terminal_trades_sells, R.string.native_terminal_trades_whales};
			String[] names = new String[labels.length];
			for (int i = 0; i < names.length; i++) names[i] = getString(labels[i]);
			new AlertDialog.Builder(this).setTitle(R.string.native_terminal_feed_filters)
					.setSingleChoiceItems(names, terminalFeedFilter, (dialog, which) -> {
						terminalFeedFilter = which;
						dialog.dismiss();
						render();
					}).setNegativeButton(android.R.string.cancel, null).show();
		}

	/**
	 * Shows at most 40 trades. The count includes only rows that pass validation and the buy or
	 * sell filter, so more than 40 array entries may be scanned.
	 */
	private void addTrades(LinearLayout content, JSONArray trades, JSONObject people) {
		LinearLayout section = ui.card(content);
		section.addView(ui.text(getString(R.string.native_bigone_recent_trades), 19, ui.text, true));
		NumberFormat format = NumberFormat.getNumberInstance(Locale.US);
		format.setMaximumFractionDigits(6);
		int shown = 0;
		for (int i = 0; i < trades.length() && shown < 40; i++) {
			JSONObject trade = trades.optJSONObject(i);
			if (trade == null) continue;
			String mint = trade.optString("mint");
			String wallet = trade.optString("wallet");
			double sol = trade.optDouble("sol");
			String side = trade.optString("side");
			if (!solanaAddress(mint) || !solanaAddress(wallet) || !Double.isFinite(sol)
					|| (!"buy".equals(side) && !"sell".equals(side))
					|| (terminalFeedFilter == 1 && !"buy".equals(side))
					|| (terminalFeedFilter == 2 && !"sell".equals(side))) continue;
			shown++;
			LinearLayout row = ui.row(section);
			row.setMinimumHeight(ui.dp(54));
			LinearLayout col = new LinearLayout(this);
			col.setOrientation(LinearLayout.VERTICAL);
			row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			// Defaults to a shortened mint, for example "ABCDEF…WXYZ", and is replaced by the
			// symbol from `marketSnapshot` through a linear scan when the mint is there.
			String symbol = mint.substring(0, 6) + "…" + mint.substring(mint.length() - 4);
			if (marketSnapshot != null) for (int t = 0; t < marketSnapshot.length(); t++) {
				JSONObject token = marketSnapshot.optJSONObject(t);
				if (token != null && mint.equals(token.optString("mint"))) {
					symbol = token.optString("symbol", symbol);
					break;
				}
			}
			col.addView(ui.text(symbol, 15, ui.text, true));
			JSONObject labels = people == null ? null : people.optJSONObject(wallet);
			String address = wallet.substring(0, 6) + "…" + wallet.substring(wallet.length() - 4);
			col.addView(ui.text(labels == null ? address : labels.optString("label", address),
					12, ui.muted, false));
			boolean buy = "buy".equals(side);
			row.addView(ui.text(getString(buy ? R.string.native_bigone_trade_buy
					: R.string.native_bigone_trade_sell, format.format(sol)), 13,
					buy ? ui.up : ui.down, true));
		}
		if (shown == 0) section.addView(ui.text(getString(R.string.native_bigone_terminal_empty),
				14, ui.muted, false));
	}

	/**
	 * Builds one card per post: author, body, like and comment counts, then poll, token snapshot
	 * and research extras, then action buttons.
	 */
	private void addCommunity(LinearLayout content, JSONArray posts) {
		for (int i = 0; i < posts.length(); i++) {
			JSONObject post = posts.optJSONObject(i);
			if (post == null) continue;
			JSONObject profile = post.optJSONObject("profile");
			String name = profile == null ? "" : profile.optString("name", profile.optString("handle"));
			if (name.trim().isEmpty()) {
				String author = post.optString("author");
				// Without a profile name or handle, it shows the author as the first five and last
				// four characters, or a generic label when the author is not an address.
				name = solanaAddress(author) ? author.substring(0, 5) + "…"
						+ author.substring(author.length() - 4)
						: getString(R.string.native_bigone_community);
			}
			LinearLayout card = ui.card(content);
			card.addView(ui.text(name, 16, ui.text, true));
			// Locked posts and null bodies show the empty-post text instead of any body.
			String body = post.optBoolean("locked") || post.isNull("body")
					? "" : post.optString("body");
			card.addView(ui.text(body.trim().isEmpty() ? getString(R.string.native_bigone_post_empty)
					: body, 15, ui.text, false));
			card.addView(ui.text(getString(R.string.native_bigone_post_stats,
					post.optInt("likes"), post.optInt("comments")), 12, ui.muted, false));
			String id = post.optString("id");
			// Actions need an id in UUID shape and a post that is neither locked nor held; other
			// posts show only text and counts.
			if (!id.matches("[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}")
					|| post.optBoolean("locked") || post.optBoolean("held")) continue;
			renderCommunityPoll(card, post, id);
			renderCommunityTokenSnapshot(card, post);
			renderCommunityResearch(card, post);
			String base = "/api/fans/posts/" + id;
			boolean liked = post.optBoolean("liked");
			// reactToPost reads the like button as child 0 of this row, so it must stay the first
			// button added.
			LinearLayout actions = new LinearLayout(this);
			card.addView(actions);
			addButton(actions, liked ? R.string.native_community_unlike
					: R.string.native_community_like, () -> reactToPost(actions, base, liked));
			addButton(actions, R.string.native_community_comments,
					() -> showCommunityComments(base));
			addButton(actions, R.string.native_community_post_options,
					() -> showCommunityPostOptions(id));
		}
	}

	/**
	 * Loads this post's bookmark and repost state and offers toggles. Each toggle asks for the
	 * opposite of the loaded state. It also offers a quote post of up to 2,000 characters.
	 */
	private void showCommunityPostOptions(String postId) {
		String account = NativeAccount.accountId();
		if (account == null) { signInFor(COMMUNITY); return; }
		int request = requestId;
		network.execute(() -> {
			JSONObject state;
			try {
				state = NativeAccount.requestFor(account,
						"/api/fans/post-actions?posts=" + Uri.encode(postId), null)
						.getJSONObject("state").optJSONObject(postId);
			} catch (Exception error) {
				state = null;
			}
			JSONObject loaded = state;
			runOnUiThread(() -> {
				if (!current(request) || !account.equals(NativeAccount.accountId())) return;
				if (loaded == null) {
					Toast.makeText(this, R.string.native_load_error, Toast.LENGTH_LONG).show();
					return;
				}
				boolean bookmarked = loaded.optBoolean("bookmarked");
				boolean reposted = loaded.optBoolean("reposted");
				String[] labels = {
						getString(bookmarked ? R.string.native_community_remove_bookmark
								: R.string.native_community_bookmark),
						getString(reposted ? R.string.native_community_undo_repost
								: R.string.native_community_repost),
						getString(R.string.native_community_quote)};
				new AlertDialog.Builder(this).setTitle(R.string.native_community_post_options)
						.setItems(labels, (dialog, which) -> {
							if (which == 0) updateCommunityPostAction(
									postId, account, "bookmark", "bookmarked", !bookmarked);
							else if (which == 1) updateCommunityPostAction(
									postId, account, "repost", "reposted", !reposted);
							else composeMessage("/api/fans/posts", R.string.native_community_quote,
									2_000, body -> new JSONObject().put("kind", "quote")
											.put("quote", postId).put("body", body), this::render);
						}).setNegativeButton(android.R.string.cancel, null).show();
			});
		});
	}

	/**
	 * Counts as saved only if the returned state holds the field with exactly the desired value.
	 * Then it toasts and re-renders.
	 */
	private void updateCommunityPostAction(String postId, String account, String action,
			String field, boolean desired) {
		int request = requestId;
		network.execute(() -> {
			boolean saved;
			try {
				JSONObject response = NativeAccount.requestFor(account,
						"/api/fans/post-actions", new JSONObject().put("action", action)
								.put("post", postId).put("on", desired));
				JSONObject state = response.getJSONObject("state");
				saved = state.has(field) && state.getBoolean(field) == desired;
			} catch (Exception error) {
				saved = false;
			}
			boolean finished = saved;
			runOnUiThread(() -> {
				if (current(request) && account.equals(NativeAccount.accountId())) {
					Toast.makeText(this, finished ? R.string.native_community_action_saved
							: R.string.native_community_write_failed, Toast.LENGTH_LONG).show();
					if (finished) render();
				}
			});
		});
	}

	/**
	 * Shows one vote button per non-empty option when a poll has 2 to 4 options. Each button keeps
	 * its original option index, even if a blank option before it was skipped.
	 */
	private void renderCommunityPoll(LinearLayout card, JSONObject post, String postId) {
		if (!"poll".equals(post.optString("kind"))) return;
		JSONObject call = post.optJSONObject("call");
		JSONObject poll = call == null ? null : call.optJSONObject("poll");
		JSONArray options = poll == null ? null : poll.optJSONArray("options");
		if (options == null || options.length() < 2 || options.length() > 4) return;
		for (int option = 0; option < options.length(); option++) {
			String label = options.optString(option);
			if (label.isEmpty()) continue;
			Button voteButton = new Button(this);
			voteButton.setAllCaps(false);
			voteButton.setText(label);
			int index = option;
			voteButton.setOnClickListener(view -> voteOnCommunityPoll(
					voteButton, postId, index));
			card.addView(voteButton);
		}
	}

	/**
	 * A vote counts as accepted when the returned "myVote" equals the chosen index. On success the
	 * button stays disabled; on failure it is re-enabled.
	 */
	private void voteOnCommunityPoll(Button button, String postId, int option) {
		String account = NativeAccount.accountId();
		if (account == null) { signInFor(COMMUNITY); return; }
		button.setEnabled(false);
		int request = requestId;
		network.execute(() -> {
			boolean accepted;
			try {
				JSONObject response = NativeAccount.requestFor(account,
						"/api/fans/post-actions", new JSONObject()
								.put("action", "vote").put("post", postId)
								.put("option", option));
				JSONObject state = response.optJSONObject("state");
				accepted = state != null && state.optInt("myVote", -1) == option;
			} catch (Exception error) {
				accepted = false;
			}
			boolean finished = accepted;
			runOnUiThread(() -> {
				if (!current(request)) return;
				button.setEnabled(!finished);
				Toast.makeText(this, finished ? R.string.native_community_poll_voted
						: R.string.native_community_poll_vote_failed,
						Toast.LENGTH_SHORT).show();
			});
		});
	}

	/**
	 * Sends like or unlike based on the state at render time. It succeeds only if the returned
	 * "liked" flag flipped, and then re-renders to update the button and counts.
	 */
	private void reactToPost(LinearLayout actions, String base, boolean liked) {
		String account = NativeAccount.accountId();
		if (account == null) { signInFor(COMMUNITY); return; }
		Button like = (Button) actions.getChildAt(0);
		like.setEnabled(false);
		int request = requestId;
		network.execute(() -> {
			boolean saved;
			try {
				JSONObject response = NativeAccount.requestFor(account, base,
						new JSONObject().put("action", liked ? "unlike" : "like"));
				saved = response.has("liked")
						&& response.getBoolean("liked") != liked;
			} catch (Exception error) {
				saved = false;
			}
			boolean finished = saved;
			runOnUiThread(() -> {
				if (!current(request)) return;
				if (finished) render();
				else {
					like.setEnabled(true);
					Toast.makeText(this, R.string.native_community_write_failed,
							Toast.LENGTH_LONG).show();
				}
			});
		});
	}

	private void showCommunityComments(String base) {
		int request = requestId;
		network.execute(() -> {
			JSONObject response;
			try { response = readSocial(base); } catch (Exception error) { response = null; }
			JSONObject data = response;
			runOnUiThread(() -> {
				if (!current(request)) return;
				JSONArray comments = data == null ? null : data.optJSONArray("comments");
				JSONObject post = data == null ? null : data.optJSONObject("post");
				// Missing comments, a missing post or a locked post are all shown as a load error.
				if (comments == null || post == null || post.optBoolean("locked")) {
					Toast.makeText(this, R.string.native_load_error, Toast.LENGTH_LONG).show();
					return;
				}
				LinearLayout list = new LinearLayout(this);
				list.setOrientation(LinearLayout.VERTICAL);
				if (comments.length() == 0) list.addView(ui.text(getString(R.string.native_community_no_comments),
						14, ui.muted, false));
				for (int i = 0; i < comments.length(); i++) {
					JSONObject item = comments.optJSONObject(i);
					if (item == null) continue;
					LinearLayout card = ui.card(list);
					JSONObject who = item.optJSONObject("profile");
					if (who != null) card.addView(ui.text(who.optString("name", who.optString("handle")),
							14, ui.text, true));
					if (item.optBoolean("held")) card.addView(ui.text(getString(
							R.string.native_community_held), 13, ui.muted, false));
					card.addView(ui.text(item.optString("body"), 15, ui.text, false));
				}
				ScrollView scroll = new ScrollView(this);
				scroll.addView(list);
				new AlertDialog.Builder(this).setTitle(R.string.native_community_comments)
						.setView(scroll).setNegativeButton(android.R.string.cancel, null)
							.setPositiveButton(R.string.native_community_comment, (dialog, which) -> {
									if (NativeAccount.accountId() == null) { signInFor(COMMUNITY); return; }
									// After a comment is posted, it renders first and then reopens
									// the comments. The new dialog therefore captures the new
									// render id and is not discarded as stale.
									composeMessage(base, R.string.native_community_comment, 500,
											body -> new JSONObject().put("action", "comment")
													.put("body", body), () -> { render(); showCommunityComments(base); });
								}).show();
			});
		});
	}

		private void composeCommunity() {
			composeMessage("/api/fans/posts", R.string.native_community_write, 2_000,
					body -> new JSONObject().put("body", body).put("kind", "post"), this::render);
		}

		/**
		 * Maps the format list by index: 0 watchlist (2–5 tokens), 1 compare (exactly 2), 2 thesis
		 * (1–5), 3 prediction and 4 callout through scored rules, 5 spotlight, 6 research tool
		 * picker, 7 signal.
		 */
		private void chooseCommunityFormat() {
			if (NativeAccount.accountId() == null) { signInFor(COMMUNITY); return; }
			int[] titles = {R.string.native_community_watchlist, R.string.native_community_compare,
					R.string.native_community_thesis, R.string.native_community_prediction,
					R.string.native_community_callout, R.string.native_community_spotlight,
					R.string.native_community_research, R.string.native_community_signal};
			String[] labels = Arrays.stream(titles).mapToObj(this::getString).toArray(String[]::new);
			String[] kinds = {"watchlist", "compare", "thesis"};
			new AlertDialog.Builder(this).setTitle(R.string.native_community_more_formats)
					.setItems(labels, (dialog, which) -> {
						if (which < kinds.length) composeCommunityTokens(titles[which], kinds[which],
								which == 2 ? 1 : 2, which == 1 ? 2 : 5);
						else if (which < 5) pickScoredToken(titles[which], which == 3);
						else if (which == 5) composeResearchOrSpotlight(null);
						else if (which == 6) chooseResearchTool();
						else pickScoredToken(R.string.native_community_signal, this::composeCommunitySignal);
					}).setNegativeButton(android.R.string.cancel, null).show();
		}

		/**
		 * Returns false, so the picker shows "unavailable", when the snapshot lacks a positive
		 * price or positive minimums. Otherwise it builds the signal form, opens the composer and
		 * returns true.
		 */
		private boolean composeCommunitySignal(String mint, JSONObject snapshot) {
			LinearLayout form = new LinearLayout(this);
			form.setOrientation(LinearLayout.VERTICAL);
			double price = snapshot.optDouble("price");
			JSONObject facts = snapshot.optJSONObject("facts");
			double cap = facts == null ? Double.NaN : facts.optDouble("mcap");
			// Minimum target and stop distances default to 3 and 2 percent when the snapshot omits
			// them.
			double minimumTarget = snapshot.optDouble("targetMin", 3);
			double minimumStop = snapshot.optDouble("stopMin", 2);
			if (!Double.isFinite(price) || price <= 0 || !Double.isFinite(minimumTarget)
					|| minimumTarget <= 0 || !Double.isFinite(minimumStop)
					|| minimumStop <= 0) return false;
			boolean hasCap = Double.isFinite(cap) && cap > 0;
			form.addView(ui.text(getString(R.string.native_signal_reference_price,
					snapshot.optString("symbol", mint), BigDecimal.valueOf(price).toPlainString()),
					14, ui.text, true));
			if (hasCap) form.addView(ui.text(getString(R.string.native_signal_reference_cap,
					BigDecimal.valueOf(cap).toPlainString()), 14, ui.muted, false));
			form.addView(ui.text(getString(R.string.native_signal_minimums,
					minimumTarget, minimumStop), 13, ui.muted, false));
			Spinner side = new Spinner(this);
			side.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
					new String[]{getString(R.string.native_signal_long),
							getString(R.string.native_signal_short)}));
			form.addView(side);
			Spinner unit = new Spinner(this);
			// The market-cap unit is offered only when a positive cap is known. Spinner positions
			// 0, 1 and 2 match the "pct", "price" and "mcap" names used in encode.
			String[] units = hasCap ? new String[]{getString(R.string.native_signal_percent),
					getString(R.string.native_signal_price), getString(R.string.native_signal_cap)}
					: new String[]{getString(R.string.native_signal_percent),
							getString(R.string.native_signal_price)};
			unit.setAdapter(new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_dropdown_item, units));
			unit.setContentDescription(getString(R.string.native_signal_unit));
			form.addView(unit);
			EditText targets = signalField(form, R.string.native_signal_targets, 80);
			EditText stop = signalField(form, R.string.native_signal_stop, 24);
			Spinner horizonChoice = new Spinner(this);
			horizonChoice.setAdapter(new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_dropdown_item,
					new String[]{"24h", "3d", "7d", "30d"}));
			// Default horizon is position 2 ("7d", 168 hours) and default conviction is position
			// 2, which is sent as 3.
			horizonChoice.setSelection(2);
			form.addView(horizonChoice);
			Spinner confidence = new Spinner(this);
			confidence.setAdapter(new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_dropdown_item,
					new String[]{"1", "2", "3", "4", "5"}));
			confidence.setSelection(2);
			confidence.setContentDescription(getString(R.string.native_signal_conviction));
			form.addView(ui.text(getString(R.string.native_signal_conviction), 14, ui.text, true));
			form.addView(confidence);
			int[] horizons = {24, 72, 168, 720};
			composeMessage("/api/fans/posts", R.string.native_community_signal, 2_000, form,
					body -> {
				// Targets may be separated by commas or whitespace, up to three. An empty field
				// splits to one empty string, which signalLevel rejects.
				String[] rawTargets = targets.getText().toString().trim().split("[,\\s]+");
				if (rawTargets.length > 3) {
					throw new IllegalArgumentException(getString(R.string.native_signal_targets));
				}
				int unitIndex = unit.getSelectedItemPosition();
				String unitName = new String[]{"pct", "price", "mcap"}[unitIndex];
				// Price and percent units measure from the reference price; the cap unit measures
				// from the market cap.
				double base = unitIndex == 2 ? cap : price;
				boolean isShort = side.getSelectedItemPosition() == 1;
				JSONArray targetLevels = new JSONArray();
				for (String rawTarget : rawTargets) {
					double target = signalLevel(rawTarget);
					verifySignalDistance(target, base, unitIndex, isShort, false,
							minimumTarget);
					targetLevels.put(target);
				}
				String rawStop = stop.getText().toString().trim();
				JSONObject callSpec = new JSONObject()
						.put("side", isShort ? "short" : "long")
						.put("targets", targetLevels).put("unit", unitName)
						.put("hours", horizons[horizonChoice.getSelectedItemPosition()])
						.put("conviction", confidence.getSelectedItemPosition() + 1);
				// The stop is optional; when it is filled in, it is checked against the stop
				// minimum with the sign reversed.
				if (!rawStop.isEmpty()) {
					double stopLevel = signalLevel(rawStop);
					verifySignalDistance(stopLevel, base, unitIndex, isShort, true,
							minimumStop);
					callSpec.put("stop", stopLevel);
				}
				return new JSONObject().put("kind", "call").put("body", body)
						.put("mint", mint).put("call", callSpec);
			}, this::render);
			return true;
		}

		private EditText signalField(LinearLayout form, int hint, int maximum) {
			EditText field = new EditText(this);
			field.setHint(hint);
			field.setSingleLine(true);
			field.setFilters(new android.text.InputFilter[]{
					new android.text.InputFilter.LengthFilter(maximum)});
			form.addView(field);
			return field;
		}

		/**
		 * Accepts up to 14 integer digits and up to 12 decimals, with no sign or exponent. The
		 * value must also be positive, so "0" and "0.0" are rejected.
		 */
		private double signalLevel(String raw) {
			if (!raw.matches("[0-9]{1,14}(?:\\.[0-9]{1,12})?")) {
				throw new IllegalArgumentException(getString(R.string.native_signal_invalid_level));
			}
			double value = Double.parseDouble(raw);
			if (!Double.isFinite(value) || value <= 0) {
				throw new IllegalArgumentException(getString(R.string.native_signal_invalid_level));
			}
			return value;
		}

		// Price and cap levels are turned into a percentage distance from the base before checking the limits.
		private void verifySignalDistance(double level, double base, int unitIndex,
				boolean isShort, boolean stop, double minimum) {
			// For a long with base 2, a target of 2.5 gives (2.5/2 − 1)·100 = 25. For a short, a
			// target of 1.5 gives (1 − 1.5/2)·100 = 25. Percent units are taken as entered.
			double distance = unitIndex == 0 ? level
					: (isShort ? (1 - level / base) * 100 : (level / base - 1) * 100);
			// A stop lies on the losing side, so its raw distance is negative for price and cap
			// units and is flipped. For example, a long stop of 1.8 on base 2 gives −10, which
			// becomes 10.
			if (stop && unitIndex != 0) distance = -distance;
			// Rounded to one decimal before the limits, so 2.96 counts as 3.0 against a minimum of
			// 3.
			if (Double.isFinite(distance)) distance = Math.round(distance * 10) / 10.0;
			// Rejected when below the minimum, when a stop reaches 100 percent or more, or when a
			// target is above 100,000 percent. The error message includes the minimum.
			if (!Double.isFinite(distance) || distance < minimum
					|| (stop ? distance >= 100 : distance > 100_000)) {
				throw new IllegalArgumentException(
						getString(R.string.native_signal_wrong_level, minimum));
			}
		}

		private void chooseResearchTool() {
			String[] tools = {"dd", "wallet", "cabal", "radar"};
			int[] labels = {R.string.native_research_due_diligence, R.string.native_research_wallet,
					R.string.native_research_cabal, R.string.native_research_radar};
			String[] names = Arrays.stream(labels).mapToObj(this::getString).toArray(String[]::new);
			new AlertDialog.Builder(this).setTitle(R.string.native_community_research)
					.setItems(names, (dialog, which) ->
							composeResearchOrSpotlight(tools[which]))
					.setNegativeButton(android.R.string.cancel, null).show();
		}

		/**
		 * A null tool means a spotlight on a wallet address. A research tool other than "radar"
		 * needs a mint. Radar takes no address and sends an empty target.
		 */
		private void composeResearchOrSpotlight(String tool) {
			boolean spotlight = tool == null;
			boolean radar = "radar".equals(tool);
			boolean needsAddress = !radar;
			LinearLayout extra = new LinearLayout(this);
			extra.setOrientation(LinearLayout.VERTICAL);
			EditText address = new EditText(this);
			address.setSingleLine();
			address.setHint(spotlight || "wallet".equals(tool)
					? R.string.native_research_wallet_address
					: R.string.native_terminal_callout_mint);
			address.setFilters(new android.text.InputFilter[]{
					new android.text.InputFilter.LengthFilter(44)});
			if (!radar) extra.addView(address);
			composeMessage("/api/fans/posts", spotlight ? R.string.native_community_spotlight
							: R.string.native_community_research, 2_000, extra, body -> {
								String target = needsAddress ? address.getText().toString().trim() : "";
								if (needsAddress && !solanaAddress(target)) {
									throw new IllegalArgumentException(getString(
											R.string.native_community_token_addresses_invalid));
								}
								JSONObject payload = new JSONObject().put("body", body);
								return spotlight ? payload.put("kind", "spotlight").put("wallet", target)
										: payload.put("kind", "research").put("research", new JSONObject()
												.put("tool", tool).put("target", target));
							}, this::render);
		}

		/**
		 * Spotlight posts show the wallet. Research posts show the report title and up to six
		 * two-column rows as "label: value"; rows of any other shape are skipped.
		 */
		private void renderCommunityResearch(LinearLayout card, JSONObject post) {
			if (post.optBoolean("locked") || post.optBoolean("held")) return;
			JSONObject call = post.optJSONObject("call");
			if (call == null) return;
			String kind = post.optString("kind");
				if ("spotlight".equals(kind)) {
					String wallet = call.optString("wallet");
					if (!solanaAddress(wallet)) return;
					card.addView(ui.text(getString(R.string.native_community_spotlight), 14, ui.text, true));
					card.addView(ui.text(wallet, 13, ui.muted, false));
				} else if ("research".equals(kind)) {
					JSONObject report = call.optJSONObject("research");
					if (report == null) return;
					String title = report.optString("title",
							getString(R.string.native_community_research));
					card.addView(ui.text(title, 14, ui.text, true));
					JSONArray lines = report.optJSONArray("rows");
					if (lines == null) return;
					for (int i = 0; i < Math.min(lines.length(), 6); i++) {
						JSONArray line = lines.optJSONArray(i);
						if (line != null && line.length() == 2)
							card.addView(ui.text(line.optString(0) + ": " + line.optString(1),
									13, ui.muted, false));
					}
				}
		}

	/**
	 * Returns whether a composer was opened. A false result keeps the mint picker open with an
	 * "unavailable" error.
	 */
	private interface TokenRuleComposer { boolean show(String mint, JSONObject rules); }

	private void pickScoredToken(int title, boolean prediction) {
		pickScoredToken(title, (mint, rules) ->
				composeScoredCommunity(title, prediction, mint, rules));
	}

	/**
	 * Asks for a mint, fetches its scoring rules, and passes them to the composer only if the
	 * response is for the same mint. Nothing opens if the account changed, the render moved on, or
	 * the picker was closed. Signed-out callers get no dialog.
	 */
	private void pickScoredToken(int title, TokenRuleComposer composer) {
		String initialAccount = NativeAccount.accountId();
		if (initialAccount == null) return;
		EditText token = new EditText(this);
		token.setSingleLine();
		token.setHint(R.string.native_terminal_callout_mint);
		token.setFilters(new android.text.InputFilter[]{
				new android.text.InputFilter.LengthFilter(44)});
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title)
				.setView(token).setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.native_community_scoring_rules, null).show();
		Button next = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		next.setOnClickListener(view -> {
			String mint = token.getText().toString().trim();
			if (!solanaAddress(mint)) {
				token.setError(getString(R.string.native_terminal_callout_bad_mint));
				return;
			}
			int request = requestId;
			// The mint field and next button are locked during the fetch and unlocked again when
			// no composer opens.
			next.setEnabled(false);
			token.setEnabled(false);
			network.execute(() -> {
				JSONObject rules;
				try {
					rules = NativeApi.get("/api/fans/post-rules?mint="
							+ Uri.encode(mint));
				} catch (Exception error) { rules = null; }
				JSONObject loadedRules = rules;
				runOnUiThread(() -> {
					if (!current(request) || !initialAccount.equals(NativeAccount.accountId())
							|| !dialog.isShowing()) return;
					boolean opened = loadedRules != null && mint.equals(loadedRules.optString("mint"))
							&& composer.show(mint, loadedRules);
						if (opened) {
							dialog.dismiss();
							return;
						}
						token.setEnabled(true);
					next.setEnabled(true);
					token.setError(getString(R.string.native_community_scoring_unavailable));
				});
			});
		});
	}

	/**
	 * Builds a prediction or scored-callout form from the rules. Predictions read numeric
	 * "thresholds" above 0 and up to 100; callouts read "windows" objects with "hours" above 0 and
	 * up to 720. At most the first 20 entries are used.
	 */
	private boolean composeScoredCommunity(int title, boolean prediction, String mint,
			JSONObject rules) {
		JSONArray array = rules.optJSONArray(prediction ? "thresholds" : "windows");
		if (array == null) return false;
		ArrayList<Double> values = new ArrayList<>();
		ArrayList<String> labels = new ArrayList<>();
		for (int i = 0; i < Math.min(array.length(), 20); i++) {
			JSONObject option = array.optJSONObject(i);
			double value = prediction ? array.optDouble(i)
					: option == null ? 0 : option.optDouble("hours");
			// Non-object window entries get a value of 0 and are skipped here, so `option` is
			// never null when its label is read below.
			if (!Double.isFinite(value) || value <= 0
					|| value > (prediction ? 100 : 720)) continue;
			// values and labels grow together, so the spinner position picks the matching value in
			// encode.
			values.add(value);
			String amount = NumberFormat.getNumberInstance().format(value);
			labels.add(prediction ? getString(R.string.native_community_scoring_threshold, amount)
					: option.optString("label", getString(R.string.native_community_scoring_window, amount)));
		}
		if (values.isEmpty()) return false;
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		form.addView(ui.text(rules.optString("symbol", mint) + " · " + rules.optString("label"),
				14, ui.muted, true));
		Spinner direction = new Spinner(this);
		direction.setAdapter(new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_dropdown_item, new String[]{
						getString(R.string.native_community_scoring_up),
						getString(R.string.native_community_scoring_down)}));
		form.addView(direction);
		Spinner level = new Spinner(this);
		level.setAdapter(new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_dropdown_item, labels));
		form.addView(level);
		EditText horizon = new EditText(this);
		CheckBox chart = new CheckBox(this);
		if (prediction) {
			horizon.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			horizon.setFilters(new android.text.InputFilter[]{
					new android.text.InputFilter.LengthFilter(3)});
			horizon.setHint(R.string.native_community_scoring_deadline);
			horizon.setText("24");
			form.addView(horizon);
		} else {
			chart.setText(R.string.native_terminal_callout_include_chart);
			form.addView(chart);
		}
		composeMessage("/api/fans/posts", title, 2_000, form, body -> {
			boolean sideUp = direction.getSelectedItemPosition() == 0;
			double selectedLevel = values.get(level.getSelectedItemPosition());
			JSONObject spec;
			if (prediction) {
				int deadline;
				// A non-numeric deadline becomes 0 and is then rejected with the valid range of 1
				// to 720 hours.
				try { deadline = Integer.parseInt(horizon.getText().toString()); }
				catch (NumberFormatException error) { deadline = 0; }
				if (deadline < 1 || deadline > 720) throw new IllegalArgumentException(
						getString(R.string.native_community_scoring_deadline));
				spec = new JSONObject().put("dir", sideUp ? "up" : "down")
						.put("threshold", selectedLevel).put("hours", deadline);
			} else {
				spec = new JSONObject().put("side", sideUp ? "long" : "short")
						.put("hours", selectedLevel).put("market", "spot")
						.put("chart", chart.isChecked());
			}
			// The spec goes under a key named after the kind, "prediction" or "callout".
			String kind = prediction ? "prediction" : "callout";
			return new JSONObject().put("kind", kind).put("mint", mint).put("body", body)
					.put(kind, spec);
		}, this::render);
		return true;
	}

	/**
	 * Collects token addresses for watchlist, compare or thesis posts. Thesis posts also get a
	 * "wrong if" condition of up to 200 characters.
	 */
	private void composeCommunityTokens(int title, String kind, int minimum, int maximum) {
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		EditText tokens = new EditText(this);
		tokens.setHint(R.string.native_community_token_addresses);
		tokens.setInputType(android.text.InputType.TYPE_CLASS_TEXT
				| android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		tokens.setFilters(new android.text.InputFilter[]{
				new android.text.InputFilter.LengthFilter(230)});
		form.addView(tokens);
		EditText wrongIf = new EditText(this);
		if ("thesis".equals(kind)) {
			wrongIf.setHint(R.string.native_community_thesis_condition);
			wrongIf.setSingleLine(true);
			wrongIf.setFilters(new android.text.InputFilter[]{
					new android.text.InputFilter.LengthFilter(200)});
			form.addView(wrongIf);
		}
		composeMessage("/api/fans/posts", title, 2_000, form, body -> {
			LinkedHashSet<String> mints = new LinkedHashSet<>();
			for (String candidate : tokens.getText().toString().trim().split("[,\\s]+")) {
				// Each entry must be a valid address and must not repeat. A duplicate fails the
				// set add and gives the same error as a malformed address.
				if (!solanaAddress(candidate) || !mints.add(candidate)) {
					throw new IllegalArgumentException(getString(
							R.string.native_community_token_addresses_invalid));
				}
			}
			// The count of distinct mints must fall within the range for the format. For compare
			// that is exactly 2, so three addresses are rejected.
			if (mints.size() < minimum || mints.size() > maximum) {
				throw new IllegalArgumentException(getString(
						R.string.native_community_token_count, minimum, maximum));
			}
			JSONObject payload = new JSONObject().put("body", body).put("kind", kind)
					.put("tokens", new JSONArray(mints));
			if ("thesis".equals(kind)) payload.put("wrongIf", wrongIf.getText().toString().trim());
			return payload;
		}, this::render);
	}

	/**
	 * Adds the format header for watchlist, compare and thesis posts, even without a call object.
	 * It then lists up to five snapshot tokens and, for a thesis, a non-empty "wrong if"
	 * condition.
	 */
	private void renderCommunityTokenSnapshot(LinearLayout card, JSONObject post) {
		String kind = post.optString("kind");
			int title = switch (kind) {
				case "watchlist" -> R.string.native_community_watchlist;
				case "compare" -> R.string.native_community_compare;
				case "thesis" -> R.string.native_community_thesis;
				default -> 0;
			};
			if (title == 0) return;
			card.addView(ui.text(getString(title), 14, ui.text, true));
			JSONObject call = post.optJSONObject("call");
			if (call == null) return;
			JSONObject snapshot = call.optJSONObject("snapshot");
			JSONArray items = snapshot == null ? null : snapshot.optJSONArray("tokens");
			if (items != null) for (int i = 0; i < Math.min(items.length(), 5); i++) {
				JSONObject token = items.optJSONObject(i);
				if (token == null) continue;
				String mint = token.optString("mint");
				if (!solanaAddress(mint)) continue;
				card.addView(ui.text(token.optString("symbol", mint.substring(0, 6) + "…"
						+ mint.substring(mint.length() - 4)), 13, ui.muted, false));
			}
			String wrongIf = call.optString("wrongIf");
			if ("thesis".equals(kind) && !wrongIf.isEmpty() && !"null".equals(wrongIf)) {
				card.addView(ui.text(getString(R.string.native_community_thesis_display, wrongIf),
						13, ui.muted, false));
			}
		}

		/**
		 * Two choice fields of up to 60 characters each. The poll is sent with both choices and a
		 * fixed 24-hour duration.
		 */
		private void composeCommunityPoll() {
			if (NativeAccount.accountId() == null) { signInFor(COMMUNITY); return; }
			EditText[] options = new EditText[2];
			LinearLayout form = new LinearLayout(this);
			form.setOrientation(LinearLayout.VERTICAL);
			for (int i = 0; i < options.length; i++) {
			EditText option = new EditText(this);
			option.setSingleLine(true);
			option.setHint(getString(R.string.native_community_poll_choice, i + 1));
			option.setFilters(new android.text.InputFilter[]{
					new android.text.InputFilter.LengthFilter(60)});
			options[i] = option;
			form.addView(option);
		}
		composeMessage("/api/fans/posts", R.string.native_community_poll_create,
				2_000, form, body -> {
					String first = options[0].getText().toString().trim();
					String second = options[1].getText().toString().trim();
					// Both choices must be non-blank and must differ ignoring case, so "Yes" and
					// "yes" are rejected.
					if (first.isEmpty() || second.isEmpty()
							|| first.equalsIgnoreCase(second)) {
						throw new IllegalArgumentException(
								getString(R.string.native_community_poll_distinct));
					}
					return new JSONObject().put("body", body).put("kind", "poll")
							.put("poll", new JSONObject()
									.put("options", new JSONArray()
											.put(first).put(second))
									.put("hours", 24));
				}, this::render);
	}

	/**
	 * Turns the draft text into the request body. An IllegalArgumentException marks invalid input,
	 * and its message is shown on the draft field.
	 */
	interface MessageBody { JSONObject encode(String text) throws JSONException; }

	private void composeMessage(String path, int title, int maximum, MessageBody body,
			Runnable posted) {
		composeMessage(path, title, maximum, null, body, posted);
	}

	/**
	 * Opens a draft dialog and posts the encoded payload as the account that was signed in when
	 * the dialog opened. Any request that does not throw counts as success. `posted` runs only
	 * when no render has happened since the tap.
	 */
	private void composeMessage(String path, int title, int maximum, LinearLayout extra,
			MessageBody body, Runnable posted) {
		String sourceAccount = NativeAccount.accountId();
		// Signed-out callers get no dialog at all, so entry points check sign-in before calling.
		if (sourceAccount == null) return;
		EditText input = new EditText(this);
		input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
				| android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
				| android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		input.setMinLines(3);
		input.setFilters(new android.text.InputFilter[]{
				new android.text.InputFilter.LengthFilter(maximum)});
		input.setHint(title);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(input);
		if (extra != null) layout.addView(extra);
		ScrollView scroller = new ScrollView(this);
		scroller.addView(layout);
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(title).setView(scroller)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.native_community_publish, null).show();
		Button publish = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// Replaced after show() so that empty drafts, validation errors and failed posts keep the
		// dialog open.
		publish.setOnClickListener(view -> {
			String text = input.getText().toString().trim();
			if (text.isEmpty()) {
				input.setError(getString(R.string.native_community_empty_draft));
				return;
			}
			JSONObject payload;
			try {
				payload = body.encode(text);
			} catch (IllegalArgumentException error) {
				input.setError(error.getMessage());
				return;
			} catch (JSONException error) {
				input.setError(getString(R.string.native_community_write_failed));
				return;
			}
			// During the request, publish, cancel and outside-tap dismissal are all disabled so
			// the post cannot be sent twice or abandoned halfway.
			publish.setEnabled(false);
			dialog.setCancelable(false);
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
			int request = requestId;
			network.execute(() -> {
				boolean ok;
				try {
					NativeAccount.requestFor(sourceAccount, path, payload);
					ok = true;
				} catch (Exception error) {
					ok = false;
				}
				boolean finished = ok;
				runOnUiThread(() -> {
					// A dialog closed some other way, or a finished activity, makes the result a
					// no-op.
					if (!dialog.isShowing() || isFinishing() || isDestroyed()) return;
					if (finished) {
						dialog.dismiss();
						if (current(request)) posted.run();
						return;
					}
					input.setError(getString(R.string.native_community_write_failed));
					publish.setEnabled(true);
					dialog.setCancelable(true);
					dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
				});
			});
		});
	}

	/**
	 * Shows two reminder checkboxes initialised from the stored preferences for this account. The
	 * save button covers three cases: runtime permission on API 33 and later, notifications
	 * blocked in system settings, or a direct save.
	 */
	private void showReminderPreferences(LinearLayout content, String accountId) {
		CheckBox bp = new CheckBox(this);
		bp.setText(R.string.native_remind_bp);
		bp.setTextColor(ui.text);
		bp.setChecked(PushRegistration.bp(this, accountId));
		content.addView(bp);
		CheckBox followed = new CheckBox(this);
		followed.setText(R.string.native_remind_followed);
		followed.setTextColor(ui.text);
		followed.setChecked(PushRegistration.followed(this, accountId));
		content.addView(followed);
		addButton(content, R.string.native_save_notifications, () -> {
			// Ignored while a save is running or a permission request is pending, so a second tap
			// cannot start overlapping saves.
			if (savingNotifications || pendingReminderPermission != null) return;
			ReminderPreferences preferences = new ReminderPreferences(accountId, bp.isChecked(),
					followed.isChecked());
			// Permission is needed only when at least one reminder is being turned on. Turning
			// both off is saved without asking.
			if (preferences.enabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
					&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
					!= PackageManager.PERMISSION_GRANTED) {
				new AlertDialog.Builder(this)
						.setTitle("Allow BigOne notifications?")
						.setMessage("Android will ask for permission to show the reminders you selected.")
						.setNegativeButton("Not now", null)
						.setPositiveButton("Continue", (dialog, which) -> {
							// If another account signed in while the explanation was showing,
							// nothing is requested.
							if (!accountId.equals(NativeAccount.accountId())) return;
							pendingReminderPermission = preferences;
							requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
									NOTIFICATION_PERMISSION);
						}).show();
				return;
			}
			// Even with the permission granted, notifications can be blocked for the app, so the
			// user is sent to the system notification settings instead.
			if (preferences.enabled() && !PushRegistration.canDisplay(this)) {
				Toast.makeText(this, R.string.native_bigone_notifications_denied,
						Toast.LENGTH_LONG).show();
				openNotificationSettings();
				return;
			}
			updateReminders(preferences);
		});
	}

	@Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
		super.onRequestPermissionsResult(request, permissions, results);
		if (request != NOTIFICATION_PERMISSION) return;
		// The pending preferences are cleared before acting so that a repeated result cannot apply
		// them twice. An empty results array, as from a cancelled request, counts as denied.
		ReminderPreferences pending = pendingReminderPermission;
		pendingReminderPermission = null;
		if (pending == null) return;
		if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
			updateReminders(pending);
		} else {
			Toast.makeText(this, R.string.native_bigone_notifications_denied, Toast.LENGTH_LONG).show();
			// Re-renders after a denial so the checkboxes go back to the stored preferences.
			if (!isFinishing() && !isDestroyed()) render();
		}
	}

	/**
	 * Restores the native session from the current web cookie and saves the reminders on
	 * `network`. If the account changed meanwhile, the saving flag is reset with no toast.
	 */
	private void updateReminders(ReminderPreferences preferences) {
		if (savingNotifications) return;
		savingNotifications = true;
		String cookie = NativeApi.currentWebSessionCookie();
		network.execute(() -> {
			boolean saved;
			try {
				NativeAccount.restoreWebSession(cookie);
				PushRegistration.save(this, preferences.account, preferences.bp,
						preferences.followed);
				saved = true;
			} catch (Exception error) {
				saved = false;
			}
			boolean finalSave = saved;
			runOnUiThread(() -> {
				if (!preferences.account.equals(NativeAccount.accountId())) {
					savingNotifications = false;
					return;
				}
				finishReminders(finalSave);
			});
		});
	}

	private void finishReminders(boolean saved) {
		savingNotifications = false;
		if (!isFinishing() && !isDestroyed()) {
			Toast.makeText(this, saved ? R.string.native_notifications_saved
					: R.string.native_notifications_save_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Posts an empty JSON object to the daily endpoint as the signed-in account. The claim counts
	 * only when the response confirms "claimed"; otherwise the status shows the failure text.
	 */
	private void claim(int request, TextView status) {
		String accountId = NativeAccount.accountId();
		if (claiming || accountId == null) return;
		claiming = true;
		network.execute(() -> {
			try {
				JSONObject response = NativeAccount.requestFor(
						accountId, "/api/bp/daily", new JSONObject());
				if (!response.optBoolean("claimed", false)) throw new IllegalStateException("Claim not confirmed");
				runOnUiThread(() -> {
					if (current(request)) render();
				});
			} catch (Exception error) {
				runOnUiThread(() -> {
					if (current(request)) status.setText(R.string.native_claim_failed);
				});
			} finally {
				// Posted last, so it runs on the UI thread after the success or failure update and
				// keeps `claiming` confined to that thread.
				runOnUiThread(() -> claiming = false);
			}
		});
	}

	/**
	 * True only while no newer render has happened and the activity is still alive. Async
	 * callbacks use it to decide whether their views still matter.
	 */
	private boolean current(int request) {
		return requestId == request && !isFinishing() && !isDestroyed();
	}

	private void openNotificationSettings() {
		// API 26 and later open the app's notification settings; older versions open the app
		// details page. If nothing handles the intent, a short dialog appears instead.
		Intent settings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
						.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
				: new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.fromParts("package", getPackageName(), null));
		try {
			startActivity(settings);
		} catch (ActivityNotFoundException error) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.native_settings_unavailable)
					.setPositiveButton(android.R.string.ok, null)
					.show();
		}
	}

	/**
	 * Shared button style. The 48dp minimum height keeps touch targets usable, and zero minimum
	 * width lets weighted rows share space evenly. Selected buttons get the accent fill and
	 * border.
	 */
	private Button action(int label, boolean selected) {
		Button button = new Button(this);
		button.setAllCaps(false);
		button.setText(label);
		button.setTextColor(ui.text);
		button.setTextSize(12);
		button.setMinWidth(0);
		button.setMinimumWidth(0);
		button.setMinHeight(ui.dp(48));
		button.setMinimumHeight(ui.dp(48));
		button.setPadding(ui.dp(5), 0, ui.dp(5), 0);
		button.setSelected(selected);
		ui.feedback(button, selected ? ui.accentSoft : ui.surface, 13, selected ? ui.accent : ui.line);
		return button;
	}

	private void addMode(LinearLayout row, int label, boolean selected, Runnable action) {
		Button button = action(label, selected);
		if (!selected) button.setOnClickListener(view -> action.run());
		addWeightedAction(row, button);
	}

	/**
	 * A nav button counts as selected when it names the current screen, and then gets no listener.
	 */
	private void addNav(LinearLayout row, int label, String target) {
		addMode(row, label, screen.equals(target), () -> navigate(target));
	}

	private void addHeaderAction(LinearLayout row, int label, Runnable action) {
		Button button = action(label, false);
		button.setOnClickListener(view -> action.run());
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ui.dp(48));
		layout.setMargins(ui.dp(2), 0, ui.dp(2), 0);
		row.addView(button, layout);
	}

	/**
	 * Zero width with weight 1 gives every button in the row an equal share.
	 */
	private void addWeightedAction(LinearLayout row, Button button) {
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				0, ui.dp(48), 1f);
		layout.setMargins(ui.dp(2), 0, ui.dp(2), 0);
		row.addView(button, layout);
	}

	/**
	 * Full-width 48dp button with a top margin, used for actions inside content and cards.
	 */
	private void addButton(LinearLayout content, int label, Runnable action) {
		Button button = action(label, false);
		button.setOnClickListener(view -> action.run());
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(48));
		layout.topMargin = ui.dp(8);
		content.addView(button, layout);
	}

	private TextView text(String value, int sp) {
		return ui.text(value, sp, ui.text, false);
	}

	/**
	 * The keys must match the ones read in onCreate. Pending permission preferences are flattened
	 * into three keys, and the account key doubles as the marker that they exist.
	 */
	@Override protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putString("screen", screen);
		state.putString("afterSignIn", afterSignIn);
		state.putString("bigOneScreen", bigOneScreen);
		state.putString("terminalRoom", terminalRoom);
		state.putString("terminalServer", terminalServer);
		state.putString("communityScope", communityScope);
		state.putInt("terminalFeedFilter", terminalFeedFilter);
		if (pendingReminderPermission != null) {
			state.putString("notification-permission-account", pendingReminderPermission.account);
			state.putBoolean("notification-permission-bp", pendingReminderPermission.bp);
			state.putBoolean("notification-permission-followed", pendingReminderPermission.followed);
		}
	}

	/**
	 * Immutable snapshot of a reminder choice tied to one account. The account is checked again
	 * before saving so that choices never apply to a different sign-in.
	 */
	private static final class ReminderPreferences {
		final String account;
		final boolean bp;
		final boolean followed;

		ReminderPreferences(String account, boolean bp, boolean followed) {
			this.account = account;
			this.bp = bp;
			this.followed = followed;
		}

		/**
		 * True when either reminder is on, which is when the notification permission matters.
		 */
		boolean enabled() { return bp || followed; }
	}

	@Override protected void onDestroy() {
		// Teardown order: cancel the external wallet, detach and destroy the web surface, then
		// stop both executors. shutdownNow interrupts running tasks and drops queued ones;
		// callbacks already posted still check isDestroyed.
		endExternalWallet();
		if (webSurface != null) {
			ViewParent parent = webSurface.getParent();
			if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(webSurface);
			webSurface.destroy();
		}
		walletWorker.shutdownNow();
		network.shutdownNow();
		super.onDestroy();
	}
}
