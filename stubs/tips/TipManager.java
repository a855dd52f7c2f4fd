// Stand-in for the tooltips library's manager (ToolTipsManager): shows a tip as a TextView added to the
// tip's root ViewGroup and moved (translationX/Y) next to its anchor; a tap on the tip dismisses it
// (listener told byUser = true), dismissAll() removes every tip (byUser = false). One tip per anchor at a
// time. See README.
package tips;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tips are drawn as plain rounded boxes with no arrow toward the anchor and appear and vanish
 * without animation, whereas the library's manager can draw an arrow and animates showing and
 * dismissing.
 */
public class TipManager {

    public interface DismissListener {
        void onTipDismissed(View anchor, int position, boolean byUser);
    }

    private final DismissListener listener;
    private final Map<TextView, Tip> shown = new LinkedHashMap<>();

    public TipManager(DismissListener listener) {
        this.listener = listener;
    }

    public View show(Tip tip) {
        for (Map.Entry<TextView, Tip> entry : shown.entrySet()) {
            if (entry.getValue().anchor == tip.anchor) {
                return entry.getKey();
            }
        }
        TextView view = new TextView(tip.context);
        view.setText(tip.text);
        if (tip.textAppearance != 0) {
            view.setTextAppearance(tip.textAppearance);
        }
        float density = tip.context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(tip.backgroundColor);
        background.setCornerRadius(6 * density);
        view.setBackground(background);
        int padding = (int) (8 * density);
        view.setPadding(padding, padding, padding, padding);
        if (tip.maxWidth > 0) {
            view.setMaxWidth(tip.maxWidth);
        }
        view.setOnClickListener(v -> dismiss(view, true));
        view.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> place(tip, v));
        tip.root.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shown.put(view, tip);
        int widthLimit = tip.maxWidth > 0 ? tip.maxWidth : tip.root.getWidth();
        view.measure(widthLimit > 0
                        ? View.MeasureSpec.makeMeasureSpec(widthLimit, View.MeasureSpec.AT_MOST)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        place(tip, view);
        return view;
    }

    public void dismissAll() {
        for (TextView view : new ArrayList<>(shown.keySet())) {
            dismiss(view, false);
        }
    }

    private void dismiss(TextView view, boolean byUser) {
        Tip tip = shown.remove(view);
        if (tip == null) {
            return;
        }
        tip.root.removeView(view);
        if (listener != null) {
            listener.onTipDismissed(tip.anchor, tip.position, byUser);
        }
    }

    // Moves the tip above (position 0) or below (otherwise) the anchor, aligned as asked, inside the root.
    private static void place(Tip tip, View view) {
        int[] anchorAt = new int[2];
        int[] rootAt = new int[2];
        tip.anchor.getLocationInWindow(anchorAt);
        tip.root.getLocationInWindow(rootAt);
        int anchorX = anchorAt[0] - rootAt[0];
        int anchorY = anchorAt[1] - rootAt[1];
        int width = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
        int height = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
        float x;
        if (tip.align == 1) {
            x = anchorX;
        } else if (tip.align == 2) {
            x = anchorX + tip.anchor.getWidth() - width;
        } else {
            x = anchorX + (tip.anchor.getWidth() - width) / 2f;
        }
        x = Math.max(0, Math.min(x, tip.root.getWidth() - width));
        float y = (tip.position == 0 ? anchorY - height : anchorY + tip.anchor.getHeight()) + tip.offsetY;
        view.setTranslationX(x - view.getLeft());
        view.setTranslationY(y - view.getTop());
    }
}
