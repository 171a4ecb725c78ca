/*
 * Shows a bottom-anchored dialog with a fixed header (back control, title, close control) above a
 * scrolling content column that callers fill. Callers switch screens with page(), which retitles
 * the sheet, clears the content and installs the handler the back control runs. The header back
 * control, the hardware back key and, from API 33, the system back callback all go through
 * goBack(), so a page's back action or dismissal behaves the same from any source. busy() blocks
 * all of these while work runs, and secure() toggles screen-capture protection on the window.
 */
package fun.bigone.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

final class NativeWalletSheet {

    /**
     * Left package-visible so callers can dismiss the sheet, use the same theme for their views
     * and add rows to content.
     */
    final Dialog dialog;
    final NativeBigOneViews theme;
    final LinearLayout content;
    private final TextView title;
    private final TextView back;
    private final TextView close;
    private final ScrollView scroll;
    /**
     * Null means the current page has no previous step, so back dismisses the dialog; page()
     * replaces it on every page change.
     */
    private Runnable backAction;
    /**
     * While true, goBack() does nothing, so back key and back gesture cannot leave a page
     * mid-operation.
     */
    private boolean busy;

    NativeWalletSheet(Activity activity, String pageTitle) {
        theme = new NativeBigOneViews(activity, true);
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(theme.fill(theme.surface, 23, theme.line));
        root.setPadding(theme.dp(12), theme.dp(8), theme.dp(12), theme.dp(10));
        LinearLayout header = theme.row(root);
        // Back is routed through goBack() so the busy flag and page back action apply; close
        // dismisses directly and is held only by being disabled in busy().
        back = control("←", "Back", this::goBack);
        close = control("×", "Close", dialog::dismiss);
        title = theme.text(pageTitle, 19, theme.text, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
        header.addView(back, new LinearLayout.LayoutParams(theme.dp(48), theme.dp(48)));
        title.setGravity(Gravity.CENTER);
        // Zero width with weight 1 gives the title all space left between the two 48 dp controls,
        // keeping it centred.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(close, new LinearLayout.LayoutParams(theme.dp(48), theme.dp(48)));
        scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.setPadding(theme.dp(6), theme.dp(12), theme.dp(6), theme.dp(14));
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content);
        // Zero height with weight 1 lets the scroll view take only the space under the header, so
        // the header stays put while content scrolls.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(false);
        // Both the down and up events of the back key are consumed so the dialog's default cancel
        // never runs; goBack() fires once, on an up event that was not cancelled.
        dialog.setOnKeyListener((ignored, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) goBack();
            return true;
        });
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window background lets the rounded root drawable show as the sheet's
            // shape, and bottom gravity anchors it to the screen edge.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.52F);
            // Resizing the window for the keyboard shrinks the scroll area rather than covering
            // fields, and the keyboard starts hidden.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Builds a card with a decorative icon, a heading marked for accessibility and one bullet row
     * per line of body; the icon and drawn bullets are hidden from screen readers so only the text
     * is announced.
     */
    static void warning(LinearLayout parent, NativeBigOneViews theme, String heading, String body) {
        LinearLayout card = theme.card(parent);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView icon = new ImageView(parent.getContext());
        icon.setImageResource(R.drawable.ic_wallet_warning);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(icon, new LinearLayout.LayoutParams(theme.dp(38), theme.dp(38)));
        TextView label = theme.text(heading, 18, theme.yellow, true);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, theme.dp(8), 0, theme.dp(12));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) label.setAccessibilityHeading(true);
        card.addView(label);
        LinearLayout list = new LinearLayout(parent.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(theme.dp(12), theme.dp(6), theme.dp(12), theme.dp(6));
        list.setBackground(theme.fill(theme.background, 12, theme.line));
        card.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each newline starts a new row; a body without newlines yields a single row.
        for (String item : body.split("\n")) {
            LinearLayout row = theme.row(list);
            row.setGravity(Gravity.TOP);
            row.setPadding(0, theme.dp(4), 0, theme.dp(4));
            TextView bullet = theme.text("•", 15, theme.yellow, true);
            bullet.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(bullet, new LinearLayout.LayoutParams(theme.dp(16), ViewGroup.LayoutParams.WRAP_CONTENT));
            // A leading "• " is removed because the bullet is already drawn in its own column,
            // e.g. "• Keep it private" shows as "Keep it private".
            row.addView(theme.text(item.startsWith("• ") ? item.substring(2) : item, 15, theme.text, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Call before adding a page's views: it drops the previous page's views and resets scroll so
     * the new page opens at its top.
     */
    void page(String heading, Runnable backAction) {
        this.backAction = backAction;
        title.setText(heading);
        content.removeAllViews();
        scroll.scrollTo(0, 0);
    }

    void show() {
        dialog.show();
        Window window = dialog.getWindow();
        // Registered after show() so API 33+ back gestures also reach goBack() instead of closing
        // the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) dialog.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        // The height is set after show() at 77% of the display height, e.g. 2000 px becomes 1540
        // px.
        if (window != null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(theme.context.getResources().getDisplayMetrics().heightPixels * 0.77F));
    }

    /**
     * FLAG_SECURE keeps the window out of screenshots and screen recordings while protect is true;
     * clearing it allows capture again.
     */
    void secure(boolean protect) {
        Window window = dialog.getWindow();
        if (window == null) return;
        if (protect) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Disables both header controls and cancellation together, and the flag also makes goBack()
     * ignore back key and gesture.
     */
    void busy(boolean value) {
        busy = value;
        back.setEnabled(!value);
        close.setEnabled(!value);
        dialog.setCancelable(!value);
    }

    private void goBack() {
        if (busy) return;
        if (backAction == null) dialog.dismiss();
        else backAction.run();
    }

    /**
     * Builds a header control as a centred, focusable text glyph whose content description gives
     * screen readers a word in place of the symbol.
     */
    private TextView control(String value, String description, Runnable action) {
        TextView view = theme.text(value, 24, theme.text, false);
        view.setContentDescription(description);
        view.setGravity(Gravity.CENTER);
        view.setFocusable(true);
        theme.feedback(view, theme.panel, 24, theme.line);
        view.setOnClickListener(ignored -> action.run());
        return view;
    }
}
