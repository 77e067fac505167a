/*
 * Animates a row's child view open or shut inside a ListView over 200 ms. It drives the child's
 * bottom margin between minus its height and zero, turns the row's more button through 180
 * degrees, and scrolls the list when the opening row would pass the bottom. expandState records
 * the two positions involved until the last frame, so an adapter can leave those rows alone while
 * it rebinds. Before API 11 no animation is started, and the scroll check is posted to the list
 * instead. Positions are adapter positions without header rows, mapped to on-screen children
 * through findVisibleChild, and rows off screen get no animation.
 */
package com.zaltatro.fm.mycenter;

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
 * 列表item展开收起时使用的辅助类
 * 
 * */
public class ItemExpandHelper {

	/**
	 * Slot 0 holds the expanding position and slot 1 the collapsing one, with -1 for none. The
	 * array is static, so every list shares one record and each new call overwrites it.
	 */
	private static final int[] expandState = new int[] { -1, -1 };
	
	
	/**
	 * 执行动画
	 * 
	 * @param expandedPos 要展开的位置
	 * @param ignorePos 要收缩的位置
	 */
	public static void animateItems(int expandedPos, int ignorePos, ListView list) {
		animateItemsWithBar(expandedPos, ignorePos, list, true);
	}
	
	/**
	 * 执行动画
	 * 
	 * @param expandedPos 要展开的位置
	 * @param ignorePos 要收缩的位置
	 * @param noPlayBar true表示没有底部播放条
	 */
	public static void animateItemsWithBar(int expandedPos, int ignorePos, ListView list, boolean noPlayBar) {
		// This path saves no state, so isAnimating stays false for these rows; scrollToExpanded
		// runs later from the list's message queue.
		if (Build.VERSION.SDK_INT < 11) {
            final ExpandAnimation expandAnimation = new ExpandAnimation(expandedPos, ignorePos, list, noPlayBar);
            list.post(new Runnable() {
                @Override
                public void run() {
                    expandAnimation.scrollToExpanded();
                }
            });
        } else {
            // State is saved before the animation starts so that a rebind during the animation
            // sees both rows as animating.
            saveState(expandedPos, ignorePos);
            View expandView = null;
            View ignoreView = null;
            if (expandedPos >= 0) {
                final View expandViewHolder = findVisibleChild(list, expandedPos);
                if (expandViewHolder != null) {
                    expandView = expandViewHolder.findViewById(R.id.fm_mine_item_child_view);
                }
                if (expandView == null && expandViewHolder != null) {
                    expandView = expandViewHolder.findViewById(R.id.fm_mine_item_child_view);
                }
            }
            if (ignorePos >= 0) {
                final View ignoreViewHolder = findVisibleChild(list, ignorePos);
                if (ignoreViewHolder != null) {
                    ignoreView = ignoreViewHolder.findViewById(R.id.fm_mine_item_child_view);
                }
                if (ignoreView == null && ignoreViewHolder != null) {
                    ignoreView = ignoreViewHolder.findViewById(R.id.fm_mine_item_child_view);
                }
            }

            // One animation object serves both rows, since each of its frames updates both child
            // views' layout params.
            final ExpandAnimation expandAnimation = new ExpandAnimation(expandedPos, ignorePos, list, noPlayBar);
            if (expandView != null) {
                expandView.startAnimation(expandAnimation);
            }
            if (ignoreView != null) {
                ignoreView.startAnimation(expandAnimation);
            }
        }
	}
	
	/**
	 * 该位置是否正在展开或收起
	 */
	public static boolean isAnimating(int position) {
		// Negative positions never match, so the -1 placeholders in the array are never reported
		// as animating.
		return position >= 0 && (expandState[0] == position || expandState[1] == position);
	}

	/**
	 * 清空记录
	 */
	private static void resetState() {
		expandState[0] = -1;
		expandState[1] = -1;
	}
	
	/**
	 * 记录展开状态
	 */
	private static void saveState(int expandedPos, int ignorePos) {
		if (expandedPos >= 0) {
			expandState[0] = expandedPos;
		} else {
			expandState[0] = -1;
		}
		if (ignorePos >= 0) {
			expandState[1] = ignorePos;
		} else {
			expandState[1] = -1;
		}
	}
	
	private static View findVisibleChild(ListView listView, int position) {
		// The first visible position counts header rows, so subtracting the header count maps
		// adapter positions to child indexes. With 1 header and first visible list position 4,
		// start is 3, so adapter position 5 is child 2; rows off screen give null.
		final int start = listView.getFirstVisiblePosition()-listView.getHeaderViewsCount();
		final int childIndex = position - start;
		if (childIndex >= 0 && childIndex < listView.getChildCount()) {
			return listView.getChildAt(childIndex);
		} else {
			return null;
		}
	}
	
	/**
	 * Reads the row geometry once at construction, before any frame runs, so the scroll math uses
	 * where the row stood when the animation began.
	 */
	public static class ExpandAnimation extends Animation {
		private int expandPos = -1;
		private int ignorePos = -1;
		private ListView mListView;
		private boolean finished = false;
		private View expandChildView;
		private View expandMoreBtn;
		private LinearLayout.LayoutParams expandLp;
		private View ignoreChildView;
		private View ignoreMoreBtn;
		private LinearLayout.LayoutParams ignoreLp;
		private int childViewHeight;
		private int listHeight;
		private int expandItemBottom;
		private int expandItemHeight;
		
