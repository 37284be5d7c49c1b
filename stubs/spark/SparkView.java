// Stand-in for the chart library's line chart view (the library is served by no registry here).
package spark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Draws the adapter's points as a line scaled to the view's size, lowest value at the bottom,
 * first point at the left edge and last at the right. With fillType 2 the area below the line is
 * filled with sparkFillPaint.
 */
public class SparkView extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sparkFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable onDataChanged = this::invalidate;
    private SparkAdapter adapter;
    private int fillType;

    public SparkView(Context context) {
        super(context);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        sparkFillPaint.setStyle(Paint.Style.FILL);
    }

    public float getLineWidth() { return linePaint.getStrokeWidth(); }

    public void setLineWidth(float width) { linePaint.setStrokeWidth(width); invalidate(); }

    public int getLineColor() { return linePaint.getColor(); }

    public void setLineColor(int color) { linePaint.setColor(color); invalidate(); }

    public int getFillType() { return fillType; }

    public void setFillType(int type) { fillType = type; invalidate(); }

    public Paint getSparkFillPaint() { return sparkFillPaint; }

    public SparkAdapter getAdapter() { return adapter; }

    public void setAdapter(SparkAdapter newAdapter) {
        if (adapter != null) adapter.unregister(onDataChanged);
        adapter = newAdapter;
        if (adapter != null) adapter.register(onDataChanged);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0 || getWidth() == 0 || getHeight() == 0) return;
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            min = Math.min(min, adapter.getY(i));
            max = Math.max(max, adapter.getY(i));
        }
        // The stroke is kept inside the view; a flat line sits in the middle.
        float pad = linePaint.getStrokeWidth() / 2;
        float w = getWidth() - 2 * pad, h = getHeight() - 2 * pad;
        float xStep = count > 1 ? w / (count - 1) : 0;
        Path line = new Path();
        for (int i = 0; i < count; i++) {
            float x = pad + i * xStep;
            float y = max == min ? pad + h / 2 : pad + h * (max - adapter.getY(i)) / (max - min);
            if (i == 0) line.moveTo(x, y); else line.lineTo(x, y);
        }
        if (fillType == 2) {
            Path fill = new Path(line);
            fill.lineTo(pad + (count - 1) * xStep, getHeight());
            fill.lineTo(pad, getHeight());
            fill.close();
            canvas.drawPath(fill, sparkFillPaint);
        }
        canvas.drawPath(line, linePaint);
    }
}
