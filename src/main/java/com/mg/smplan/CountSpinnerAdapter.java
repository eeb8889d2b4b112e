package com.mg.smplan;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.qb.ad.sdk.R;

import java.util.ArrayList;

/**
 * Backs both the main filter Spinner and a ListView of filter rows, and getView picks the layout
 * from the parent type. counts needs an entry for every name position.
 */
class CountSpinnerAdapter extends ArrayAdapter<String> {
    /**
     * Static, so it is shared by every instance. Each constructor call resets it to false.
     */
    private static boolean isListMode;
    private final LayoutInflater inflater;
    private int selectedIndex;
    private final ArrayList<String> names;
    private final int secondaryTextColor;
    private int[] counts;

    /**
     * Creates the adapter used by the main filter spinner and row list.
     *
     * @param context active context
     * @param names   category filter labels shown in both spinner and list rows
     */
    CountSpinnerAdapter(Context context, ArrayList<String> names) {
        super(context, R.layout.spinner_row, names);
        secondaryTextColor = ContextCompat.getColor(getContext(), android.R.color.secondary_text_dark_nodisable);
        this.names = names;
        // Zero-filled with one slot per name until setCounts supplies real values.
        counts = new int[this.names.size()];
        isListMode = false;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Provides the row rendered in the open dropdown list.
     *
     * @param position    filter row position
     * @param convertView recycled row view, when available
     * @param parent      dropdown parent
     * @return row view for the filter entry
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindSpinnerView(position, convertView, parent);
    }

    /**
     * Provides a list row when the parent is a {@link ListView}, otherwise the view used for the
     * currently selected filter of the spinner.
     *
     * @param position    filter row position
     * @param convertView recycled row view, when available
     * @param parent      spinner or list parent
     * @return row view for the filter entry
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ListView parent selects the tab-style row. Any other parent is bound as a spinner row.
        isListMode = (parent instanceof ListView);
        if (isListMode) {
            return bindTabView(position, convertView, parent);
        }
        return bindSpinnerView(position, convertView, parent);
    }

    /**
     * Replaces counts used by spinner and list rows, then refreshes the visible filters.
     *
     * @param counts aggregate count for each filter row
     */
    public void setCounts(int[] counts) {
        // The array is stored by reference. It must be at least as long as names, or binding
        // throws ArrayIndexOutOfBoundsException.
        this.counts = counts;
        notifyDataSetChanged();
    }

