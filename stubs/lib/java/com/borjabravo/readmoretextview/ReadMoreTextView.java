// Stand-in for ReadMoreTextView (com.borjabravo:readmoretextview, not served): a plain text view
// with the trim labels the app sets; it shows the whole text.
package com.borjabravo.readmoretextview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ReadMoreTextView extends AppCompatTextView {
    private CharSequence trimCollapsedText = "Read more", trimExpandedText = "Read less";

    public ReadMoreTextView(Context context) { super(context); }

    public ReadMoreTextView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setTrimCollapsedText(CharSequence text) { trimCollapsedText = text; }
    public void setTrimExpandedText(CharSequence text) { trimExpandedText = text; }
}
