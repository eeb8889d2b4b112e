/*
 * Shows the category list in a RecyclerView, loads its rows with a CursorLoader and marks one row
 * as selected. The adapter, built without a menu listener, calls back into onCatSelected during
 * binding. The fragment restyles the previously selected holder through a weak reference, scrolls
 * the clicked row into view and reports the new category URI and title to the hosting activity.
 * Scroll position is saved after each selection and restored after every load, and a slide-in
 * layout animation runs only on the first load.
 */
package com.mg.smplan;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import com.qb.ad.sdk.R;

import java.lang.ref.WeakReference;

public class CatFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ListCallback,CatSelectionController {

	/**
	 * Static, so the saved position is shared by every instance of this fragment; -1 makes
	 * restoreScroll skip restoring.
	 */
	static int savedPosition;
	private int savedOffset;
	private CatFragmentListener listener;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private CatAdapter adapter;
    private Context hostContext;
	private int cardColor;
	/**
	 * True until the first load finishes; onLoadFinished and onLoaderReset set it false so the
	 * layout animation is built and applied at most once per instance.
	 */
	private boolean animateEnabled=true;
	private LayoutAnimationController layoutAnimation;
	private Animation slideAnimation = null;
	/**
	 * Weak, so a recycled or detached holder is not kept alive; get() may return null, which
	 * applyRowStyle ignores.
	 */
	private WeakReference<CatRowHolder> selectedHolderRef = null;

	public interface CatFragmentListener {
		void onCatUriChanged(Uri uri);
		void onCatTitleChanged(String title);
		void onCatLayoutChanged();
		void onNewCatRequested();
		void onShowCatList();
	}

    /**
     * Tags "0" and "#ffffff" use the fallback color unchanged. Other tags pass the stored color,
     * the fallback or #fafafa, and mixWeight to ColorUtils.blendARGB.
     */
    private int resolveCardColor(Context context, String colorTag, int fallbackId, float mixWeight) {
        int baseColor;
        // ColorUtils.blendARGB weights the second color by mixWeight: with 0.6 the result is 40%
        // stored color and 60% fallback (night mode) or #fafafa.
        if ("0".equals(colorTag) || "#ffffff".equals(colorTag)) {
            baseColor = ContextCompat.getColor(context, fallbackId);
        } else {
            baseColor = ColorUtils.blendARGB(PlannerUtils.getStoredCardColor(context, colorTag),
                    AppSettings.nightMode ? ContextCompat.getColor(context, fallbackId) : Color.parseColor("#fafafa"), mixWeight);
        }
        return baseColor;
    }

    /**
     * Gives a row its unselected look. Vertical cards get the stored color blended 0.6 with
     * colorTab and muted text; horizontal rows get a cleared parent background, an indicator in
     * the stored color and a background blended 0.8 (night) or 0.92 (day).
     */
    private void applyRowStyle(CatRowHolder holder) {
        ViewGroup parent;
        if (holder != null) {
            if (AppSettings.isCatListVertical) {
                ((CardView) holder.itemView).setCardBackgroundColor(resolveCardColor(hostContext, (String) holder.itemView.getTag(), R.color.colorTab, 0.6f));
                int mutedColor = ContextCompat.getColor(hostContext, R.color.colorTextMutedGray);
                holder.nameView.setTextColor(mutedColor);
                holder.countView.setTextColor(mutedColor);
                return;
            }
            parent = (ViewGroup) holder.indicatorView.getParent();
            parent.setBackgroundColor(0);
            holder.indicatorView.setBackgroundColor(PlannerUtils.getStoredCardColor(hostContext, (String) holder.itemView.getTag()));
            holder.itemView.setBackgroundColor(resolveCardColor(hostContext, (String) holder.itemView.getTag(), R.color.cardViewBackground, AppSettings.nightMode ? 0.8f : 0.92f));
        }
    }

    /**
     * Scrolls back to the position and pixel offset recorded by saveScroll or read back in
     * onCreate.
     */
    private void restoreScroll()
    {
        if(savedPosition!=-1)
            layoutManager.scrollToPositionWithOffset(savedPosition, savedOffset);

    }

    private void saveScroll()
    {
        savedPosition=layoutManager.findFirstCompletelyVisibleItemPosition();
        View view = layoutManager.findViewByPosition(savedPosition);
        // Offset = top - paddingTop of that row. For example, padding 8 and top 20 give 12. With
        // no such row the offset is 0.
        savedOffset = view != null ? view.getTop() - recyclerView.getPaddingTop() : 0;
    }

    /**
     * If the row lies after the last fully visible position, scrolls toward the last visible
     * position; if before the first fully visible one, toward the first visible position;
     * otherwise nothing happens. With rows 3 to 7 fully visible, a row at 9 triggers the first
     * case.
     */
    private void scrollToView(View view) {
        if (view != null) {
            if (layoutManager.getPosition(view) <= layoutManager.findLastCompletelyVisibleItemPosition()) {
                if (layoutManager.getPosition(view) < layoutManager.findFirstCompletelyVisibleItemPosition()) {
                    layoutManager.smoothScrollToPosition(this.recyclerView, null, layoutManager.findFirstVisibleItemPosition());
                    return;
                }
                return;
            }
            layoutManager.smoothScrollToPosition(this.recyclerView, null, layoutManager.findLastVisibleItemPosition());
        }
    }

