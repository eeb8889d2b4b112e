package com.mg.smplan;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.qb.ad.sdk.R;

import java.util.ArrayList;

/**
 * Spinner adapter over three parallel lists. Position i in names, ids and colors describes the
 * same category, so the lists must keep the same length and order.
 */
class CatSpinnerAdapter extends ArrayAdapter<String> {
    private final LayoutInflater inflater;
    private final ArrayList<String> names;
    private final ArrayList<Integer> ids;
    private final ArrayList<Integer> colors;
    /**
     * Position last read from the collapsed spinner. Dropdown rows compare against it to mark the
     * active entry.
     */
    private int selectedPosition;

    /**
     * Creates an adapter that renders category names alongside their assigned colors.
     *
     * @param context active context
     * @param names   category labels shown in the spinner
     * @param ids     category database identifiers aligned with {@code names}
     * @param colors  resolved display colors aligned with {@code names}
     */
    CatSpinnerAdapter(Context context, ArrayList<String> names, ArrayList<Integer> ids, ArrayList<Integer> colors) {
        super(context, R.layout.cat_spinner_row, names);
        this.names = names;
        this.ids = ids;
        this.colors = colors;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns the display position for a stored category id so the spinner can reflect the stored category.
     *
     * @param id stored category id
     * @return matching adapter position, or {@code -1} when no match is available
     */
    public int indexOfId(int id) {
        // Matches by equality on the boxed id, so the first matching entry wins.
        return ids.indexOf(id);
    }

    /**
     * Returns the display color for a category position.
     *
     * @param pos adapter position
     * @return resolved color
     */
    public int colorAt(int pos) {
        // Throws IndexOutOfBoundsException for a position outside the list, including the -1
        // returned by indexOfId.
        return colors.get(pos);
    }

    /**
     * Provides a dropdown view for a category entry.
     *
     * @param position    entry position
     * @param convertView recycled row view, when available
     * @param parent      dropdown parent
     * @return row view for the category entry
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    /**
     * Exposes the stable database identifier for a category position.
     *
     * @param position adapter position
     * @return stored category id
     */
    @Override
    public long getItemId(int position) {
        // Returns the database id instead of the position, so the spinner reports category ids.
        return ids.get(position);
    }

    /**
     * Provides the visible category spinner row.
     *
     * @param position    entry position
     * @param convertView recycled row view, when available
     * @param parent      spinner parent
     * @return row view for the selected category entry
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The collapsed spinner always shows the selected entry, whatever position is passed in.
        // The parent must be a Spinner here.
        final int selected = ((Spinner) parent).getSelectedItemPosition();
        return bindView(selected, convertView, parent);
    }

    /**
     * Configures a category row's label and color marker.
     *
     * @param position    entry position
     * @param convertView recycled row view, when available
     * @param parent      spinner parent
     * @return configured category row
     */
    private View bindView(int position, View convertView, ViewGroup parent) {
        // Rows are reused through the tag holder, so every visibility and color below must be set
        // on every path.
        SpinnerRowHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cat_spinner_row, parent, false);
            holder = new SpinnerRowHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SpinnerRowHolder) convertView.getTag();
        }
        // The cast decides the row kind. It succeeds for the collapsed view, where the swatch is
        // hidden. It fails for dropdown rows, whose parent is not a Spinner; those rows show the
        // swatch and highlight the selected entry.
        try {
            selectedPosition = ((Spinner) parent).getSelectedItemPosition();
            holder.colorBox.setVisibility(View.GONE);
        } catch (ClassCastException e) {
            holder.colorBox.setVisibility(View.VISIBLE);
            // selectedPosition comes from the most recent collapsed-view bind, so the highlight
            // follows the spinner's own selection.
            if (position == selectedPosition) {
                holder.selectedMark.setVisibility(View.VISIBLE);
                convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorSelector));
            } else {
                holder.selectedMark.setVisibility(View.INVISIBLE);
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        holder.label.setText(names.get(position));
        ((GradientDrawable) holder.colorBox.getBackground().mutate()).setColor(colors.get(position));
        // A white swatch gets a thin light stroke so it stays visible. Any other color clears the
        // stroke, which a recycled row may still carry.
        if (colors.get(position) == Color.WHITE) {
            ((GradientDrawable) holder.colorBox.getBackground()).setStroke(2, Color.parseColor("#eeeeee"));
        } else {
            ((GradientDrawable) holder.colorBox.getBackground()).setStroke(0, 0);
        }
        return convertView;
    }

    /**
     * Holds the label and selection affordance for a category row.
     */
    private static class SpinnerRowHolder {
        /**
         * Visible label for the category.
         */
        final TextView label;
        /**
         * Selection indicator shown for the active category.
         */
        final ImageView selectedMark;
        /**
         * Color swatch shown in dropdown rows.
         */
        final FrameLayout colorBox;

        /**
         * Captures the widgets needed to present one category row.
         *
         * @param item inflated category row view
         */
        SpinnerRowHolder(View item) {
            label = item.findViewById(R.id.text1);
            selectedMark = item.findViewById(R.id.iv_cat_color);
            colorBox = item.findViewById(R.id.frm_cat_color);
        }
    }
}
