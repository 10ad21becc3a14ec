/*
 * Stand-in for the SlidingMenu library (not the real library): the content fills the view and
 * the menu behind it is shown over its left part, up to the behind offset from the right edge,
 * with the shadow beside it and the content faded by the fade degree. It does not slide: it is
 * shown or hidden at once, and the OnClosedListener hears each close.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Stacks content, menu and shadow as children of one FrameLayout, with the menu and shadow hidden
 * until showMenu, and switches between them at once; there is no touch handling, so the menu can't
 * be opened by a drag as the real one can.
 */
public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;

    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private View content;
    private View menu;
    private final ImageView shadow;
    private int shadowWidth;
    private int behindOffset;
    private float fadeDegree;
    private CanvasTransformer behindCanvasTransformer;
    private OnClosedListener onClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        shadow = new ImageView(context);
        shadow.setScaleType(ImageView.ScaleType.FIT_XY);
        shadow.setVisibility(GONE);
        addView(shadow);
    }

    /** Only LEFT, the one mode this stand-in has. */
    public void setMode(int mode) {
        if (mode != LEFT) {
            throw new IllegalArgumentException("only LEFT");
        }
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadow.setImageResource(resId);
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    public void setBehindCanvasTransformer(CanvasTransformer transformer) {
        behindCanvasTransformer = transformer;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
    }

    public void setContent(View view) {
        if (content != null) {
            removeView(content);
        }
        content = view;
        addView(view, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        if (menu != null) {
            removeView(menu);
        }
        menu = view;
        menu.setVisibility(GONE);
        addView(view, indexOfChild(shadow), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void showMenu() {
        ((LayoutParams) menu.getLayoutParams()).rightMargin = behindOffset;
        LayoutParams shadowParams = (LayoutParams) shadow.getLayoutParams();
        shadowParams.width = shadowWidth;
        shadowParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        shadowParams.leftMargin = getWidth() - behindOffset;
        menu.setVisibility(VISIBLE);
        shadow.setVisibility(VISIBLE);
        if (content != null) {
            content.setAlpha(1f - fadeDegree);
        }
        requestLayout();
    }

    public void showContent() {
        boolean wasShowing = menu.getVisibility() == VISIBLE;
        menu.setVisibility(GONE);
        shadow.setVisibility(GONE);
        if (content != null) {
            content.setAlpha(1f);
        }
        if (wasShowing && onClosedListener != null) {
            onClosedListener.onClosed();
        }
    }

    public void toggle() {
        if (menu.getVisibility() == VISIBLE) {
            showContent();
        } else {
            showMenu();
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child != menu || behindCanvasTransformer == null) {
            return super.drawChild(canvas, child, drawingTime);
        }
        int save = canvas.save();
        // Always passes 1f, the fully open fraction, whereas the real menu calls the transformer
        // with the changing fraction while it slides.
        behindCanvasTransformer.transformCanvas(canvas, 1f);
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(save);
        return more;
    }
}
