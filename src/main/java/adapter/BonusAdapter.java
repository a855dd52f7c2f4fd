/*
 * Binds five parallel arrays, indexed by list position, onto one bonus_list_row view per row. The
 * superclass gets titles as its data, so titles.length sets the row count and each other array
 * must be at least that long. getView reuses the row the list hands back or inflates a new one,
 * looks up its five child views on every call and copies the entries at position into them.
 */
package adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvavan.dialogoengkor.R;

/**
 * Rows of BonusMain's list: preview image, title, name and lock/arrow icon. itemCounts holds a
 * View visibility (0 VISIBLE, 4 INVISIBLE) for the shade over the preview image.
 */
public class BonusAdapter extends ArrayAdapter<String> {

    private final Activity context;
    private final Integer[] previewImages;
    private final String[] titles;
    private final String[] names;
    private final Integer[] lockIcons;
    /**
     * Passed straight to setVisibility, so every entry must be one of View's visibility constants.
     */
    private final Integer[] itemCounts;

    public BonusAdapter(Activity context, Integer[] previewImages, String[] titles, String[] names,
                        Integer[] lockIcons, Integer[] itemCounts) {
        // titles becomes the adapter's item list, so getCount and getItem come from it and the
        // other arrays follow its order.
        super(context, R.layout.bonus_list_row, titles);
        this.context = context;
        this.previewImages = previewImages;
        this.titles = titles;
        this.names = names;
        this.lockIcons = lockIcons;
        this.itemCounts = itemCounts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list hands back a scrolled-off row when it has one; inflating only on null, with
        // attachToRoot false, lets the list attach the row itself.
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(R.layout.bonus_list_row, parent, false);
        }

        ImageView previewView = row.findViewById(R.id.bonusPreview);
        View shadeView = row.findViewById(R.id.bonusShade);
        TextView titleView = row.findViewById(R.id.bonusRowTitle);
        TextView nameView = row.findViewById(R.id.bonusRowName);
        ImageView lockView = row.findViewById(R.id.bonusLock);

        // Every field is set on every call, because a recycled row still shows the values of the
        // position it last held.
        previewView.setImageResource(previewImages[position]);
        shadeView.setVisibility(itemCounts[position]);
        titleView.setText(titles[position]);
        nameView.setText(names[position]);
        lockView.setImageResource(lockIcons[position]);

        return row;
    }
}
