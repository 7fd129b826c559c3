// Stand-in for the FancyButtons library's FancyButton, which no registry here serves: a plain
// Android button that layouts can declare, showing its android:text.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * This is a Button here, but the library's FancyButton is a LinearLayout.
 */
public class FancyButton extends Button {

    public FancyButton(Context context) {
        super(context);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
