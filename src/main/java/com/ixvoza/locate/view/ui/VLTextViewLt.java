/*
 * Label that applies the font asset named in init, cached statically so the file is read once for
 * this class.
 */
package com.ixvoza.locate.view.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class VLTextViewLt extends TextView {
    private static Typeface mTypeface;
    private Context cnx;


    public VLTextViewLt(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Set before init, which loads the asset through it.
        cnx = context;
        init();
    }


    public VLTextViewLt(final Context context) {
        super(context);
        cnx = context;
        init();
    }


    @Override
    public void setTypeface(final Typeface tf) {
        super.setTypeface(tf);
    }


    /**
     * A null cache means no instance has been built yet. The first one fills it and all later
     * instances reuse it.
     */
    private void init() {
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(cnx.getAssets(), "fonts/VodafoneLt.ttf");
        }
        setTypeface(mTypeface);
    }
}
