/*
 * Builds two dialogs for the terminal's management endpoint: a settings editor for an address-like
 * server and a mute, ban or clear picker for a single wallet. Both read input on the UI thread and
 * post JSON through NativeAccount.requestFor on the given executor, then hop back with
 * runOnUiThread to show a toast and run refresh. Before sending and again after the reply, every
 * path calls active, so a result that arrives after the tab closed or the signed-in account
 * changed is dropped. The helpers field, lines and values convert between the form's text boxes
 * and the JSON arrays the server returns and accepts.
 */
package fun.bigone.app;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owner/mod settings and wallet moderation for the native Terminal tab.
 */
final class NativeTerminalAdmin {
    private static final String PATH = "/api/terminal";
    private static final String ADDRESS = "[1-9A-HJ-NP-Za-km-z]{32,44}";
    /**
     * Only these slow-mode intervals pass validation, so an entry of 15 is rejected even though it
     * fits the three-digit field.
     */
    private static final Set<Integer> SLOW_SECONDS = Set.of(0, 5, 10, 30, 60, 300);

    private NativeTerminalAdmin() {
    }

    static void settings(NativeHomeActivity activity, Executor executor, String target, String account, JSONObject detail,
            BooleanSupplier active, Runnable refresh) {
        JSONObject saved = detail.optJSONObject("settings");
        // Returns without any dialog or message when the detail lacks the manage flag or a
        // settings object, or when the target is not address-like.
        if (!detail.optBoolean("manage") || saved == null || !target.matches(ADDRESS)) {
            return;
        }
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 dp to pixels, so a density of 2.0 pads each side by 40 px.
        int padding = Math.round(20f * activity.getResources().getDisplayMetrics().density);
        form.setPadding(padding, 0, padding, 0);
        EditText about = field(activity, form, R.string.native_terminal_settings_about, saved.optString("about"), 280, true);
        EditText rules = field(activity, form, R.string.native_terminal_settings_rules, lines(saved.optJSONArray("rules")), 1610, true);
        EditText mint = field(activity, form, R.string.native_terminal_settings_mint,
                saved.isNull("swapMint") ? "" : saved.optString("swapMint"), 44, false);
        EditText holders = field(activity, form, R.string.native_terminal_settings_min, saved.optString("holdersMin", "0"), 20, false);
        holders.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText slow = field(activity, form, R.string.native_terminal_settings_slow, saved.optString("slowSec", "0"), 3, false);
        slow.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        EditText words = field(activity, form, R.string.native_terminal_settings_words, lines(saved.optJSONArray("words")), 2050, true);
        // Channels list only the callouts feed, while other types list all six.
        String[] feeds = "channel".equals(detail.optString("type")) ? new String[] {"callouts"}
                : new String[] {"callouts", "swap", "general", "calls", "holders", "help"};
        Set<String> off = new HashSet<>();
        JSONArray existing = saved.optJSONArray("off");
        if (existing != null) {
            for (int index = 0; index < existing.length(); index++) {
                off.add(existing.optString(index));
            }
        }
        TextView label = new TextView(activity);
        label.setText(R.string.native_terminal_settings_rooms);
        form.addView(label);
        CheckBox[] boxes = new CheckBox[feeds.length];
        for (int index = 0; index < feeds.length; index++) {
            CheckBox box = new CheckBox(activity);
            box.setText(feeds[index]);
            // A ticked box means the feed is enabled, and only feeds named in the saved off array
            // start unticked.
            box.setChecked(!off.contains(feeds[index]));
            form.addView(box);
            boxes[index] = box;
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.native_terminal_settings)
                .setView(scroll)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.native_terminal_settings_save, null)
                .show();
        // getButton returns the button only after show, and the positive listener passed as null
        // is replaced here so failed validation keeps the dialog open rather than closing it.
        Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        save.setOnClickListener(ignored -> {
            JSONObject body;
            try {
                String mintText = mint.getText().toString().trim();
                // A blank mint is allowed and is sent as JSON null, while any other text must
                // match the address pattern.
                if (!mintText.isEmpty() && !mintText.matches(ADDRESS)) {
                    mint.setError(activity.getString(R.string.native_terminal_callout_bad_mint));
                    return;
                }
                double minimum = Double.parseDouble(holders.getText().toString().trim());
                int interval = Integer.parseInt(slow.getText().toString().trim());
                // The minimum must be finite and within 0 to one trillion, and the interval must
                // be in SLOW_SECONDS.
                if (!Double.isFinite(minimum) || minimum < 0 || minimum > 1_000_000_000_000d || !SLOW_SECONDS.contains(interval)) {
                    slow.setError(activity.getString(R.string.native_terminal_settings_invalid));
                    return;
                }
                JSONArray disabled = new JSONArray();
                for (int index = 0; index < boxes.length; index++) {
                    if (!boxes[index].isChecked()) {
                        disabled.put(feeds[index]);
                    }
                }
                // The target goes under the settings key, which the endpoint uses to tell this
                // request apart from the mod request built in moderate.
                body = new JSONObject()
                        .put("settings", target)
                        .put("off", disabled)
                        .put("swapMint", mintText.isEmpty() ? JSONObject.NULL : mintText)
                        .put("about", about.getText().toString().trim())
                        .put("holdersMin", minimum)
                        .put("slowSec", interval)
                        .put("rules", values(rules, 10, 160))
                        .put("words", values(words, 50, 40));
            } catch (Exception ignoredError) {
                // Catches NumberFormatException from the two parses, for example holders set to
                // abc, and IllegalArgumentException from values when a list is too long or has an
                // over-length line.
                slow.setError(activity.getString(R.string.native_terminal_settings_invalid));
                return;
            }
            // Disabling Save before the request blocks duplicate submissions, and the button is
            // enabled again only when a save fails.
            save.setEnabled(false);
            // When the tab is no longer active or another account is signed in, the dialog closes
            // and nothing is sent.
            if (!active(account, active)) {
                dialog.dismiss();
                return;
            }
            executor.execute(() -> {
                boolean stored = submit(account, body, "saved");
                activity.runOnUiThread(() -> {
                    // The check is repeated because the account or tab may change during the
                    // network call, and a dialog the user already closed gets no toast.
                    if (active(account, active) && dialog.isShowing()) {
                        if (stored) {
                            dialog.dismiss();
                            toast(activity, R.string.native_terminal_settings_saved);
                            refresh.run();
                        } else {
                            save.setEnabled(true);
                            toast(activity, R.string.native_terminal_settings_failed);
                        }
                    }
                });
            });
        });
    }

    static void moderate(NativeHomeActivity activity, Executor executor, String target, String account, String wallet,
            BooleanSupplier active, Runnable refresh) {
        // The server may be the literal hq or an address-like id, but the wallet must always be
        // address-like.
        if (!("hq".equals(target) || target.matches(ADDRESS)) || !wallet.matches(ADDRESS)) {
            return;
        }
        // actions and labels are parallel arrays that the item index which selects from, so their
        // order must stay matched.
        String[] actions = {"mute", "ban", "clear"};
        int[] labels = {
                R.string.native_terminal_mute_wallet, R.string.native_terminal_ban_wallet,
                R.string.native_terminal_clear_wallet,
        };
        CharSequence[] choices = {
                activity.getString(labels[0]), activity.getString(labels[1]), activity.getString(labels[2]),
        };
        new AlertDialog.Builder(activity)
                .setTitle(R.string.native_terminal_moderate)
                .setItems(choices, (ignored, which) -> {
                    if (!active(account, active)) {
                        return;
                    }
                    // A second confirmation dialog shows the wallet, and only its positive button
                    // sends the request.
                    new AlertDialog.Builder(activity)
                            .setTitle(labels[which])
                            .setMessage(wallet)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(labels[which], (confirm, confirmedWhich) -> {
                                if (!active(account, active)) {
                                    return;
                                }
                                executor.execute(() -> {
                                    boolean done = false;
                                    try {
                                        String action = actions[which];
                                        // Success means the reply's done string equals the action
                                        // sent, so a missing field or a different action counts as
                                        // failure.
                                        done = action.equals(NativeAccount.requestFor(account, PATH, new JSONObject()
                                                .put("mod", new JSONObject()
                                                        .put("server", target)
                                                        .put("wallet", wallet)
                                                        .put("act", action))).optString("done"));
                                    } catch (Exception requestError) {
                                    }
                                    // The value is copied into a final local because done is
                                    // reassigned and cannot be captured by the UI lambda.
                                    boolean finished = done;
                                    activity.runOnUiThread(() -> {
                                        if (active(account, active)) {
                                            toast(activity, finished ? R.string.native_terminal_settings_saved
                                                    : R.string.native_terminal_settings_failed);
                                            if (finished) {
                                                refresh.run();
                                            }
                                        }
                                    });
                                });
                            }).show();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Returns the boolean at the key successKey in the reply, and returns false if the request
     * throws or the key is absent.
     */
    static boolean submit(String account, JSONObject body, String successKey) {
        try {
            return NativeAccount.requestFor(account, PATH, body).optBoolean(successKey);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean active(String account, BooleanSupplier active) {
        // Both the caller's flag and account identity must hold, so a sign-out and sign-in to
        // another account during a request voids its result.
        return active.getAsBoolean() && account.equals(NativeAccount.accountId());
    }

    private static void toast(NativeHomeActivity activity, int messageId) {
        Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
    }

    private static EditText field(NativeHomeActivity activity, LinearLayout parent, int labelId, String value,
            int maximum, boolean multiline) {
        TextView label = new TextView(activity);
        label.setText(labelId);
        parent.addView(label);
        EditText input = new EditText(activity);
        input.setSingleLine(!multiline);
        // Filters go on before setText, so a prefilled value longer than maximum is cut as well.
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maximum) });
        input.setText(value);
        parent.addView(input);
        return input;
    }

    /**
     * Joins array entries with newlines so each list item takes its own line in a multiline field,
     * and a null array gives an empty field.
     */
    private static String lines(JSONArray values) {
        if (values == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < values.length(); index++) {
            if (index > 0) {
                text.append('\n');
            }
            text.append(values.optString(index));
        }
        return text.toString();
    }

    private static JSONArray values(EditText input, int limit, int maximum) {
        JSONArray values = new JSONArray();
        // Splits on LF or CRLF, trims each line, and skips blank lines, which do not count toward
        // the limit.
        for (String raw : input.getText().toString().split("\\r?\\n")) {
            String value = raw.trim();
            if (value.isEmpty()) {
                continue;
            }
            // Throws when a line is longer than maximum or when a non-blank line would exceed
            // limit; with limit 10 the eleventh entry throws rather than being dropped.
            if (values.length() == limit || value.length() > maximum) {
                throw new IllegalArgumentException();
            }
            values.put(value);
        }
        return values;
    }
}
