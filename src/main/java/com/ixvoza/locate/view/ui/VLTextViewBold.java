/*
 * Label that shows its text in the font asset named in init, loaded on first construction and
 * shared by all instances.
 */
package com.ixvoza.locate.view.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class VLTextViewBold extends TextView {
    private static Typeface mTypeface;
    private Context cnx;


    public VLTextViewBold(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // init depends on this field, so the assignment must come first.
        cnx = context;
        init();
    }


    public VLTextViewBold(final Context context) {
        super(context);
        cnx = context;
        init();
    }


    @Override
    public void setTypeface(final Typeface tf) {
        super.setTypeface(tf);
    }


    /**
     * The Typeface is cached per class. VLEditTextBold, which names the same asset, keeps and
     * loads its own copy.
     */
    private void init() {
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(cnx.getAssets(), "fonts/VodafoneRgBd.ttf");
        }
        setTypeface(mTypeface);
    }
}
