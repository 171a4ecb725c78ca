/*
 * Builds a bottom navigation bar of five equal-width tabs, each made of a drawn glyph, a label and
 * a yellow underline. The first four tabs map by index onto PATHS and report that path through
 * openPrimary, while the fifth has no path and runs openExplore instead. The labels, indicators
 * and items arrays are filled at the same index in the constructor, so select can restyle each tab
 * by position whenever the caller reports the current path.
 */
package fun.bigone.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class BigOnePhoneNavigation extends LinearLayout {
    /**
     * Index-aligned with LABELS; being one entry shorter is what sends the last label, Explore, to
     * the openExplore callback.
     */
    private static final String[] PATHS = {"/", "/fans", "/swap", "/terminal"};
    private static final String[] LABELS = {
        "Markets", "Big Fans", "Swap", "Terminal", "Explore"};

    private final NativeBigOneViews ui;
    private final TextView[] labels = new TextView[LABELS.length];
    private final View[] indicators = new View[LABELS.length];
    private final LinearLayout[] items = new LinearLayout[LABELS.length];

    BigOnePhoneNavigation(Context context, NativeBigOneViews ui,
            Consumer<String> openPrimary, Runnable openExplore) {
        super(context);
        this.ui = ui;
        setBackgroundColor(ui.surface);
        setGravity(Gravity.BOTTOM);
        for (int index = 0; index < LABELS.length; index++) {
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setContentDescription(LABELS[index]);
            item.setFocusable(true);
            final int tab = index;
            item.setOnClickListener(view -> {
                if (tab < PATHS.length) openPrimary.accept(PATHS[tab]);
                else openExplore.run();
            });
            ui.feedback(item, ui.surface, 8, 0);

            NavGlyph glyph = new NavGlyph(context, index, ui);
            // The Swap tab gets a larger 32dp glyph with its own filled background, while the
            // other tabs use 22dp.
            int size = index == 2 ? 32 : 22;
            item.addView(glyph, new LayoutParams(ui.dp(size), ui.dp(size)));
            TextView label = ui.text(LABELS[index], 11, ui.muted, true);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(true);
            item.addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            View indicator = new View(context);
            indicator.setBackground(ui.fill(ui.yellow, 2, 0));
            LayoutParams indicatorParams = new LayoutParams(ui.dp(18), ui.dp(3));
            indicatorParams.topMargin = ui.dp(3);
            item.addView(indicator, indicatorParams);
            labels[index] = label;
            indicators[index] = indicator;
            items[index] = item;
            // Width 0 with weight 1 splits the bar evenly among the five items, and MATCH_PARENT makes each
            // item fill the bar's height.
            addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    void select(String path) {
        for (int index = 0; index < LABELS.length; index++) {
            // A tab is active on an exact path match or, for every tab except Markets, on any
            // subpath, so "/fans/profile" lights Big Fans. Markets ("/") matches only "/" itself,
            // because every path starts with "/". Explore is never active, and a null path leaves
            // every tab inactive.
            boolean active = index < PATHS.length && (PATHS[index].equals(path) || (index > 0 && path != null && path.startsWith(PATHS[index] + "/")));
            items[index].setSelected(active);
            labels[index].setTextColor(active ? ui.text : ui.muted);
            // INVISIBLE rather than GONE keeps the space reserved, so the item height stays fixed.
            // Swap never shows the underline, since its glyph background already marks it.
            indicators[index].setVisibility(active && index != 2 ? VISIBLE : INVISIBLE);
        }
    }

    /**
     * Draws a stroked icon on a 24-unit grid scaled to the view's size. The kind value is the tab
     * index, and any value above 3 draws the three-bar Explore icon.
     */
    private static final class NavGlyph extends View {
        private final int kind;
        private final NativeBigOneViews ui;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        NavGlyph(Context context, int kind, NativeBigOneViews ui) {
            super(context);
            this.kind = kind;
            this.ui = ui;
            // Hidden from accessibility because the parent item already carries the label as its
            // content description.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (kind == 2) setBackground(ui.fill(ui.yellow, 10, 0));
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Maps the 24x24 design grid onto the view, so in a 22dp view the grid coordinate 12
            // lands at 11dp.
            canvas.scale(getWidth() / 24f, getHeight() / 24f);
            // Dark stroke on the Swap tab's yellow background and the muted color everywhere else.
            // The glyph color does not change with selection.
            paint.setColor(kind == 2 ? 0xFF272008 : ui.muted);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            if (kind == 0) {
                canvas.drawLine(4, 20, 20, 20, paint);
                canvas.drawLine(7, 16, 7, 11, paint);
                canvas.drawLine(12, 16, 12, 5, paint);
                canvas.drawLine(17, 16, 17, 8, paint);
            } else if (kind == 1) {
                canvas.drawCircle(9, 7, 3, paint);
                canvas.drawCircle(17, 9, 2, paint);
                canvas.drawArc(3, 12, 15, 22, 180, 180, false, paint);
                canvas.drawArc(14, 13, 22, 21, 210, 150, false, paint);
            } else if (kind == 2) {
                canvas.drawLine(8, 17, 8, 7, paint);
                canvas.drawLine(5, 10, 8, 7, paint);
                canvas.drawLine(8, 7, 11, 10, paint);
                canvas.drawLine(16, 7, 16, 17, paint);
                canvas.drawLine(13, 14, 16, 17, paint);
                canvas.drawLine(16, 17, 19, 14, paint);
            } else if (kind == 3) {
                canvas.drawRoundRect(3, 5, 21, 19, 2, 2, paint);
                canvas.drawLine(7, 9, 10, 12, paint);
                canvas.drawLine(10, 12, 7, 15, paint);
                canvas.drawLine(13, 15, 17, 15, paint);
            } else {
                for (int y = 6; y <= 18; y += 6) {
                    canvas.drawLine(4, y, 20, y, paint);
                }
            }
            canvas.restore();
        }
    }
}