	@Override
	public void onAttach(Context context) {

		super.onAttach(context);
        hostContext = context;
		// The host activity must implement CatFragmentListener; any other host fails here, at
		// attach time.
		if (context instanceof CatFragmentListener) {
			listener = (CatFragmentListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement CatFragmentListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (savedInstanceState!=null) {
            // Both keys are written together in onSaveInstanceState(Bundle), so one being present implies the other.
            if (savedInstanceState.containsKey("com.mg.smplan.SAVED_PO")) {
                savedPosition = savedInstanceState.getInt("com.mg.smplan.SAVED_PO");
                savedOffset = savedInstanceState.getInt("com.mg.smplan.SAVED_TO_V");
            }
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cat, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		// The list always scrolls vertically; the horizontal setting only swaps row layouts and
		// colors.
		layoutManager = new LinearLayoutManager(hostContext,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
		if(animateEnabled) {
			slideAnimation = AnimationUtils.loadAnimation(getContext(),
					AppSettings.isLtr? android.R.anim.slide_in_left : R.anim.slid_in_right);
			slideAnimation.setDuration(AppSettings.isCatListVertical? 150:200);
			layoutAnimation = new LayoutAnimationController(slideAnimation);
		}else{
			layoutAnimation=null;
			slideAnimation=null;
		}
        View headerView = view.findViewById(R.id.nav_cat_v);
		// Filter index 0 uses the fixed colorAllCat; any other index uses that category's color.
		// The header and the selected row both use this value.
		cardColor=MainActivity.filterIndex==0?
				ContextCompat.getColor(hostContext,R.color.colorAllCat):
				PlannerUtils.getCategoryColor(hostContext,MainActivity.filterIndex);
		if(AppSettings.isCatListVertical) {
			int paddingHorz = recyclerView.getContext().getResources().
					getDimensionPixelSize(R.dimen.tab_cat_width);
			if (AppSettings.isLtr) {
				// Negative padding of tab_cat_width on the side chosen by isLtr pulls the list
				// past that edge.
				recyclerView.setPadding(paddingHorz * -1, 0, 0, 0);
			} else {
				recyclerView.setPadding(0, 0, paddingHorz * -1, 0);
			}
			headerView.setBackgroundColor(cardColor);
		}else{
			headerView.setBackgroundColor(PlannerUtils.getDimmedColor(cardColor));
			// The background is set on a later pass of the UI queue rather than during inflation.
			recyclerView.post(new Runnable() {
				@Override
				public void run() {
					recyclerView.setBackgroundColor(ContextCompat.getColor(hostContext,R.color.cardViewBackground));
				}
			});
		}
		return view;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Initialize the recyclerview
		adapter = new CatAdapter(null,this,this,null);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
		// Loader id 0; onLoadFinished delivers the cursor, including on reloads after content
		// changes.
		getLoaderManager().initLoader(0, null, this);

	}


	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// Rows come from TIME_CAT_URI with the current filter index appended, sorted by _cd
		// ascending; the application context lets the loader outlive this fragment's host.
		return new CursorLoader(SmPlanApp.getInstance().getApplicationContext(),
                Uri.withAppendedPath(AppContProvider.TIME_CAT_URI, "" + MainActivity.filterIndex),
                null, null, null, "_cd ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The previous cursor is closed by swapCursor. The layout animation is attached once and
		// then dropped, and the scroll is restored only after the new rows are present.
		adapter.swapCursor(data);
		if(layoutAnimation!=null) {
			recyclerView.setLayoutAnimation(layoutAnimation);
			animateEnabled=false;
			layoutAnimation=null;
			slideAnimation=null;
		}
		restoreScroll();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Passing null closes the cursor the adapter held and empties the list.
		adapter.swapCursor(null);
		animateEnabled=false;
		layoutAnimation=null;
		slideAnimation=null;
	}

	/**
	 * isFirstLoad true applies the selected look to this holder after restyling the previous one;
	 * false only restores the normal look. isClick additionally scrolls the row into place, saves
	 * the scroll and reports the category URI. Both flags report the row's title.
	 */
	@Override
	public void onCatSelected(CatRowHolder holder, boolean isClick, boolean isFirstLoad) {
		CatRowHolder oldHolder;
		try {
			if(isFirstLoad) {
                oldHolder=(selectedHolderRef==null)?null:selectedHolderRef.get();
                applyRowStyle(oldHolder);
                selectedHolderRef=new WeakReference<>(holder);
				if(AppSettings.isCatListVertical) {
					((CardView) holder.itemView).setCardBackgroundColor(cardColor);
					// Filter index 2 gets black text on its card color; every other index gets
					// white.
					int textColor=(MainActivity.filterIndex == 2 ?Color.BLACK: Color.WHITE);
					holder.nameView.setTextColor(textColor);
					holder.countView.setTextColor(textColor);
				}else{
					holder.indicatorView.setBackgroundColor(PlannerUtils.getDimmedColor(cardColor));
					holder.itemView.setBackgroundColor(ColorUtils.setAlphaComponent(PlannerUtils.getDimmedColor(cardColor),110));
					((ViewGroup) holder.indicatorView.getParent()).setBackgroundColor(PlannerUtils.getStoredCardColor(holder.itemView.getContext(),(String) holder.itemView.getTag()));
				}
			}else
				applyRowStyle(holder);
			if (holder != null) {
				if (isClick || isFirstLoad) {
					if (isClick) {
						// The row right below the first position scrolls the list to the top, and
						// the scroll is saved 20 ms later, after the layout has settled.
						if (holder.getAdapterPosition() == 1) {
							//first position scroll
							layoutManager.smoothScrollToPosition(this.recyclerView, null, recyclerView.getTop());
							//allow layout to complete
							recyclerView.postDelayed(new Runnable() {
								@Override
								public void run() {
									saveScroll();
								}
							}, 20);
						} else {
							//scroll in view if necessary, and layout if not there
							scrollToView(holder.itemView);
							try {
								recyclerView.postDelayed(new Runnable() {
									@Override
									public void run() {
										int firstViewTop;
										if (layoutManager.findFirstVisibleItemPosition() != 0 && layoutManager.findFirstVisibleItemPosition() != holder.getAdapterPosition()) {
											View firstVisibleView = layoutManager.getChildAt(0);
											if (firstVisibleView != null && firstVisibleView.getTop() < 0) {
												// When the partly hidden first row sits right above
												// the clicked row and less of it is hidden than
												// shown, the list scrolls by its negative top to
												// reveal it; otherwise it scrolls by its bottom to
												// push it off screen. Top -10 and bottom 40 give
												// -10; top -40 and bottom 10 give 10.
												firstViewTop = (layoutManager.findFirstVisibleItemPosition() == holder.getAdapterPosition() - 1 &&
														Math.abs(firstVisibleView.getTop()) < Math.abs(firstVisibleView.getBottom())) ?
														firstVisibleView.getTop() : firstVisibleView.getBottom();
												recyclerView.smoothScrollBy(0, firstViewTop);
											}
										}
										recyclerView.postDelayed(new Runnable() {
											@Override
											public void run() {
												saveScroll();
											}
										}, 30);
									}
								}, 20);
							} catch (Exception e) {
								saveScroll();
							}
						}
						// The id is the row's _id from the adapter's stable ids, appended to
						// TIME_CAT_URI for the host.
						long id = adapter.getItemId(holder.getAdapterPosition());
						listener.onCatUriChanged(Uri.withAppendedPath(AppContProvider.TIME_CAT_URI, "" + id));
					}
					if (isClick || isFirstLoad) {
						String name = (holder.nameView.getText() == null) ? "" : holder.nameView.getText().toString();
						// An empty name is not reported, so the host keeps its previous title.
						if (!name.isEmpty()) {
							if (this.listener != null)
								this.listener.onCatTitleChanged(name);
						}
					}
				}
			}
		}catch(ClassCastException e){
			return;
		}
	}

	@Override
	public void onShowListsClicked() {
		listener.onShowCatList();
	}

	@Override
	public int getSelectedCatId() {
		return MainActivity.selectedCategory;
	}

	@Override
	public void onLayoutToggled() {
		listener.onCatLayoutChanged();
	}

	@Override
	public void onAddListClicked() {
		listener.onNewCatRequested();
	}

     /**
      * Drops the current selection, scrolls toward the end of the list and reports the new
      * category URI. The scroll is saved after 50 ms per row (12 rows give 600 ms), or 300 ms when
      * there is no adapter, and any error while saving is ignored.
      */
     public void selectCat(final int catId) {
		applyRowStyle(selectedHolderRef==null?null:selectedHolderRef.get());
         selectedHolderRef=null;
          layoutManager.smoothScrollToPosition(this.recyclerView, null, recyclerView.getBottom());
         if (this.listener != null)
             listener.onCatUriChanged(Uri.withAppendedPath(AppContProvider.TIME_CAT_URI, "" + catId));
         recyclerView.postDelayed(new Runnable() {
             @Override
             public void run() {
                 try {
                     saveScroll();
                 } catch (Exception e) {

                 }
             }
         }, adapter==null? 300: adapter.getItemCount() * 50);
     }


	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the host reference set in onAttach(Context).
		listener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Read back in onCreate(Bundle) under the same keys.
		outState.putInt("com.mg.smplan.SAVED_PO", savedPosition);
		outState.putInt("com.mg.smplan.SAVED_TO_V", savedOffset);
	}

	@Override
	public void onPause()
	{
		// Stops a running layout animation, and the references are dropped so it does not replay
		// on return.
		recyclerView.clearAnimation();
		layoutAnimation=null;
		slideAnimation=null;
		super.onPause();
	}


}
