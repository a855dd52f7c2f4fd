// Stand-in for the tooltips library's tip (ToolTip): what TipManager shows, next to which view and how.
// Position 0 is above the anchor, 1 below; align 0 centres the tip on the anchor, 1 aligns left edges,
// 2 right edges. See TipManager and README.
package tips;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class Tip {

    final Context context;
    final View anchor;
    final ViewGroup root;
    final CharSequence text;
    final int position;
    final int align;
    final int offsetY;
    final int maxWidth;
    final int textAppearance;
    final int backgroundColor;

    private Tip(Builder builder) {
        context = builder.context;
        anchor = builder.anchor;
        root = builder.root;
        text = builder.text;
        position = builder.position;
        align = builder.align;
        offsetY = builder.offsetY;
        maxWidth = builder.maxWidth;
        textAppearance = builder.textAppearance;
        backgroundColor = builder.backgroundColor;
    }

    public static class Builder {

        private final Context context;
        private final View anchor;
        private final ViewGroup root;
        private final CharSequence text;
        private final int position;
        private int align;
        private int offsetY;
        private int maxWidth; // 0: no limit but the root's width
        private int textAppearance; // 0: the TextView's own
        private int backgroundColor = Color.DKGRAY;

        public Builder(Context context, View anchor, ViewGroup root, CharSequence text, int position) {
            this.context = context;
            this.anchor = anchor;
            this.root = root;
            this.text = text;
            this.position = position;
        }

        public Builder setAlign(int align) {
            this.align = align;
            return this;
        }

        public Builder setOffsetY(int offsetY) {
            this.offsetY = offsetY;
            return this;
        }

        public Builder setMaxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder setTextAppearance(int textAppearance) {
            this.textAppearance = textAppearance;
            return this;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Tip build() {
            return new Tip(this);
        }
    }
}
