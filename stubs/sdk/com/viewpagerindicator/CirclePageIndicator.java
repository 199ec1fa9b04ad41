/*
 * Stand-in for ViewPagerIndicator's CirclePageIndicator (JakeWharton, only an apklib is published):
 * draws one circle per page of its ViewPager in a centred row, filling the current page's circle,
 * and follows the pager as it changes page.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint paintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        // Reads none of the XML attributes it is given, so this stub always draws a 3dp circle
        // with these fixed colours. The library's indicator takes its radius, colours and stroke
        // width from those attributes.
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        paintPageFill.setStyle(Paint.Style.FILL);
        paintPageFill.setColor(Color.TRANSPARENT);
        paintStroke.setStyle(Paint.Style.STROKE);
        paintStroke.setColor(0xFFDDDDDD);
        paintStroke.setStrokeWidth(density);
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(0xFFFFFFFF);
    }

    public void setViewPager(ViewPager view) {
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        invalidate();
    }

    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    private int getPageCount() {
        PagerAdapter adapter = viewPager != null ? viewPager.getAdapter() : null;
        return adapter != null ? adapter.getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + (count - 1) * radius + 1);
        int height = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float spacing = radius * 3;
        float cy = getPaddingTop() + radius;
        float left = getPaddingLeft() + radius + ((getWidth() - getPaddingLeft() - getPaddingRight()) / 2f)
                - ((count * spacing) / 2f);
        for (int i = 0; i < count; i++) {
            float cx = left + i * spacing;
            canvas.drawCircle(cx, cy, radius, paintPageFill);
            canvas.drawCircle(cx, cy, radius, paintStroke);
        }
        canvas.drawCircle(left + Math.min(currentPage, count - 1) * spacing, cy, radius, paintFill);
    }

    /**
     * This method is empty here, so the filled circle only moves when onPageSelected fires. The
     * library's indicator slides the filled circle with the scroll offset between pages, unless
     * snapping is on.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
