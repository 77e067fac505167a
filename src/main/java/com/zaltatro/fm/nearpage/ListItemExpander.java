/*
 * Animates the sliding action panel of list rows: one row's panel opens while another's closes,
 * the two moving together in one 200 ms animation. animateExpansion finds the panels of visible
 * rows, records the two positions in a static array and starts an ExpandAnimation on them. Each
 * frame, that animation shifts the panels' bottom margins, turns their arrow buttons and scrolls
 * the list so the opening row stays above the visible bottom. Until the last frame clears the
 * array, isAnimating reports those positions, so the adapter's row binding leaves their panels
 * alone. Below API level 11 no animation is started; an ExpandAnimation is still built, and only
 * its scroll correction is posted.
 */
package com.zaltatro.fm.nearpage;

import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zaltatro.android.R;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.utils.GraphicsUtil;
import com.zaltatro.common.utils.LogUtil;

/**
 * Holds only static state and helpers. The positions it takes are adapter data positions without
 * list headers, and -1 means none.
 */
public class ListItemExpander {

    // positions being animated: [0] expanding, [1] collapsing; -1 when none
    private final static int[] expandedPositions = { -1, -1 };

    /**
     * Defaults isNotifyPlaybar to true, so no playing bar height is subtracted and the full list
     * height counts as visible.
     */
    public static void animateExpansion(int expandPosition, int collapsePosition, ListView listView) {
        animateExpansion(expandPosition, collapsePosition, listView,true);
    }
    
    /**
     * Either position may be -1 to only expand or only collapse. Rows that are off screen yield no
     * panel view and so get no animation; their look then comes from the adapter on its next bind.
     */
    public static void animateExpansion(final int expandPosition, final int collapsePosition,
            final ListView listView,boolean isNotifyPlaybar) {
    	
        if (Build.VERSION.SDK_INT < 11) {
            // no animation here; only keep the expanded item in view
        	 final ExpandAnimation expandAnimation = new ExpandAnimation(expandPosition, collapsePosition, listView,isNotifyPlaybar);
            // The correction is posted, so it runs later from the list's message queue instead of
            // inside this call.
            listView.post(new Runnable() {
                public void run() {
                    expandAnimation.adjustScroll();
                }
            });
        } else {
            // Recorded before the views are looked up, so any getView call made from here on
            // already sees these positions as animating.
            setExpandedPositions(expandPosition, collapsePosition);
            View expandView = null;
            View collapseView = null;

            if (expandPosition >= 0) {
                View itemView = getListItemView(listView, expandPosition);

                if (itemView != null) {
                    expandView = itemView.findViewById(R.id.fm_list_item_child_view);
                }

                if (expandView == null && itemView != null) {
                    expandView = itemView.findViewById(R.id.fm_list_item_child_view);

                }

            }

            if (collapsePosition >= 0) {
                View itemView = getListItemView(listView, collapsePosition);

                if (itemView != null) {
                    collapseView = itemView.findViewById(R.id.fm_list_item_child_view);
                }

                if (collapseView == null && itemView != null) {
                    collapseView = itemView.findViewById(R.id.fm_list_item_child_view);

                }
            }

            // One instance drives both panels: each applyTransformation call updates the opening
            // and the closing panel together, so it is started on each panel that is on screen.
            ExpandAnimation expandAnimation = new ExpandAnimation(expandPosition, collapsePosition, listView,isNotifyPlaybar);

            if (expandView != null) {
                expandView.startAnimation(expandAnimation);
            }

            if (collapseView != null) {
                collapseView.startAnimation(expandAnimation);
            }

        }

    }

    /**
     * Negative positions are rejected first, so the -1 marking an empty slot never matches.
     */
    public static boolean isAnimating(int position) {
        if (position < 0) {
            return false;
        }

        if (expandedPositions[0] == position || expandedPositions[1] == position) {
            return true;
        }
        return false;
    }

    /**
     * The constructor fixes the start state and measures the list; applyTransformation then moves
     * both panels away from it while interpolatedTime runs from 0 to 1 over the 200 ms duration.
     */
    public static class ExpandAnimation extends Animation {

        private int expandPosition = -1;
        private int collapsePosition = -1;

