/*
 * Text input field that applies the font asset named in init, loaded once per class and shared by
 * all its instances.
 */
package com.ixvoza.locate.view.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class VLEditTextRg extends EditText {
    private static Typeface mTypeface;
    private Context cnx;


    public VLEditTextRg(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Must be set before init, which uses it to reach the assets.
        cnx = context;
        init();
    }


    public VLEditTextRg(final Context context) {
        super(context);
        cnx = context;
        init();
    }


    @Override
    public void setTypeface(final Typeface tf) {
        super.setTypeface(tf);
    }


    /**
     * The cache is static per class, so VLTextViewRg and VLRadioButton each load the same asset
     * into their own field once.
     */
    private void init() {
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(cnx.getAssets(), "fonts/VodafoneRg.ttf");
        }
        setTypeface(mTypeface);
    }
}
