/*
 * Builds the native rewards and pass screens as cards of text and buttons inside a caller-supplied
 * LinearLayout. The two static entry points each create a short-lived instance that holds the
 * activity and the shared view helper. showOverview fetches three JSON responses on the given
 * executor, then renders them on the UI thread. showPass renders already-loaded pass data at once;
 * its claim and purchase actions do their own background work. Every background result is applied
 * only if the supplied active flag still holds and the signed-in account is unchanged, so a closed
 * screen or a switched account never receives stale views.
 */
package fun.bigone.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from the activity and view helper, so an instance can be discarded as soon as
 * its views and listeners are attached.
 */
final class NativeRewards {
    private final Activity activity;
    private final NativeBigOneViews ui;

    private NativeRewards(Activity activity, NativeBigOneViews ui) {
        this.activity = activity;
        this.ui = ui;
    }

    /**
     * Adds one card with a loading label and fills it later; the caller must pass an executor that
     * runs off the UI thread, because all three reads block.
     */
    static void showOverview(Activity activity, NativeBigOneViews ui, LinearLayout parent,
        Executor executor, BooleanSupplier active) {
        NativeRewards rewards = new NativeRewards(activity, ui);
        LinearLayout card = ui.card(parent);
        TextView loading = ui.text(activity.getString(R.string.native_loading), 14, ui.muted, false);
        card.addView(loading);
        // Captured once before fetching, so the later comparison can detect a sign-out or account
        // switch that happened while the requests were running; null means signed out.
        String account = NativeAccount.accountId();
        executor.execute(() -> {
            // When signed out, the rules query flag is added and the weekly read is skipped
            // entirely, leaving weekly null.
            JSONObject reward = read(account, account == null ? "/api/bp?rules=1" : "/api/bp");
            JSONObject weekly = account == null ? null : read(account, "/api/fans/rewards-week");
            JSONObject standing = read(account, "/api/rewards/standing");
            activity.runOnUiThread(() -> {
                // Objects.equals covers a null account on both sides; when the check fails the
                // result is dropped and the loading label is left as is.
                if (!active.getAsBoolean() || !Objects.equals(account, NativeAccount.accountId())) return;
                card.removeView(loading);
                rewards.overview(card, reward, weekly, standing, account != null);
                if (account != null) rewards.accountActions(card, account, executor, active);
            });
        });
    }

    /**
     * Turns any failure, network or parsing, into null so every renderer can treat a failed read
     * like a missing section.
     */
    private static JSONObject read(String account, String endpoint) {
        try {
            return account == null ? NativeApi.get(endpoint)
                : NativeAccount.requestFor(account, endpoint, null);
        } catch (Exception error) {
            return null;
        }
    }

    private void overview(LinearLayout parent, JSONObject reward, JSONObject weekly,
        JSONObject standing, boolean signedIn) {
        heading(parent, R.string.native_rewards_overview);
        JSONObject bp = reward == null ? null : reward.optJSONObject("");
        if (bp != null) {
            metric(parent, R.string.native_rewards_total, bp, "total", 2);
            metric(parent, R.string.native_rewards_today, bp, "today", 2);
            metric(parent, R.string.native_rewards_week, bp, "", 2);
            // History is drawn only when the reward object is present; a signed-out user instead
            // sees the sign-in note.
            renderHistory(parent, bp.optJSONArray("history"));
        } else {
            note(parent, signedIn ? R.string.native_rewards_unavailable : R.string.native_rewards_sign_in);
        }
        showRules(parent, reward == null ? null : reward.optJSONObject("rules"));
        JSONObject week = weekly == null ? null : weekly.optJSONObject("");
        if (week != null && week.optBoolean("enabled")) {
            heading(parent, R.string.native_rewards_weekly);
            metric(parent, R.string.native_rewards_streak, week, "streak", 0);
            metric(parent, R.string.native_rewards_streak_best, week, "best", 0);
            metric(parent, R.string.native_rewards_friends, week, "activeFriends", 0);
            JSONArray quests = week.optJSONArray("quests");
            if (quests != null && quests.length() > 0) heading(parent, R.string.native_rewards_quests);
            // At most 16 quests are shown; the null test sits in the loop condition so a missing
            // array simply yields no rows.
            for (int index = 0; quests != null && index < Math.min(quests.length(), 16); index++) {
                JSONObject quest = quests.optJSONObject(index);
                if (quest != null && !quest.optString("label").isEmpty()) {
                    add(parent, activity.getString(R.string.native_rewards_quest_progress,
                        quest.optString("label"), quest.optInt("done"), quest.optInt("target")), 14, ui.text, false);
                }
            }
        }
        // The estimates section needs both the standing object and its show flag; a missing boost
        // object only drops the boost row, because number returns null for null data.
        JSONObject forecast = standing == null ? null : standing.optJSONObject("standing");
        if (forecast != null && forecast.optBoolean("show")) {
            heading(parent, R.string.native_rewards_estimates);
            JSONObject boost = forecast.optJSONObject("boost");
            metric(parent, R.string.native_rewards_boost, boost, "total", 2);
            metric(parent, R.string.native_rewards_sol_estimate, forecast, "", 6);
            metric(parent, R.string.native_rewards_big_estimate, forecast, "", 2);
        }
    }

