/*
 * A TextView that sets its typeface from the asset fonts/brandfont.ttf in every constructor, so
 * the font applies however the view is created.
 */
package it.norrelin.ar_code;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class BrandedTextView extends TextView {
    public BrandedTextView(Context context) {
        super(context);
        setCustomFont();
    }

    public BrandedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont();
    }

    public BrandedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont();
    }

    private void setCustomFont() {
        // Skipped in the layout editor's edit mode. Otherwise the asset is loaded anew for each
        // view.
        if(!isInEditMode()) {
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/brandfont.ttf");
            setTypeface(tf);
        }
    }
}
