// Stand-in for androidx.constraintlayout.widget.Guideline (constraintlayout AAR): an invisible
// marker inside a ConstraintLayout that keeps its position (begin, end or percent) in its layout
// params.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * setVisibility is not overridden here, so a call can show this view, unlike the library class,
 * which stays gone.
 */
public class Guideline extends View {
    public Guideline(Context context) {
        super(context);
        super.setVisibility(View.GONE);
    }

    public Guideline(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setVisibility(View.GONE);
    }

    public Guideline(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setVisibility(View.GONE);
    }

    private ConstraintLayout.LayoutParams params() {
        return (ConstraintLayout.LayoutParams) getLayoutParams();
    }



    public void setGuidelinePercent(float ratio) {
        ConstraintLayout.LayoutParams lp = params();
        lp.guideBegin = ConstraintLayout.LayoutParams.UNSET;
        lp.guideEnd = ConstraintLayout.LayoutParams.UNSET;
        lp.guidePercent = ratio;
        setLayoutParams(lp);
    }
}