    /**
     * Signed-in only: both buttons capture the account shown on screen and re-check it when their
     * response arrives.
     */
    private void accountActions(LinearLayout parent, String account, Executor executor,
        BooleanSupplier active) {
        Button share = button(parent, R.string.native_rewards_invite_share);
        share.setOnClickListener(view -> {
            // Disabled until the response is handled, which prevents overlapping requests from
            // repeated taps.
            share.setEnabled(false);
            executor.execute(() -> {
                JSONObject config = read(account, "/api/fans/config");
                JSONObject fan = config == null ? null : config.optJSONObject("");
                String ref = fan == null ? "" : fan.optString("refCode", "");
                activity.runOnUiThread(() -> {
                    if (!active.getAsBoolean() || !account.equals(NativeAccount.accountId())) return;
                    share.setEnabled(true);
                    // Rejects an empty code, one longer than 100 characters, and the literal text
                    // null, showing a toast instead of sharing.
                    if (ref.isEmpty() || ref.length() > 100 || "null".equals(ref)) {
                        feedback(R.string.native_rewards_invite_unavailable);
                        return;
                    }
                    // appendQueryParameter percent-encodes the code, so unusual characters cannot
                    // break the shared link.
                    Uri link = Uri.parse("https://app.example/").buildUpon()
                        .appendQueryParameter("ref", ref).build();
                    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, link.toString());
                    try {
                        activity.startActivity(Intent.createChooser(send,
                            activity.getString(R.string.native_rewards_invite_share)));
                    } catch (ActivityNotFoundException error) {
                        feedback(R.string.native_rewards_invite_unavailable);
                    }
                });
            });
        });
        Button verify = button(parent, R.string.native_rewards_check_verified);
        verify.setOnClickListener(view -> {
            verify.setEnabled(false);
            executor.execute(() -> {
                JSONObject response = read(account, "/api/fans/verified");
                JSONObject result = response == null ? null : response.optJSONObject("verified");
                activity.runOnUiThread(() -> {
                    if (!active.getAsBoolean() || !account.equals(NativeAccount.accountId())) return;
                    verify.setEnabled(true);
                    // A failed read or a response without the verified object shows a toast
                    // instead of a dialog.
                    if (result == null) { feedback(R.string.native_rewards_unavailable); return; }
                    String held = number(result, "held", 2);
                    String required = number(result, "", 2);
                    int title = result.optBoolean("verified") ? R.string.native_rewards_verified
                        : R.string.native_rewards_not_verified;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(title).setPositiveButton(android.R.string.ok, null);
                    // The holdings line is added only when the flag is set and both amounts format
                    // successfully; otherwise the dialog shows just its title.
                    if (result.optBoolean("") && held != null && required != null) {
                        builder.setMessage(activity.getString(R.string.native_rewards_verified_holdings, held, required));
                    }
                    builder.show();
                });
            });
        });
    }

    private void feedback(int message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Adds the button to the parent immediately and returns it so the caller can attach a
     * listener.
     */
    private Button button(LinearLayout parent, int text) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(text);
        parent.addView(button);
        return button;
    }

    /**
     * Draws nothing unless the raw object's flag is set and it contains a rules object.
     */
    private void showRules(LinearLayout parent, JSONObject raw) {
        if (raw == null || !raw.optBoolean("")) return;
        JSONObject rules = raw.optJSONObject("rules");
        if (rules == null) return;
        heading(parent, R.string.native_rewards_how_to_earn);
        // keys and labels are parallel arrays of eight entries; a new rule needs an entry at the
        // same index in both.
        String[] keys = {"daily", "post", "comment", "like_recv", "invite_active", "terminal", "quest", "pass_mint"};
        int[] labels = {R.string.daily_bp, R.string.native_rewards_rule_post, R.string.native_rewards_rule_comment,
            R.string.native_rewards_rule_like, R.string.native_rewards_rule_invite, R.string.native_bigone_terminal,
            R.string.native_rewards_quests, R.string.native_pass_title};
        for (int index = 0; index < keys.length; index++) {
            JSONObject rule = rules.optJSONObject(keys[index]);
            String value = number(rule, "", 2);
            if (rule != null && rule.optBoolean("") && value != null && rule.optDouble("", 0) > 0) {
                add(parent, activity.getString(R.string.native_rewards_history_entry,
                    activity.getString(labels[index]), value), 14, ui.text, false);
            }
        }
    }

    /**
     * Shows at most the first 10 entries and skips any that lack a source or a numeric amount.
     */
    private void renderHistory(LinearLayout parent, JSONArray history) {
        if (history == null || history.length() == 0) return;
        heading(parent, R.string.native_rewards_recent_bp);
        for (int index = 0; index < Math.min(history.length(), 10); index++) {
            JSONObject entry = history.optJSONObject(index);
            if (entry == null) continue;
            // For example, the source like_recv is displayed as like recv.
            String source = entry.optString("source").replace('_', ' ');
            String amount = number(entry, "amount", 2);
            if (!source.isEmpty() && amount != null) {
                add(parent, activity.getString(R.string.native_rewards_history_entry, source, amount), 14, ui.text, false);
            }
        }
    }

    /**
     * Renders synchronously from data the caller already holds; refresh is called after a
     * successful claim so the caller can reload.
     */
    static void showPass(Activity activity, NativeBigOneViews ui, LinearLayout parent,
        JSONObject initial, Executor executor, BooleanSupplier active,
        Runnable refresh) {
        new NativeRewards(activity, ui).pass(parent, initial, executor, active, refresh);
    }

    /**
     * data must be non-null; the status object is absent when the wallet is not linked, which
     * replaces the status card with a note and hides every buy button.
     */
    private void pass(LinearLayout parent, JSONObject data, Executor executor,
        BooleanSupplier active, Runnable refresh) {
        JSONObject config = data.optJSONObject("config");
        JSONObject status = data.optJSONObject("");
        String account = NativeAccount.accountId();
        NativePassPurchase purchase = new NativePassPurchase(activity, executor, active, refresh);
        // While a purchase is pending, a check button is offered and buy buttons are withheld, so
        // a second purchase cannot start.
        boolean pending = purchase.pending(account);
        if (pending) button(ui.card(parent), R.string.native_rewards_pass_check)
            .setOnClickListener(view -> purchase.check(account));
        if (status != null) {
            LinearLayout card = ui.card(parent);
            heading(card, R.string.native_rewards_my_passes);
            JSONArray badges = status.optJSONArray("badges");
            add(card, activity.getString(R.string.native_rewards_pass_count,
                badges == null ? 0 : badges.length()), 14, ui.text, false);
            metric(card, R.string.native_rewards_pass_earned, status, "earned", 2);
            metric(card, R.string.native_rewards_pass_claimable, status, "claimable", 2);
            metric(card, R.string.native_rewards_pass_daily, status, "dailyEst", 2);
            JSONObject best = status.optJSONObject("best");
            if (best != null && !best.optString("name").isEmpty()) {
                add(card, best.optString("name"), 15, ui.text, true);
                metric(card, R.string.native_rewards_boost, best, "bpMult", 2);
                perks(card, best.optJSONObject("perks"));
            }
            // The claim button appears only for a positive claimable amount.
            if (status.optDouble("claimable", 0) > 0) addClaim(card, executor, active, refresh);
        } else note(ui.card(parent), R.string.native_rewards_pass_wallet);
        JSONArray types = data.optJSONArray("types");
        for (int index = 0; types != null && index < Math.min(types.length(), 20); index++) {
            JSONObject type = types.optJSONObject(index);
            if (type == null || type.optString("name").isEmpty()) continue;
            LinearLayout card = ui.card(parent);
            add(card, type.optString("name"), 18, ui.text, true);
            metric(card, R.string.native_rewards_pass_price, type, "priceUsd", 2);
            metric(card, R.string.native_rewards_pass_minted, type, "minted", 0);
            // A supply of zero or less means no cap, so the remaining count is shown only for
            // capped types.
            if (type.optDouble("supply", 0) > 0) metric(card, R.string.native_rewards_pass_left, type, "left", 0);
            metric(card, R.string.native_rewards_boost, type, "bpMult", 2);
            perks(card, type.optJSONObject("perks"));
            // Buying requires a linked wallet, no pending purchase, an open sale, an enabled type
            // with a positive price, and either no supply cap or units left; for example supply
            // 100 with left 0 shows no button.
            if (status != null && !pending && config != null
                && config.optBoolean("open") && type.optBoolean("enabled")
                && type.optDouble("priceUsd", 0) > 0
                && (type.optInt("supply") <= 0 || type.optInt("left") > 0)) {
                String kindId = type.optString("");
                String name = type.optString("name");
                Button buy = button(card, R.string.native_rewards_pass_buy);
                buy.setOnClickListener(view -> purchase.start(kindId, name));
            }
        }
        JSONArray gallery = data.optJSONArray("gallery");
        if (gallery != null && gallery.length() > 0) {
            LinearLayout card = ui.card(parent);
            heading(card, R.string.native_rewards_pass_gallery);
            for (int index = 0; index < Math.min(gallery.length(), 12); index++) {
                JSONObject item = gallery.optJSONObject(index);
                // Entries without a positive number are skipped; at most the first 12 are
                // considered.
                if (item == null || item.optInt("number") <= 0) continue;
                JSONObject profile = item.optJSONObject("profile");
                String owner = item.optString("wallet");
                if (profile != null && !profile.optString("handle").isEmpty()) {
                    owner = "@" + profile.optString("handle");
                } else if (owner.length() >= 12) {
                    owner = owner.substring(0, 6) + "" + owner.substring(owner.length() - 4);
                }
                add(card, activity.getString(R.string.native_rewards_pass_gallery_item,
                    item.optInt("number"), owner), 14, ui.text, false);
            }
        }
    }

    /**
     * keys and labels are parallel arrays of seven entries; each true perk adds one muted line.
     */
    private void perks(LinearLayout parent, JSONObject perks) {
        if (perks == null) return;
        String[] keys = {"verified", "holderRoom", "crownRoom", "frame", "earlyAccess", "support", "badge"};
        int[] labels = {R.string.native_rewards_perk_verified, R.string.native_rewards_perk_holder,
            R.string.native_rewards_perk_crown, R.string.native_rewards_perk_frame,
            R.string.native_rewards_perk_early, R.string.native_rewards_perk_support,
            R.string.native_rewards_perk_badge};
        for (int index = 0; index < keys.length; index++) {
            if (perks.optBoolean(keys[index])) note(parent, labels[index]);
        }
    }

    /**
     * Claiming asks for confirmation first; the request runs only after the positive choice.
     */
    private void addClaim(LinearLayout parent, Executor executor,
        BooleanSupplier active, Runnable refresh) {
        Button button = button(parent, R.string.native_rewards_pass_claim);
        button.setOnClickListener(view -> new AlertDialog.Builder(activity)
            .setTitle(R.string.native_rewards_pass_claim)
            .setMessage(R.string.native_rewards_pass_claim_message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.native_rewards_pass_claim, (dialog, choice) -> {
                // The account is read at confirmation time, not when the button was created, and
                // nothing happens if signed out or inactive.
                String account = NativeAccount.accountId();
                if (account == null || !active.getAsBoolean()) return;
                button.setEnabled(false);
                executor.execute(() -> {
                    JSONObject result = null;
                    try {
                        result = NativeAccount.requestFor(account, "/api/pass",
                            new JSONObject().put("action", "claim"));
                    } catch (Exception ignored) { }
                    final JSONObject finalResult = result;
                    activity.runOnUiThread(() -> {
                        if (!active.getAsBoolean() || !account.equals(NativeAccount.accountId())) return;
                        // On success the caller reloads the whole view; on failure, including an
                        // exception that left result null, a note is added and the button becomes
                        // a refresh button.
                        if (finalResult != null && finalResult.optBoolean("")) refresh.run();
                        else {
                            note(parent, R.string.native_rewards_pass_claim_failed);
                            button.setText(R.string.native_refresh);
                            // Replaces the claim listener, so a failed claim is never retried
                            // directly from this button.
                            button.setOnClickListener(retry -> refresh.run());
                            button.setEnabled(true);
                        }
                    });
                });
            }).show());
    }

    /**
     * Omits the row entirely when the value is missing or not a finite number.
     */
    private void metric(LinearLayout parent, int label, JSONObject data, String key, int places) {
        String value = number(data, key, places);
        if (value != null) add(parent, activity.getString(label, value), 14, ui.text, false);
    }

    /**
     * Formats with the device locale and at most the given fraction digits; for example 1234.5678
     * with two places becomes 1,234.57 in an English locale.
     */
    private static String number(JSONObject data, String key, int places) {
        // isNull is true for both a missing key and JSON null, so either yields null.
        if (data == null || data.isNull(key)) return null;
        double value = data.optDouble(key);
        // optDouble gives NaN for text that is not numeric, so such values are dropped here
        // instead of being printed.
        if (!Double.isFinite(value)) return null;
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        format.setMaximumFractionDigits(places);
        return format.format(value);
    }

    private void heading(LinearLayout parent, int text) {
        add(parent, activity.getString(text), 18, ui.text, true);
    }

    private void note(LinearLayout parent, int text) {
        add(parent, activity.getString(text), 14, ui.muted, false);
    }

    /**
     * Every row gets 3dp of vertical padding, which spaces headings, notes and metrics alike.
     */
    private void add(LinearLayout parent, String value, int size, int color, boolean bold) {
        TextView view = ui.text(value, size, color, bold);
        view.setPadding(0, ui.dp(3), 0, ui.dp(3));
        parent.addView(view);
    }
}
