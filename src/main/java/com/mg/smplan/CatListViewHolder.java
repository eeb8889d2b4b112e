package com.mg.smplan;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qb.ad.sdk.R;

/**
 * ViewHolder for controlling the category filter actions of the list in the main activity:
 * <ul>
 *     <li>Applying the selected category's color to the action cards.</li>
 *     <li>Orchestrating the UI changes when interacted with by the user.</li>
 * </ul>
 */
class CatListViewHolder extends RecyclerView.ViewHolder {
    /**
     * Kept as a field so the shared click listener can read and flip the same check box after
     * construction.
     */
    private final CheckBox modCheckBox;
    /**
     * Installs click listeners and applies category-colored styling to the selected-list row.
     *
     * @param view    root view of the selected-list row
     * @param listener callbacks for mode toggle, creation, refresh, and selection
     */
    CatListViewHolder(View view, final ListCallback listener) {
        super(view);
        final ViewGroup modCard = view.findViewById(R.id.cat_list_mod_cv);
        final ViewGroup addCard = view.findViewById(R.id.add_cat_cv);
        final ViewGroup showCard = view.findViewById(R.id.show_cat_list_cv);
        final TextView showTxt=view.findViewById(R.id.show_cats_tv);
        final TextView createTxt=view.findViewById(R.id.create_cat_tv);
        modCheckBox = view.findViewById(R.id.cat_list_mod_chk);
        // Filter index 0 takes the dedicated all-categories color and any other index takes that
        // category's color. Either result is dimmed before it reaches the cards.
        final int sCatColor= MainActivity.filterIndex==0? ContextCompat.getColor(view.getContext(), R.color.colorAllCat) :PlannerUtils.getCategoryColor(view.getContext(), MainActivity.filterIndex);
        final int color = PlannerUtils.getDimmedColor(sCatColor);
        // The initial check state follows the current orientation flag, not the stored preference.
        modCheckBox.setChecked(AppSettings.isCatListVertical);
        // The layout may supply a CardView or a plain ViewGroup, so each card is tinted through
        // whichever API matches.
        if(modCard instanceof CardView){
            ((CardView)modCard).setCardBackgroundColor(color);
        }else modCard.setBackgroundColor(color);
        // Only portrait tints the add card. In landscape that card keeps its layout background,
        // and both labels get the medium text size instead.
        if(AppSettings.isCatListVertical) {
            if (addCard instanceof CardView) {
                ((CardView) addCard).setCardBackgroundColor(color);
            } else {
                addCard.setBackgroundColor(color);
            }
        }else{
            final float txtSize= TextSizes.getMediumTextSize(view.getContext().getApplicationContext());
            showTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
            createTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
        }
        if(showCard instanceof CardView){
            ((CardView)showCard).setCardBackgroundColor(color);
        }else {
            showCard.setBackgroundColor(color);
        }
        final View.OnClickListener clickListener=new View.OnClickListener() {
            /**
             * Dispatches add, mode, or reveal actions from the selected-list panel.
             *
             * @param v clicked panel container
             */
            @Override
            public void onClick(View v) {
                final int id=v.getId();
                if(id==R.id.add_cat_cv){
                    listener.onAddListClicked();
                }else if(id==R.id.cat_list_mod_cv){
                    // The box is flipped first so that the saved preference and the refresh both
                    // see the new state.
                    modCheckBox.setChecked(!modCheckBox.isChecked());
                   final AppPreferences prefs=new AppPreferences(view.getContext());
                    prefs.setCatListVertical(modCheckBox.isChecked());
                    listener.onLayoutToggled();
                }else if(id==R.id.show_cat_list_cv){
                    listener.onShowListsClicked();
                }
            }
        };
        // One listener serves all three cards and dispatches on the view id.
        modCard.setOnClickListener(clickListener);
        addCard.setOnClickListener(clickListener);
        showCard.setOnClickListener(clickListener);
    }
}
