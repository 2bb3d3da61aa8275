/*
 * Extends a pull-to-refresh list whose inner view is a DragSortListView, adding long-press drag
 * reordering and an optional "loading more" row shown as a header or footer. needLoadingMore
 * chooses where the row goes and inflates it, and setLoadingViewState then changes the row's
 * spinner and text. refreshState runs after a type or listener change and installs the scroll or
 * last-item hooks that call OnLoadingListener. Pull-to-refresh itself starts disabled.
 */
package com.pelmelio.huicat.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.utils.ColorUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

public class HCPTRLDListView extends PullToRefreshListView {

	/**
	 * Controls dragging of list rows: a drag begins on a long press on a row's view with id
	 * relativeLayout, and the floating copy shown during the drag is styled here.
	 */
	public class HCDragSortController extends DragSortController {

		public HCDragSortController(DragSortListView dslv) {
			super(dslv);
			// drag starts on long press
			setDragInitMode(DragSortController.ON_LONG_PRESS);
			setDragHandleId(R.id.relativeLayout);
		}

		@Override
		public View onCreateFloatView(int position) {
			// The superclass returns an ImageView snapshot of the row, which is wrapped in an
			// HCImageView. A translucent blue overlay with the same layout params is laid on top
			// of it. The snapshot is tilted 1 degree about its centre and the overlay 1.1 degrees.
			ImageView v = (ImageView) super.onCreateFloatView(position);
			HCImageView floatView = new HCImageView(mContext, v);
			
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) floatView.getLayoutParams();
			
			ImageView view = new ImageView(mContext);
			view.setImageDrawable(new ColorDrawable(ColorUtil
					.getInstance().parseColor("myBlue")));
			view.setLayoutParams(lp);
			view.setAlpha(0.1f);
			v.setBackgroundColor(Color.TRANSPARENT);
			
			Matrix matrix = new Matrix();
			v.setScaleType(ImageView.ScaleType.MATRIX);   //required
			matrix.postRotate(1f, v.getWidth()/2, v.getHeight()/2);
			v.setImageMatrix(matrix);
			
			floatView.addView(view);
			view.setRotation(1.1f);
			
			return floatView;
		}