        private boolean finished = false;
        private ListView listView;
        /**
         * Lowest pixel of the list that counts as visible: the list height, less the playing bar
         * height when isNotifyPlaybar is false.
         */
        private int visibleBottom;
        private int expandItemBottom;
        private int expandItemHeight;

        private View expandChildView;
        private View expandMoreButton;
        private LinearLayout.LayoutParams expandParams;
        /**
         * Panel height taken from its layout params. One value serves both panels, and when both
         * are found the closing panel's value replaces the opening one's.
         */
        private int childHeight;

        private View collapseChildView;
        private View collapseMoreButton;
        private LinearLayout.LayoutParams collapseParams;

        public ExpandAnimation(int expandPosition, int collapsePosition, ListView listView,boolean isNotifyPlaybar) {
            setDuration(200L);
            this.expandPosition = expandPosition;
            this.collapsePosition = collapsePosition;
            this.listView = listView;
            
            Resources r = KGCommonApplication.getContext().getResources();
            int playingBarHeight = 0;
        	if(!isNotifyPlaybar){
        		playingBarHeight = r.getDimensionPixelSize(R.dimen.playing_bar_height_without_shadow);
        	}
            visibleBottom = this.listView.getHeight() - playingBarHeight;
            if (expandPosition >= 0) {
                View itemView = ListItemExpander.getListItemView(this.listView, expandPosition);

                if (itemView != null) {
                    // Bottom and height are read while the panel is still closed; they are the
                    // base to which each frame adds the growing panel.
                    expandItemBottom = itemView.getBottom();
                    expandItemHeight = itemView.getHeight();
                    expandChildView = itemView.findViewById(R.id.fm_list_item_child_view);
                    if (expandChildView == null) {
                        expandChildView = itemView.findViewById(R.id.fm_list_item_child_view);
                    }
                    if (expandChildView != null) {
                        // Hidden so the panel starts closed; the first frame shows it again with a
                        // margin near -childHeight.
                        expandChildView.setVisibility(View.GONE);
                        expandMoreButton = itemView.findViewById(R.id.fm_near_more_btn_view);
                        expandParams = (LinearLayout.LayoutParams)expandChildView.getLayoutParams();
                        childHeight = expandParams.height;
                    } else {
                        LogUtil.log("BLUE-QuickMenu", "got null expandView in menu animation");
                    }
                }
            }

            if (collapsePosition >= 0) {
                View itemView = ListItemExpander.getListItemView(this.listView, collapsePosition);
                if (itemView != null) {
                    collapseChildView = itemView.findViewById(R.id.fm_list_item_child_view);
                    if (collapseChildView == null) {
                        collapseChildView = itemView.findViewById(R.id.fm_list_item_child_view);
                    }
                    if (collapseChildView != null) {
                        // The closing panel is shown at full size so it can slide shut.
                        collapseChildView.setVisibility(View.VISIBLE);
                        collapseMoreButton = itemView.findViewById(R.id.fm_near_more_btn_view);
                        collapseParams = (LinearLayout.LayoutParams)collapseChildView.getLayoutParams();
                        childHeight = collapseParams.height;
                    } else {
                        LogUtil.log("BLUE-QuickMenu", "got null collapseView in menu animation");
                    }
                }
            }

        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            super.applyTransformation(interpolatedTime, transformation);
            boolean lastFrame = false;

            // In each frame before the end, the opening panel's bottom margin runs from
            // -childHeight to 0 and the closing one's from 0 to -childHeight. With childHeight 120
            // and interpolatedTime 0.25 these are -90 and -30, and the arrows stand at 45 and 135
            // degrees.
            if (interpolatedTime < 1.0f) {
                if (expandChildView != null) {
                    expandChildView.setVisibility(View.VISIBLE);
                    expandParams.bottomMargin = (-childHeight) + ((int)(childHeight * interpolatedTime));
                    expandChildView.requestLayout();
                    GraphicsUtil.rotateView(expandMoreButton, 180.0F * interpolatedTime);
                    expandMoreButton.requestLayout();
                }
                if (collapseChildView != null) {
                    collapseChildView.setVisibility(View.VISIBLE);
                    collapseParams.bottomMargin = -((int)(childHeight * interpolatedTime));
                    collapseChildView.requestLayout();
                    GraphicsUtil.rotateView(collapseMoreButton, (1.0F-interpolatedTime) * 180.0F);
                    collapseMoreButton.requestLayout();
                }
            } else {
                // finished makes the end state, and the clearing of the positions, run only on the
                // first call at interpolatedTime 1.
                if (!finished) {
                	if (expandChildView != null) {
                        expandParams.bottomMargin = 0;
                        expandChildView.setVisibility(View.VISIBLE);
                        expandChildView.requestLayout();
                        GraphicsUtil.rotateView(expandMoreButton, 180.0F);
                        expandMoreButton.requestLayout();
                    }
                    if (collapseChildView != null) {
                        // The margin is put back to 0 and the panel hidden, leaving the row's
                        // layout params as they were before the animation.
                        collapseParams.bottomMargin = 0;
                        collapseChildView.setVisibility(View.GONE);
                        
                        collapseChildView.requestLayout();
                        GraphicsUtil.rotateView(collapseMoreButton, 0.0F);
                        collapseMoreButton.requestLayout();
                    }

                    finished = true;
                    lastFrame = true;
                    // Clearing the positions hands panel state back to the adapter's getView.
                    ListItemExpander.resetExpandedPositions();
                }
            }

            // scroll so the growing item is not hidden below the visible area, the last frame too
            if (expandChildView != null && (!finished || lastFrame)) {
                // With item bottom 800, childHeight 120 and margin -60, the bottom is 860. If
                // visibleBottom is 840 and the item height is 100, the item is placed at top
                // 840-(100+60) = 680, so its bottom meets the visible edge. A collapsing row
                // moves the item up only when it lies above it.
                int expandBottom = expandItemBottom + childHeight + expandParams.bottomMargin;
                if (collapseChildView != null && collapsePosition < expandPosition) {
                    // -h*t, as the collapsing margin is until the last frame sets it back to 0
                    expandBottom -= (int)(childHeight * interpolatedTime);
                }
                // setSelectionFromTop counts header rows, so the header count is added to the data
                // position.
                if (expandBottom > visibleBottom) {
                    listView.setSelectionFromTop(expandPosition + listView.getHeaderViewsCount(), 
                    		(visibleBottom - (expandItemHeight + childHeight + expandParams.bottomMargin)));
                }
            }

        }