		public ExpandAnimation(int expandedPos, int ignorePos, ListView list, boolean noPlaybar) {
			setDuration(200);
			expandPos = expandedPos;
			this.ignorePos = ignorePos;
			mListView = list;
			final Resources res = KGCommonApplication.getContext().getResources();
			// The play bar's height is subtracted when noPlaybar is false, so the scroll check
			// treats space under the bar as hidden.
			listHeight = mListView.getHeight()
					- (noPlaybar?0:res.getDimensionPixelSize(R.dimen.playing_bar_height_without_shadow));
			if (expandPos >= 0) {
				final View expandView = ItemExpandHelper.findVisibleChild(mListView, expandPos);
				if (expandView != null) {
					expandItemBottom = expandView.getBottom();
					expandItemHeight = expandView.getHeight();
					expandChildView = expandView.findViewById(R.id.fm_mine_item_child_view);
					if (expandChildView == null) {
						expandChildView = expandView.findViewById(R.id.fm_mine_item_child_view);
					}
					if (expandChildView != null) {
						expandChildView.setVisibility(View.GONE);
						expandMoreBtn = expandView.findViewById(R.id.fm_mine_more_btn_view);
						expandLp = (LinearLayout.LayoutParams) expandChildView.getLayoutParams();
						// The margin math uses the child's layout-param height, so it relies on
						// that height being a fixed pixel value. When both rows are found, the
						// collapsing row's value is the one kept.
						childViewHeight = expandLp.height;
					} else {
						LogUtil.log("BLUE-QuickMenu", "got null expandView in menu animation");
					}
				}
			}
			if (ignorePos >= 0) {
				final View ignoreView = ItemExpandHelper.findVisibleChild(mListView, ignorePos);
				if (ignoreView != null) {
					ignoreChildView = ignoreView.findViewById(R.id.fm_mine_item_child_view);
					if (ignoreChildView == null) {
						ignoreChildView = ignoreView.findViewById(R.id.fm_mine_item_child_view);
					}
					if (ignoreChildView != null) {
						ignoreChildView.setVisibility(View.VISIBLE);
						ignoreMoreBtn = ignoreView.findViewById(R.id.fm_mine_more_btn_view);
						ignoreLp = (LinearLayout.LayoutParams) ignoreChildView.getLayoutParams();
						childViewHeight = ignoreLp.height;
					} else {
						LogUtil.log("BLUE-QuickMenu", "got null collapseView in menu animation");
					}
				}
			}
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			boolean lastFrame = false;
			// Frames before the end set margins from t: for a height of 120 and t of 0.25, the
			// opening child's margin is -120+30 = -90 and the closing child's is -30.
			if (interpolatedTime < 1f) {
				if (expandChildView != null) {
					expandChildView.setVisibility(View.VISIBLE);
					expandLp.bottomMargin = -childViewHeight+(int)(childViewHeight*interpolatedTime);
					expandChildView.requestLayout();
					GraphicsUtil.rotateView(expandMoreBtn, 180*interpolatedTime);
					expandMoreBtn.requestLayout();
				}
				if (ignoreChildView != null) {
					ignoreChildView.setVisibility(View.VISIBLE);
					ignoreLp.bottomMargin = -(int)(childViewHeight*interpolatedTime);
					ignoreChildView.requestLayout();
					GraphicsUtil.rotateView(ignoreMoreBtn, 180*(1f-interpolatedTime));
					ignoreMoreBtn.requestLayout();
				}
			} else if(!finished) {
				if (expandChildView != null) {
					expandLp.bottomMargin = 0;
					expandChildView.setVisibility(View.VISIBLE);
					expandChildView.requestLayout();
					GraphicsUtil.rotateView(expandMoreBtn, 180);
					expandMoreBtn.requestLayout();
				}
				if (ignoreChildView != null) {
					ignoreLp.bottomMargin = 0;
					ignoreChildView.setVisibility(View.GONE);
					ignoreChildView.requestLayout();
					GraphicsUtil.rotateView(ignoreMoreBtn, 0);
					ignoreMoreBtn.requestLayout();
				}
				finished = true;
				lastFrame = true;
				// 清空记录的状态值
				resetState();
			}
			
			// If the growing row's bottom, plus the shrink of a collapsing row above it, passes the
			// visible height, the list scrolls so the row ends at listHeight, on the last frame
			// too. With listHeight 800, bottom 760, h 120 and t=0.5, the bottom is 760+120-60 =
			// 820, which is over 800, so it scrolls.
			if (expandChildView != null && (!finished || lastFrame)) {
				int bottom = expandItemBottom + childViewHeight + expandLp.bottomMargin;
				if (ignoreChildView != null && ignorePos < expandPos) {
					// -h*t, as the collapsing margin is until the last frame sets it back to 0
					bottom -= (int)(childViewHeight*interpolatedTime);
				}
				if (bottom > listHeight) {
					// The row's top is placed so that the row plus the visible part of its child
					// ends at listHeight; adding the header count turns the adapter position back
					// into a list position.
					mListView.setSelectionFromTop(expandPos+mListView.getHeaderViewsCount(), listHeight-(expandItemHeight+childViewHeight+expandLp.bottomMargin));
				}
			}
		}
		
		/**
		 * Used by the pre-API 11 path, where no frames run. With listHeight 800, bottom 760, child
		 * height 120, margin 0 and a row 100 tall, bottom 880 exceeds 800, so the row's top goes
		 * to 800-220 = 580.
		 */
		public void scrollToExpanded() {
			if (expandChildView != null) {
				int bottom = expandItemBottom + childViewHeight + expandLp.bottomMargin;
				if (ignoreChildView != null && ignorePos < expandPos) {
					bottom += ignoreLp.bottomMargin;
				}
				if (bottom > listHeight) {
					mListView.setSelectionFromTop(expandPos+mListView.getHeaderViewsCount(), listHeight-(expandItemHeight+childViewHeight+expandLp.bottomMargin));
				}
			}
		}
	}
}