		@Override
		public void onDestroyFloatView(View floatView) {
			// detach the wrapped image before handing it back to super
			HCImageView imageView = (HCImageView)floatView;
			imageView.removeView(imageView.getImageView());
			// The superclass made the ImageView snapshot, so it receives that image rather than
			// the HCImageView wrapper.
			super.onDestroyFloatView(imageView.getImageView());
		}
	}

	public interface OnLoadingListener {

		void onLoadingViewVisible();

	}

	public enum LoadingViewType {
		LOADING_FROM_TOP, LOADING_FROM_BOTTOM, LOADING_FROM_NONE
	}

	public enum LoadingViewState {
		LOADING_COMPLETE, LOADING_FAILED, LOADING, LOADING_ALL
	}

	/** The currentLoadingType. **/
	private LoadingViewType currentLoadingViewType = LoadingViewType.LOADING_FROM_NONE;

	/** The loadingMoreView. **/
	private View loadingMoreView = null;

	/** The loadingmore progress image. */
	private ProgressBar loadingProgress = null;
	/** The loadingmore text. */
	private TextView loadingText = null;
	/** The onLoadingListener. */
	private OnLoadingListener onLoadingListener = null;

	/** The mContext. **/
	private Context mContext = null;
	HCDragSortController mController = null;

	/** The OnScrollListener. **/
	private OnScrollListener onScrollListener = null;

	/**
	 * Set by the top-mode scroll hook to whether item 0, the header row, is on screen.
	 */
	private boolean isLoadingViewVisible;

	public HCPTRLDListView(Context context) {
		super(context);
		init(context);
	}

	public HCPTRLDListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HCPTRLDListView(Context context, Mode mode) {
		super(context, mode);
		init(context);
	}

	public HCPTRLDListView(Context context, Mode mode, AnimationStyle style) {
		super(context, mode, style);
		init(context);
	}

	public void setOnLoadingListener(OnLoadingListener onLoadingListener) {
		this.onLoadingListener = onLoadingListener;
		refreshState();
	}

	/**
	 * The controller is created and installed as float-view manager and touch listener only on the
	 * first call with true. Passing false turns dragging off but leaves the controller in place,
	 * and later enables reuse it.
	 */
	public void setDragEnabled(boolean val) {
		if (mController == null && val) {
			mController = new HCDragSortController(this.getRefreshableView());
			this.getRefreshableView().setFloatViewManager(mController);
			this.getRefreshableView().setOnTouchListener(mController);
		}

		this.getRefreshableView().setDragEnabled(val);
	}

	private void init(Context context) {
		mContext = context;
		// Pull-to-refresh stays off until a caller sets another mode, and the transparent selector
		// means a pressed row shows no highlight.
		setMode(Mode.DISABLED);
		this.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT));

	}

	/**
	 * Need loading more.
	 * 
	 * @param type
	 *            the type
	 */
	public void needLoadingMore(LoadingViewType type) {
		// Switching to NONE drops the current header or footer row and clears the progress and
		// text references, so later setLoadingViewState calls change nothing on screen.
		if (currentLoadingViewType != type
				&& type == LoadingViewType.LOADING_FROM_NONE) {
			if (loadingMoreView != null) {
				if (currentLoadingViewType == LoadingViewType.LOADING_FROM_BOTTOM) {
					this.getRefreshableView().removeFooterView(loadingMoreView);
				} else if (currentLoadingViewType == LoadingViewType.LOADING_FROM_TOP) {
					this.getRefreshableView().removeHeaderView(loadingMoreView);
				}
				loadingProgress = null;
				loadingText = null;
			}
			currentLoadingViewType = type;
		}

		// When the type changes, a new row is inflated, after the old row of a TOP or BOTTOM type is
		// removed.
		if (currentLoadingViewType != type
				&& type != LoadingViewType.LOADING_FROM_NONE) {
			if (currentLoadingViewType == LoadingViewType.LOADING_FROM_BOTTOM) {
				this.getRefreshableView().removeFooterView(loadingMoreView);
			} else if (currentLoadingViewType == LoadingViewType.LOADING_FROM_TOP) {
				this.getRefreshableView().removeHeaderView(loadingMoreView);
			}
			currentLoadingViewType = type;

			// The row is inflated with no parent. For example, going from BOTTOM to TOP removes
			// the old footer and adds this new row as a header.
			loadingMoreView = LayoutInflater.from(mContext).inflate(
					R.layout.l_loadingmore, null);

			loadingProgress = (ProgressBar) loadingMoreView
					.findViewById(R.id.loadingmore_progress);
			loadingText = (TextView) loadingMoreView
					.findViewById(R.id.loadingmore_text);

			if (type == LoadingViewType.LOADING_FROM_TOP) {
				this.getRefreshableView().addHeaderView(loadingMoreView);
			} else if (type == LoadingViewType.LOADING_FROM_BOTTOM) {
				this.getRefreshableView().addFooterView(loadingMoreView);
			}
		}
	

		// Runs even when the type is unchanged, so a repeated call installs the hooks for the
		// current type again.
		refreshState();
	}

	/**
	 * Sets the loading view state.
	 * 
	 * @param state
	 *            the state
	 */
	public void setLoadingViewState(LoadingViewState state) {
		// Ignored while no loading row is shown. Only LOADING shows the spinner, and each state
		// puts its own string in the text.
		if (currentLoadingViewType != LoadingViewType.LOADING_FROM_NONE) {
			switch (state) {
			case LOADING:
				this.setLoadingProgress(View.VISIBLE);
				this.setLoadingText(R.string.loading);
				break;
			case LOADING_COMPLETE:
				this.setLoadingProgress(View.GONE);
				this.setLoadingText(R.string.loading_complete);
				break;
			case LOADING_FAILED:
				this.setLoadingProgress(View.GONE);
				this.setLoadingText(R.string.loading_failed);
				break;
			case LOADING_ALL:
				this.setLoadingProgress(View.GONE);
				this.setLoadingText(R.string.loading_all);
				break;
			}
		}
	}

	/**
	 * Sets the loading progress.
	 * 
	 * @param visibility
	 *            the visibility
	 */
	private void setLoadingProgress(int visibility) {
		if (loadingProgress != null) {
			loadingProgress.setVisibility(visibility);
		}
	}

	/**
	 * Sets the loading text.
	 * 
	 * @param res
	 *            the res
	 */
	private void setLoadingText(int res) {
		if (loadingText != null) {
			loadingText.setText(res);
		}
	}

	/**
	 * Refresh state.
	 */
	private void refreshState() {
		 // Loading hooks are installed only when a listener exists and a row type is set.
		 // Otherwise the last-item hook is cleared and the plain scroll listener is restored.
		 if (onLoadingListener != null
					&& currentLoadingViewType != LoadingViewType.LOADING_FROM_NONE) {
			if (currentLoadingViewType == LoadingViewType.LOADING_FROM_TOP) {
				this.setOnLastItemVisibleListener(null);

				// The top row is item 0, so onScroll records whether it is visible and
				// onScrollStateChanged fires the loading callback once scrolling stops while it
				// is. This listener reads onScrollListener on each event, so a later
				// setOnScrollListener1 call still takes effect here.
				super.setOnScrollListener(new OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						if (scrollState == SCROLL_STATE_IDLE
								&& isLoadingViewVisible) {
							onLoadingListener.onLoadingViewVisible();
						}
						if (onScrollListener != null) {
							onScrollListener
									.onScrollStateChanged(view, scrollState);
						}
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {

						if (firstVisibleItem == 0) {
							isLoadingViewVisible = true;
						} else {
							isLoadingViewVisible = false;
						}
						if (onScrollListener != null) {
							onScrollListener.onScroll(view, firstVisibleItem,
									visibleItemCount, totalItemCount);
						}
					}

				});

			} else if (currentLoadingViewType == LoadingViewType.LOADING_FROM_BOTTOM) {

				// Here the current onScrollListener value is handed over at this moment, and the
				// library's last-item callback starts loading whenever the last item becomes
				// visible.
				super.setOnScrollListener(onScrollListener);

				this.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						onLoadingListener.onLoadingViewVisible();
					}
				});
			}
		} else {
			this.setOnLastItemVisibleListener(null);
			super.setOnScrollListener(onScrollListener);
		}
	}

	/**
	 * Sets the on scroll listener1.
	 * 
	 * @param onScrollListener
	 *            the new on scroll listener1
	 */
	public void setOnScrollListener1(OnScrollListener onScrollListener) {
		// Only stores the listener. It reaches the list at the next refreshState call, except in
		// top mode, where the installed hook reads this field on each event.
		this.onScrollListener = onScrollListener;
	}

}
