/*
 * Wraps the platform Toolbar with setters that each screen calls after inflating it. The title is
 * a TextView added as a child, so its text, colour and size are set on that view alone. The left
 * icon and its listener, the right icon and the popup theme go straight to the Toolbar's
 * navigation, overflow and popup calls.
 */
package com.nortato.anytymswf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

/** The screens' toolbar: a title, a left (back) icon and the options menu behind the right icon. */
public class CustomToolBar extends Toolbar {
    private final TextView titleView;

    public CustomToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view is created and added once, here, so every title setter afterwards works on this
        // same child.
        titleView = new TextView(context);
        addView(titleView);
    }

    public void setToolBarTitle(String title) {
        titleView.setText(title);
    }

    public void setToolBarTitleColor(int color) {
        titleView.setTextColor(color);
    }

    public void setToolBarTitleSize(float size) {
        // The size is read as scaled pixels, so a value such as 24 also follows the user's
        // font-size setting.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setToolBarLeftIcon(Drawable icon) {
        setNavigationIcon(icon);
    }

    public void setToolBarLeftIconListener(View.OnClickListener listener) {
        setNavigationOnClickListener(listener);
    }

    public void setToolBarRightIcon(Drawable icon) {
        setOverflowIcon(icon);
    }

    public void setToolBarPopupThem(int theme) {
        setPopupTheme(theme);
    }
}
