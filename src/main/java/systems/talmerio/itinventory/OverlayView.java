/*
 * Draws a short confetti animation over whatever lies beneath the view, and hides the view once
 * there is nothing left to draw. On the matching day, a one-shot layout listener places ten
 * coloured particles at three quarters of the view's width and height, each with a random non-zero
 * velocity. onDraw paints the particles and a number label, then calls update. update moves the
 * particles, counts steps and invalidates the view, so each draw schedules the next one. After 71
 * steps the list is cleared, so the following draw sets the view to GONE. On any other day the
 * list stays empty and the first draw hides the view.
 */
package systems.talmerio.itinventory;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class OverlayView extends View
{
    private int originX = 0;
    private int originY = 0;
    private String originText = "";
    /**
     * Number of update calls so far; the particles are cleared once this passes 70.
     */
    private int steps = 0;

    private Paint paint = new Paint();
    private RectF bounds = new RectF();
    /**
     * Shared by the layout listener, update and onDraw; an empty list is the signal for onDraw to
     * hide the view.
     */
    private ArrayList<confetti> confettiList = new ArrayList<>();

    /**
     * One particle: RGB channels, a centre in view pixels, and a per-step velocity in pixels.
     */
    private class confetti
    {
        int r;
        int g;
        int b;
        int x;
        int y;
        int dx;
        int dy;

        confetti(int r, int g, int b, int x, int y, int dx, int dy)
        {
            this.r = r;
            this.g = g;
            this.b = b;
            this.x = x;
            this.y = y;
            this.dx = dx;
            this.dy = dy;
        }
    }

    public OverlayView(Context context)
    {
        super(context);
        init();
    }

    public OverlayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // show confetti animation on February 9th
        final Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        // Label drawn at the origin: the current year minus 1996, as decimal text.
        originText = Integer.toString(c.get(Calendar.YEAR) - 1996);
        // Calendar.MONTH counts from zero, so the +1 turns it into the usual month number.
        if (c.get(Calendar.MONTH) + 1 == 2 && c.get(Calendar.DAY_OF_MONTH) == 9)
        {
            // Width and height are only known after layout, so the origin and particles are set
            // here, once: the listener removes itself after the first global layout.
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Scales the width by three quarters and truncates, e.g. a width of 1080 gives
                    // an origin x of 810.
                    originX = (int) (((double) getWidth()) / 4d * 3d);
                    originY = (int) (((double) getHeight()) / 4d * 3d);

                    for (int i = 0; i < 10; i++)
                        confettiList.add(new confetti(rnd(45, 230), rnd(45, 230), rnd(45, 230), originX, originY, rnd(-25, 25, true), rnd(-25, 25, true)));
                }
            });

            invalidate();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    }

    /**
     * With ne0 set, redraws from rnd(min, max) until the result is non-zero; the loop cannot end
     * if zero is the only value in the range.
     */
    int rnd(int min, int max, boolean ne0)
    {
        if (!ne0)
            return rnd(min, max);

        do
        {
            int r = rnd(min, max);
            if (r != 0)
                return r;
        }
        while (true);
    }

    int rnd(int min, int max)
    {
        // Returns a value from min to max inclusive: the range has max - min + 1 values, and the
        // cast truncates toward zero. For example, rnd(-25, 25) picks from 51 values.
        return (int) (Math.random() * ((max - min) + 1)) + min;
    }

    public void update()
    {
        // Adds each particle's velocity to its position; for example, x = 810 with dx = -7 gives
        // 803.
        for (int i = confettiList.size() - 1; i >= 0; i--)
        {
            confettiList.get(i).x += confettiList.get(i).dx;
            confettiList.get(i).y += confettiList.get(i).dy;
        }

        // remove after 70 steps
        if (++steps > 70)
        {
            confettiList.clear();
        }

        try
        {
            Thread.sleep(60);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // Requests another onDraw, which calls update again while particles remain.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(54f);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // Each particle is drawn as a 24x24 circle centred on its position.
        for (int i = confettiList.size() - 1; i >= 0; i--)
        {
            bounds.set(
                    confettiList.get(i).x - 12,
                    confettiList.get(i).y - 12,
                    confettiList.get(i).x + 12,
                    confettiList.get(i).y + 12);

            paint.setARGB(255, confettiList.get(i).r, confettiList.get(i).g, confettiList.get(i).b);
            canvas.drawOval(bounds, paint);
        }

        if (confettiList.size() > 0)
        {
            // The text uses the colour set for the last particle drawn, which is the one at index
            // 0, because the loop runs backwards.
            canvas.drawText(originText, originX, originY, paint);
            update();
        }
        else
            setVisibility(GONE);
    }
}
