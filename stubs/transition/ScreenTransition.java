// Stand-in for the intent-animation library's screen transition call: applies the named activity
// transition with overridePendingTransition ("right-to-left": the app's fui_slide_in_right /
// fui_slide_out_left; "left-to-right": the framework's slide_in_left / slide_out_right; any other name:
// the app's fadein / fadeout). See README.
package transition;

import android.app.Activity;
import android.content.Context;

import com.telvavan.dialogoengkor.R;

public final class ScreenTransition {

    private ScreenTransition() {
    }

    public static void apply(Context context, String type) {
        if (!(context instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) context;
        if ("right-to-left".equals(type)) {
            activity.overridePendingTransition(R.anim.fui_slide_in_right, R.anim.fui_slide_out_left);
        } else if ("left-to-right".equals(type)) {
            activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        } else {
            activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        }
    }
}
