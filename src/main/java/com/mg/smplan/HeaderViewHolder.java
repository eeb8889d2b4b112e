/*
 * Holds the header row's text view, which is hidden for header type 0 and shown for any other
 * type, with its size set in pixels from the small text size.
 */
package com.mg.smplan;

import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.qb.ad.sdk.R;

class HeaderViewHolder extends RecyclerView.ViewHolder {
    final TextView headerText;

    HeaderViewHolder(View view, int type) {
        super(view);

        headerText = (TextView) view.findViewById(R.id.tv_header);
        headerText.setVisibility(type == 0 ? View.GONE : View.VISIBLE);

        //set desired text sizes
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                TextSizes.getSmallTextSize(view.getContext().getApplicationContext()));
    }
}
