package lordario.good_songs.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

// the 5-star rating of the rate and review dialogs, in whole stars
public class RatingView extends RatingBar {

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumStars(5);
        setStepSize(1);
    }
}
