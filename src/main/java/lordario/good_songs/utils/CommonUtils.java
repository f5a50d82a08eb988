/*
 * Static helpers: resource id lookup by field name through reflection, dp-to-pixel conversion, and
 * bolding the first match of a substring inside a TextView's current text.
 */
package lordario.good_songs.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.TextView;

import java.lang.reflect.Field;

public class CommonUtils {

    // id of the resource with that name in R.drawable, R.string..., -1 if there is none
    public static int getResId(String name, Class<?> rClass) {
        try {
            // getDeclaredField sees only fields declared on rClass itself; the field is static, so
            // getInt takes a null object.
            Field field = rClass.getDeclaredField(name);
            return field.getInt(null);
        } catch (Exception e) {
            // A missing name, a null name or a non-int field all end here as -1.
            return -1;
        }
    }

    public static int dpToPx(Context context, float dp) {
        // Rounded to the nearest pixel: 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void setHighLightedText(TextView textView, String textToHighlight) {
        String text = textView.getText().toString();
        // Only the first match is bolded; an empty substring gives start 0 and a zero-length span.
        int start = text.indexOf(textToHighlight);
        if (start < 0) return;
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + textToHighlight.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
    }
}