        /**
         * Used where no frames run: computes the same bottom once from the margins the layout
         * params hold at that moment, and scrolls if it passes visibleBottom.
         */
        public void adjustScroll() {
            if (expandChildView != null) {
                int expandBottom = expandItemBottom + childHeight + expandParams.bottomMargin;
                if (collapseChildView != null && collapsePosition < expandPosition) {
                    expandBottom += collapseParams.bottomMargin;
                }
                if (expandBottom > visibleBottom) {
                	listView.setSelectionFromTop(expandPosition + listView.getHeaderViewsCount(), 
                			(visibleBottom - (expandItemHeight + childHeight + expandParams.bottomMargin)));                	
                }
            }
        }
    }

    private static void resetExpandedPositions() {
        expandedPositions[0] = -1;
        expandedPositions[1] = -1;
    }

    /**
     * Both slots are overwritten on each call, so only the latest animation's positions are
     * reported, and any negative position becomes -1.
     */
    private static void setExpandedPositions(int expandPosition, int collapsePosition) {
        if (expandPosition >= 0) {
            expandedPositions[0] = expandPosition;
        } else {
            expandedPositions[0] = -1;
        }

        if (collapsePosition >= 0) {
            expandedPositions[1] = collapsePosition;
        } else {
            expandedPositions[1] = -1;
        }
    }

    /**
     * Maps a data position to a child of the list, which holds only on-screen rows. With one
     * header and getFirstVisiblePosition 3, firstPosition is 2, so position 5 is child 3. Rows
     * outside the visible children give null.
     */
    private static View getListItemView(ListView list, int position) {
        int firstPosition = list.getFirstVisiblePosition() - list.getHeaderViewsCount();
        int wantedChild = position - firstPosition;
        if (wantedChild < 0 || wantedChild >= list.getChildCount()) {
            return null;
        }

        return list.getChildAt(wantedChild);
    }
}
