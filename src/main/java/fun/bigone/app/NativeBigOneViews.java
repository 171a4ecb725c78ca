/*
 * Builds themed Android views in code: a light or dark palette, density-scaled sizes, rounded
 * backgrounds, cards, rows, US-dollar price strings and a candlestick chart. The colors fixed in
 * the constructor feed the drawable, card and chart helpers. Helpers that take a parent add the
 * new view to it before returning it, so callers nest more views in the result.
 */
package fun.bigone.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

final class NativeBigOneViews {
  final Context context;
  /**
   * Packed ARGB colors fixed at construction; only yellow is the same in both modes.
   */
  final int background, surface, panel, text, muted, accent, line, yellow, up, down, accentSoft;

  NativeBigOneViews(Context context) {
    // Dark mode is read from the system night setting once; the final fields do not follow a later
    // change.
    this(context, (context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
        == android.content.res.Configuration.UI_MODE_NIGHT_YES);
  }

  NativeBigOneViews(Context context, boolean dark) {
    this.context = context;
    background = dark ? 0xFF090C1F : 0xFFEEF0F9;
    surface = dark ? 0xFF131838 : 0xFFFFFFFF;
    panel = dark ? 0xFF1B2149 : 0xFFE9ECF8;
    text = dark ? 0xFFECEEFF : 0xFF0F1230;
    muted = dark ? 0xFF9097CC : 0xFF575E8C;
    accent = dark ? 0xFF6572FF : 0xFF3A49F0;
    accentSoft = dark ? 0xFF262E58 : 0xFFDEE3FE;
    line = dark ? 0xFF2B3155 : 0xFFD2D6EC;
    yellow = 0xFFFFCA24;
    up = dark ? 0xFF22E3A4 : 0xFF087552;
    down = dark ? 0xFFFF4F7F : 0xFFBF1C50;
  }

  int dp(float value) {
    // At density 2.0, dp(16) is 32 and dp(0.3F) rounds to 1.
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  TextView text(CharSequence value, int size, int color, boolean strong) {
    TextView view = new TextView(context);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    if (strong) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    return view;
  }

  GradientDrawable fill(int color, int radius, int stroke) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(color);
    d.setCornerRadius(dp(radius));
    // A stroke color of 0 means no border; radius and stroke width are in dp.
    if (stroke != 0) d.setStroke(dp(1), stroke);
    return d;
  }

  void feedback(View view, int color, int radius, int stroke) {
    view.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x356572FF), fill(color, radius, stroke), null));
  }

  LinearLayout card(LinearLayout parent) {
    LinearLayout card = new LinearLayout(context);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dp(16), dp(14), dp(16), dp(14));
    card.setBackground(fill(surface, 18, line));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Full width with a 9dp gap below, so stacked cards are spaced evenly.
    params.bottomMargin = dp(9);
    parent.addView(card, params);
    return card;
  }

  LinearLayout row(LinearLayout parent) {
    LinearLayout row = new LinearLayout(context);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    parent.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return row;
  }

  static String price(double value) {
    if (!Double.isFinite(value)) return "";
    // Positive amounts below one millionth switch to scientific notation, e.g. 0.0000001 gives
    // $1.00e-07.
    if (value > 0 && value < 0.000001D) return String.format(Locale.US, "$%.2e", value);
    NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
    // Values of one or more keep cents, so 1234.5 gives $1,234.50; smaller ones keep up to eight
    // fraction digits, so 0.00012345 gives $0.00012345.
    format.setMaximumFractionDigits(value >= 1 ? 2 : 8);
    return format.format(value);
  }

  View chart(Candle[] candles) {
    return new View(context) {
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

      @Override
      protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (candles.length < 2) return;
        // The right 92dp are kept free for the price labels drawn beside the plot.
        float left = dp(5), right = getWidth() - dp(92), top = dp(20), bottom = getHeight() - dp(22);
        if (right <= left || bottom <= top) return;
        double min = candles[0].low(), max = candles[0].high();
        for (Candle candle : candles) { min = Math.min(min, candle.low()); max = Math.max(max, candle.high()); }
        // A flat series would give a zero span; the fallback avoids dividing by zero in y, e.g.
        // all prices at 100 give range 0.5 and sit on the bottom line.
        double range = Math.max(max - min, Math.max(max * 0.005D, Double.MIN_NORMAL));
        paint.setTextSize(dp(11));
        paint.setStrokeWidth(dp(1));
        // Three grid lines at top, middle and bottom, labelled min + range, the midpoint and min.
        for (int i = 0; i < 3; i++) {
          float y = top + (bottom - top) * i / 2;
          paint.setColor(line); canvas.drawLine(left, y, right, y, paint);
          paint.setColor(muted);
          canvas.drawText(
              price(min + (range * (2 - i) / 2)),
              right + dp(8), y + dp(4), paint);
        }
        float step = (right - left) / candles.length;
        // Each candle gets an equal slot with its wick at the center; the body spans 30% of the
        // slot on each side, at least half a pixel.
        float body = Math.max(0.5F, step * 0.3F);
        for (int i = 0; i < candles.length; i++) {
          Candle candle = candles[i];
          float x = left + step * (i + 0.5F);
          paint.setColor(candle.close() >= candle.open() ? up : down);
          canvas.drawLine(x, y(candle.high(), min, range, top, bottom), x, y(candle.low(), min, range, top, bottom), paint);
          float open = y(candle.open(), min, range, top, bottom);
          float close = y(candle.close(), min, range, top, bottom);
          // The body is at least one pixel tall so a candle with open equal to close still shows.
          canvas.drawRect(x - body, Math.min(open, close), x + body,
              Math.max(Math.max(open, close), Math.min(open, close) + 1), paint);
        }
      }
    };
  }

  /**
   * Maps price linearly so min lands on bottom and min + range on top; with top 20, bottom 220,
   * min 10 and range 10, price 15 gives 120.
   */
  private static float y(double price, double min, double range, float top, float bottom) {
    return bottom - (float) ((price - min) / range) * (bottom - top);
  }

  record Candle(double open, double high, double low, double close) {
    /**
     * Accepts only finite values with a positive low, where high and low bracket both open and
     * close.
     */
    static boolean valid(double open, double high, double low, double close) {
      return Double.isFinite(high) && Double.isFinite(low) && Double.isFinite(open)
          && Double.isFinite(close) && low > 0 && high >= Math.max(open, close) && low <= Math.min(open, close);
    }
  }
}
