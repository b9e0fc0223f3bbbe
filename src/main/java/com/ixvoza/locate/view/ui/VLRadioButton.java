/*
 * Radio button that applies the font asset named in init, read once and cached in a static field
 * for all instances.
 */
package com.ixvoza.locate.view.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class VLRadioButton extends RadioButton {
    private static Typeface mTypeface;
    private Context cnx;


    public VLRadioButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Assigned before init because init opens the asset through this context.
        cnx = context;
        init();
    }


    public VLRadioButton(final Context context) {
        super(context);
        cnx = context;
        init();
    }


    @Override
    public void setTypeface(final Typeface tf) {
        super.setTypeface(tf);
    }


    /**
     * Only the first constructed instance touches the assets. Every later one reuses the cached
     * Typeface, whatever context it was given.
     */
    private void init() {
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(cnx.getAssets(), "fonts/VodafoneRg.ttf");
        }
        setTypeface(mTypeface);
    }
}
