/*
 * Text input field that loads its font from a bundled asset and applies it to every instance of
 * this class.
 */
package com.ixvoza.locate.view.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class VLEditTextBold extends EditText {
    private static Typeface mTypeface;
    private Context cnx;


    public VLEditTextBold(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // cnx has to be assigned before init runs, because init reads the asset manager through
        // it.
        cnx = context;
        init();
    }


    public VLEditTextBold(final Context context) {
        super(context);
        cnx = context;
        init();
    }


    @Override
    public void setTypeface(final Typeface tf) {
        super.setTypeface(tf);
    }


    /**
     * The first instance loads the font through its own context and caches it in the static field.
     * Later instances of this class reuse that Typeface.
     */
    private void init() {
        if (mTypeface == null) {
            mTypeface = Typeface.createFromAsset(cnx.getAssets(), "fonts/VodafoneRgBd.ttf");
        }
        setTypeface(mTypeface);
    }
}
