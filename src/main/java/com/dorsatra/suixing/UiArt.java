/*
 * A custom View that draws either a large illustration for the symbol "hero", fitted into a 296 by
 * 170 design box, or one of a set of 24-unit line icons chosen by the symbol string and stroked in
 * the given color. Every shape goes through one shared Paint and Path. The stroke and fill helpers
 * change that paint's color and style in place, so each shape uses whichever helper ran last and
 * the order of calls decides the result. Unknown symbols draw nothing.
 */
package com.dorsatra.suixing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class UiArt extends View {
  private final Ui ui;
  private final String symbol;
  private final int color;
  private final int size;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path path = new Path();

  UiArt(Ui ui, String symbol, int color, int size) {
    super(ui.context);
    this.ui = ui;
    this.symbol = symbol;
    this.color = color;
    // The size is converted from dp once here. onMeasure uses it as the preferred width and
    // height, and resolveSize lets the parent's measure specs limit it.
    this.size = ui.dp(size);
    this.paint.setStrokeCap(Paint.Cap.ROUND);
    this.paint.setStrokeJoin(Paint.Join.ROUND);
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    setMeasuredDimension(resolveSize(size, widthSpec), resolveSize(size, heightSpec));
  }

  /**
   * Values are read as x,y pairs: the first pair starts the path and each later pair adds a
   * segment, so an odd count would index past the end. The path is rewound and reused, and it is
   * drawn with whatever color, width and style the paint holds at that moment.
   */
  private void line(Canvas canvas, float... values) {
    path.rewind();
    path.moveTo(values[0], values[1]);
    for (int index = 2; index < values.length; index += 2) {
      path.lineTo(values[index], values[index + 1]);
    }
    canvas.drawPath(path, paint);
  }

  private void stroke(int value, float width) {
    paint.setColor(value);
    paint.setStrokeWidth(width);
    paint.setStyle(Paint.Style.STROKE);
  }

  private void fill(int value) {
    paint.setColor(value);
    paint.setStyle(Paint.Style.FILL);
  }

  private void hero(Canvas canvas) {
    // The uniform scale fits the design box into the view and the translate centres it. For
    // example, a 592x170 view gives scale min(2, 1) = 1 and shifts x by (592 - 296) / 2 = 148.
    float scale = Math.min(getWidth() / 296f, getHeight() / 170f);
    canvas.translate((getWidth() - scale * 296f) / 2f, (getHeight() - scale * 170f) / 2f);
    canvas.scale(scale, scale);
    fill(ui.line);
    // The dots form a 13-unit grid, kept only inside an ellipse centred at (148, 85) with radii
    // 140 and 79. For example, x=12, y=85 gives 136/140 ≈ 0.97 < 1, so that dot is drawn.
    for (int x = 12; x <= 285; x += 13) {
      for (int y = 15; y <= 155; y += 13) {
        if (Math.hypot((x - 148) / 140f, (y - 85) / 79f) < 1) {
          canvas.drawCircle(x, y, 1.05f, paint);
        }
      }
    }
    fill(ui.soft);
    canvas.drawOval(30, 132, 264, 153, paint);
    // The save and restore pair limits the -6 degree rotation about (112, 88) to this group of
    // shapes.
    canvas.save();
    canvas.rotate(-6f, 112, 88);
    fill(ui.surface);
    canvas.drawRoundRect(48, 32, 206, 129, 12, 12, paint);
    // Each outline is stroked after the same rect is filled, so the border lies on top of the fill
    // instead of being covered by it.
    stroke(ui.ink, 2.8f);
    canvas.drawRoundRect(48, 32, 206, 129, 12, 12, paint);
    fill(0xff05654e);
    canvas.drawRoundRect(55, 39, 199, 121, 8, 8, paint);
    stroke(0xffd2fa8b, 4.5f);
    line(canvas, 72, 58, 82, 66, 72, 74);
    line(canvas, 91, 74, 102, 74);
    stroke(0xff8ddabe, 3.2f);
    line(canvas, 72, 91, 127, 91);
    line(canvas, 137, 91, 153, 91);
    line(canvas, 72, 102, 105, 102);
    fill(ui.surface);
    canvas.drawRoundRect(34, 122, 223, 134, 6, 6, paint);
    stroke(ui.ink, 2.8f);
    canvas.drawRoundRect(34, 122, 223, 134, 6, 6, paint);
    canvas.restore();
    canvas.save();
    canvas.rotate(9f, 206, 92);
    fill(ui.ink);
    // This ink rect sits 4 units right and 3 down from the surface rect drawn next. It stays
    // visible only along that offset edge.
    canvas.drawRoundRect(174, 41, 241, 149, 12, 12, paint);
    fill(ui.surface);
    canvas.drawRoundRect(170, 38, 237, 146, 12, 12, paint);
    stroke(ui.ink, 2.8f);
    canvas.drawRoundRect(170, 38, 237, 146, 12, 12, paint);
    line(canvas, 198, 45, 209, 45);
    line(canvas, 198, 138, 209, 138);
    fill(0xffc8ef8c);
    canvas.drawRoundRect(178, 58, 217, 81, 5, 5, paint);
    stroke(0xff356644, 2.4f);
    line(canvas, 185, 66, 207, 66);
    line(canvas, 185, 73, 198, 73);
    fill(0xff007654);
    canvas.drawRoundRect(189, 90, 229, 111, 5, 5, paint);
    stroke(0xffffffff, 2.5f);
    line(canvas, 196, 100, 221, 100);
    canvas.restore();
    stroke(ui.green, 2.3f);
    line(canvas, 22, 69, 36, 69);
    line(canvas, 29, 62, 29, 76);
    // This closed eight-point polyline ends back at its start, (226, 10).
    line(canvas,
        226, 10, 229, 19, 238, 22, 229, 25, 226, 34, 223, 25, 214, 22, 223, 19, 226, 10);
    fill(ui.green);
    canvas.drawCircle(103, 18, 3.5f, paint);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The hero is handled before the icon setup because it does its own fitting and does not use
    // the 24-unit icon scale.
    if ("hero".equals(symbol)) {
      hero(canvas);
      return;
    }
    // The icon box is the smaller of the view's width, its height and 24dp, so icons shrink in
    // small views but never grow past 24dp. For example, a 60x30 view at density 2 gives available
    // 30 and scale 1.25.
    int available = Math.min(Math.min(getWidth(), getHeight()), ui.dp(24));
    float x = (getWidth() - available) / 2f;
    float y = (getHeight() - available) / 2f;
    canvas.translate(x, y);
    float scale = available / 24f;
    canvas.scale(scale, scale);
    // Stroke is the default style for icons. Only "settings" and "stop" switch the paint to fill.
    stroke(color, 1.85f);
    switch (symbol) {
      case "chat" -> {
        canvas.drawRoundRect(3, 4, 21, 18, 4, 4, paint);
        line(canvas, 6, 18, 5, 21, 10, 18);
        line(canvas, 8, 9, 16, 9);
        line(canvas, 8, 13, 13, 13);
      }
      case "desktop" -> {
        canvas.drawRoundRect(2.5f, 4, 21.5f, 17, 2.5f, 2.5f, paint);
        line(canvas, 12, 17, 12, 21);
        line(canvas, 8, 21, 16, 21);
      }
      // The single polyline traces the outline and ends by redrawing the tab edge from (3, 8) to
      // (11, 8).
      case "folder" ->
          line(canvas, 3, 8, 3, 5, 9, 5, 11, 8, 21, 8, 21, 19, 3, 19, 3, 8, 11, 8);
      case "archive" -> {
        canvas.drawRoundRect(4, 6, 20, 20, 2, 2, paint);
        canvas.drawRoundRect(2.5f, 4, 21.5f, 9, 1.5f, 1.5f, paint);
        line(canvas, 10, 13, 14, 13);
      }
      case "refresh" -> {
        // The 300 degree sweep starting at -145 degrees leaves a 60 degree gap in the circle.
        canvas.drawArc(4, 4, 20, 20, -145, 300, false, paint);
        line(canvas, 4, 3, 4, 9, 10, 9);
      }
      case "settings" -> {
        fill(color);
        // This loop draws three dots, at x = 5, 12 and 19.
        for (int value = 5; value <= 19; value += 7) {
          canvas.drawCircle(value, 12, 1.8f, paint);
        }
      }
      case "back" -> line(canvas, 14.5f, 4, 6.5f, 12, 14.5f, 20);
      case "close" -> {
        line(canvas, 6, 6, 18, 18);
        line(canvas, 18, 6, 6, 18);
      }
      case "search" -> {
        canvas.drawCircle(10.5f, 10.5f, 7, paint);
        line(canvas, 16, 16, 21, 21);
      }
      case "down" -> line(canvas, 6, 9, 12, 15, 18, 9);
      case "send" -> {
        line(canvas, 12, 20, 12, 4);
        line(canvas, 5, 11, 12, 4, 19, 11);
      }
      case "run" -> {
        canvas.drawArc(4, 4, 20, 20, -90, 285, false, paint);
        line(canvas, 12, 8, 12, 12, 15, 14);
      }
      case "stop" -> {
        fill(color);
        canvas.drawRoundRect(6, 6, 18, 18, 2, 2, paint);
      }
      default -> { }
    }
  }
}