    /**
     * Configures the list row.
     *
     * @param position    filter row position
     * @param convertView recycled tab row, when available
     * @param parent      list parent
     * @return configured tab row
     */
    private View bindTabView(int position, View convertView, ViewGroup parent) {
        TabViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_row_tab, parent, false);
            holder = new TabViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TabViewHolder) convertView.getTag();
        }
        final ViewGroup.LayoutParams lp = convertView.getLayoutParams();
        // Forces full width so the colored background spans the whole list.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        convertView.setLayoutParams(lp);
        // In list mode the highlight follows MainActivity.filterIndex instead of a spinner
        // selection.
        selectedIndex = MainActivity.filterIndex;
        holder.countView.setVisibility(View.VISIBLE);
        // The selected row uses the muted text color on dark cards and dark muted blue otherwise.
        // Every other row uses plain muted blue.
        final int color = ContextCompat.getColor(getContext(), position == selectedIndex
                ? (AppSettings.nightMode ? R.color.colorTextMuted :  R.color.colorBlueMutedDark)
                : R.color.colorBlueMuted);
        convertView.setBackgroundColor(color);
        styleTab(position, holder.imageView, holder.label, holder.countView, color);
        // Counts above 999 are capped. For example, 1200 shows "999+" while 999 shows "999".
        holder.countView.setText(String.valueOf(counts[position] > 999 ? "999+" : counts[position]));
        holder.label.setText(names.get(position));
        return convertView;
    }

    /**
     * Configures the spinner row and dropdown row.
     *
     * @param position    filter row position
     * @param convertView recycled row view, when available
     * @param parent      spinner parent
     * @return configured spinner row
     */
    private View bindSpinnerView(int position, View convertView, ViewGroup parent) {
        SpinnerViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_row, parent, false);
            holder = new SpinnerViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SpinnerViewHolder) convertView.getTag();
        }
        // The Spinner cast succeeds for the collapsed view and throws for dropdown rows, so the
        // catch block styles the dropdown.
        try {
            selectedIndex = ((Spinner) parent).getSelectedItemPosition();
            // A tablet shows the large count and no category name. A phone shows the small count
            // plus the selected category name.
            if (AppSettings.singleList) {
                holder.categoryView.setVisibility(View.GONE);
                holder.countView.setVisibility(View.GONE);
                holder.countView2.setVisibility(View.VISIBLE);
                holder.startMargin.setVisibility(View.VISIBLE);
                convertView.setPadding(0, getContext().getResources().getDimensionPixelSize(R.dimen.activity_margin_mid), 0, getContext().getResources().getDimensionPixelSize(R.dimen.activity_margin_mid));
            } else {
                holder.categoryView.setVisibility(View.VISIBLE);
                holder.countView.setVisibility(View.VISIBLE);
                holder.countView2.setVisibility(View.GONE);
                holder.startMargin.setVisibility(View.GONE);
                holder.bindCategoryName(getContext());
                // A negative selectedCategory means no category is chosen, so the name borrows the
                // count's text colors. Otherwise it uses the highlight color.
                if (MainActivity.selectedCategory < 0) {
                    holder.categoryView.setTextColor(holder.countView.getTextColors());
                } else {
                    holder.categoryView.setTextColor(PlannerUtils.getHighlightColor());
                }
                convertView.setPadding(0, getContext().getResources().getDimensionPixelSize(R.dimen.activity_margin_mid), 0, getContext().getResources().getDimensionPixelSize(R.dimen.activity_margin_mid));
            }
        } catch (ClassCastException e) {
            final ViewGroup.LayoutParams params = convertView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            convertView.setLayoutParams(params);
            holder.categoryView.setVisibility(View.GONE);
            // Horizontal padding is always activity_margin_tiny. Vertical padding is
            // quick_task_padding for the selected row and activity_margin for the others.
            convertView.setPadding(getContext().getResources().getDimensionPixelSize(R.dimen.activity_margin_tiny), position == selectedIndex ? getContext().getResources().getDimensionPixelSize(R.dimen.quick_task_padding) : getContext().getResources().getDimensionPixelSize(R.dimen.activity_margin), getContext().getResources().getDimensionPixelSize(R.dimen.activity_margin_tiny), position == selectedIndex ? getContext().getResources().getDimensionPixelSize(R.dimen.quick_task_padding) : getContext().getResources().getDimensionPixelSize(R.dimen.activity_margin));
            holder.countView2.setVisibility(View.VISIBLE);
            holder.startMargin.setVisibility(View.VISIBLE);
            holder.countView.setVisibility(View.GONE);
            // selectedIndex here holds the value from the last collapsed-view bind.
            if (position == selectedIndex) {
                convertView.setBackgroundColor(ContextCompat.getColor(getContext(), AppSettings.nightMode ?R.color.colorSelector: R.color.colorPrimaryDark));
                if(!AppSettings.singleList) {
                    holder.categoryView.setVisibility(View.VISIBLE);
                    holder.bindCategoryName(getContext());
                    holder.categoryView.setTextColor(secondaryTextColor);
                }
            } else
                convertView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        }
        // Position 0 shows the empty check box and position 6 the checked one. Every other
        // position shows the colored category indicator instead.
        switch (position) {
            case 0:
                holder.imageView.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.INVISIBLE);
                holder.imageView.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                break;
            case 6:
                holder.imageView.setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.INVISIBLE);
                holder.imageView.setImageResource(R.drawable.ic_check_box_black_24dp);
                break;
            default:
                holder.imageView.setVisibility(View.INVISIBLE);
                holder.iconView.setVisibility(View.VISIBLE);
        }
        // When the indicator shows, the image is removed from layout if the large count is hidden.
        // Otherwise it is only made invisible, so it keeps its space.
        if(holder.iconView.getVisibility()==View.VISIBLE) {
            holder.iconView.setBackgroundColor(PlannerUtils.getCategoryColor(convertView.getContext().getApplicationContext(), position));
            if(holder.countView2.getVisibility()!=View.VISIBLE){
                holder.imageView.setVisibility(View.GONE);
            }else holder.imageView.setVisibility(View.INVISIBLE);
        }
        holder.countView.setText(String.valueOf(counts[position] > 999 ? "999+" : counts[position]));
        holder.countView2.setText(String.valueOf(counts[position] > 999 ? "999+" : counts[position]));
        holder.itemLabel.setText(names.get(position));
        // Whenever the large count is hidden the image is removed from layout, even for positions
        // 0 and 6.
        if(holder.countView2.getVisibility()!=View.VISIBLE){
            holder.imageView.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Applies the row treatment relative to the currently selected filter.
     *
     * @param position  filter row position
     * @param imageView state marker, shown only for the seventh row
     * @param nameView  filter row label
     * @param countView count label
     * @param color     base row color
     */
    private void styleTab(int position, ImageView imageView, TextView nameView, TextView countView, int color) {
        // Only position 6 shows the marker image.
        if (position != 6) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
        int newColor = PlannerUtils.getCategoryColor(imageView.getContext().getApplicationContext(), position);
        // Unselected rows get text from the row color scaled by 0.5, and the indicator moves 40%
        // toward that text color. The selected row gets white text and the pure category color.
        if (position != selectedIndex) {
            final int txtColor=PlannerUtils.scaleColor(color, 0.5f);
            nameView.setTextColor(txtColor);
            countView.setTextColor(txtColor);
            newColor= ColorUtils.blendARGB(newColor,txtColor,0.4f);
        } else {
            nameView.setTextColor(Color.WHITE);
            countView.setTextColor(Color.WHITE);
        }
        // The parent background must be a GradientDrawable. mutate() keeps this recolor from
        // reaching other views that share the drawable's state.
        final GradientDrawable cvBg= (GradientDrawable) ((View)imageView.getParent()).getBackground().mutate();
        cvBg.setColor(newColor);
        cvBg.setStroke(0, 0);
    }

    /**
     * Holds widgets for the filter spinner row.
     */
    static class SpinnerViewHolder {
        /**
         * Primary filter label.
         */
        final TextView itemLabel;
        /**
         * phone-mode count label.
         */
        final TextView countView;
        /**
         * Tablet-mode count label.
         */
        final TextView countView2;
        /**
         * Category indicator or separator.
         */
        final View iconView;
        /**
         * Secondary category label.
         */
        final TextView categoryView;
        /**
         * Check box icon.
         */
        final ImageView imageView;
        /**
         * Leading spacing used by tablet spinner rows.
         */
        final View startMargin;

        /**
         * Captures spinner row view references and applies row text sizing.
         *
         * @param item inflated spinner row view
         */
        SpinnerViewHolder(View item) {
            itemLabel = item.findViewById(R.id.spinner_item);
            countView = item.findViewById(R.id.spinner_item_count);
            countView2 = item.findViewById(R.id.spinner_item_count2);
            iconView = item.findViewById(R.id.spinner_icon_v);
            categoryView = item.findViewById(R.id.spinner_item_cat);
            imageView = item.findViewById(R.id.spinner_imgViw);
            startMargin=item.findViewById(R.id.sp_start_margin);
            // The label and the tablet count use the large size. The phone count and the category
            // name use the small size.
            final float txtSize = TextSizes.getLargeTextSize(item.getContext());
            final float txtSize2 = TextSizes.getSmallTextSize(item.getContext());
            itemLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
            countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize2);
            countView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
            categoryView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize2);
        }

        /**
         * Loads and displays the active category name beside the spinner value.
         *
         * @param context active context
         */

        void bindCategoryName(Context context) {
            // Looks up the name for MainActivity.selectedCategory and writes it into categoryView
            // from the callback.
            TaskAlarms.loadListName(context, MainActivity.selectedCategory, new TaskAlarms.NameCallback() {
                /**
                 * Shows the loaded category name for the selected filter.
                 *
                 * @param name loaded category name
                 */
                @Override
                public void onResult(String name) {
                    categoryView.setText(name);
                }
            });
        }
    }

    /**
     * Holds widgets for the list row.
     */
    static class TabViewHolder {
        /**
         * Visible filter label.
         */
        final TextView label;
        /**
         * Aggregate count label.
         */
        final TextView countView;
        /**
         * Optional state marker.
         */
        final ImageView imageView;

        /**
         * Captures list row view references and applies row text sizing.
         *
         * @param item inflated list row view
         */
        TabViewHolder(View item) {
            label = item.findViewById(R.id.spinner_item);
            countView = item.findViewById(R.id.spinner_item_count);
            imageView = item.findViewById(R.id.spinner_imgViw);
            final Context ctx = item.getContext().getApplicationContext();
            // The list row reverses the spinner's sizing, with a small label and a medium count.
            final float txtSize2 = TextSizes.getMediumTextSize(ctx);
            final float txtSize = TextSizes.getSmallTextSize(ctx);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
            countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize2);
        }
    }
}
