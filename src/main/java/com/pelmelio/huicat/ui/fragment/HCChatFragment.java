/*
 * A chat screen built on the table fragment, with an input bar, a custom keyboard panel hosted in
 * a footer frame, a popover label and long-press menus on chat bubbles. A layout listener on the
 * window's decor view measures how much of the screen the visible frame leaves uncovered to detect
 * the system soft keyboard, and posts a message to a handler that swaps between the system
 * keyboard and the custom panel. The swap works by resizing the footer frame and moving the bottom
 * margins of the list and popover. The flags isKeyBoardVisible, isMyKeyboardShown and
 * myKeyboardCode are shared by the toggle button's click handler, the layout listener and that
 * handler. Response data reaches a ChatAdapter through setup, updateDataArray and appendDataArray.
 */
package com.pelmelio.huicat.ui.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmelio.huicat.Global.Global;
import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.adapter.ChatAdapter;
import com.pelmelio.huicat.ui.dialog.AlertDialog;
import com.pelmelio.huicat.ui.dialog.MenusDialog;
import com.pelmelio.huicat.ui.listener.HCTextWatcher;
import com.pelmelio.huicat.ui.view.HCButton;
import com.pelmelio.huicat.ui.view.HCInputView;
import com.pelmelio.huicat.ui.view.HCPTRLDListView;
import com.pelmelio.huicat.utils.DensityUtil;
import com.pelmelio.huicat.utils.SerializableMap;
import com.pelmelio.huicat.utils.Utils;
import com.mobeta.android.dslv.DragSortItemView;

import java.util.List;
import java.util.Map;

/**
 * 聊天页面展示类
 * 
 */
public class HCChatFragment extends HCTablesFragment {

	private Map<String, Object> viewMap = null;
	private HCTablesFragment keyboardFragment = null;

	private FrameLayout fl = null;
	private RelativeLayout.LayoutParams footerKeyboardParams = null, popoverViewParams = null;
	/**
	 * Total bottom space, in pixels, reserved while the custom panel is open, including the input
	 * bar; setup replaces it with keyboardUnshownHeight plus the scrollTab height when one is
	 * given.
	 */
	private int keyboardShownHeight = DensityUtil.getPx(260);
	/**
	 * Bottom space reserved for the input bar alone while the custom panel is closed; doTable
	 * overrides it with the table's "bottom" value.
	 */
	private int keyboardUnshownHeight = DensityUtil.getPx(44);
	/**
	 * Fades from opaque to transparent; setup gives it a 300 ms duration and a listener that sets
	 * popoverView to GONE when it ends.
	 */
	private Animation dismissAnimation = new AlphaAnimation(1.0f, 0.0f);

	private MenusDialog menusDialog = null;
	private String pageTitle = null;

	private HCButton softKeyboardBtn = null;
	private HCInputView inputView;
	private TextView popoverView;
	/**
	 * Last measured gap between the root view height and the visible frame bottom, rewritten on
	 * every layout pass.
	 */
	int previousHeightDifference = 0;

	/**
	 * isKeyBoardVisible mirrors the system keyboard as seen by the layout listener;
	 * isMyKeyboardShown is true while the footer panel is expanded.
	 */
	private boolean isKeyBoardVisible = false, isMyKeyboardShown = false;
	/**
	 * myKeyboardCode records whether the user wants the custom panel; while it is
	 * IS_MYKEYBOARD_SHOWN the handler reopens the panel once the system keyboard is reported
	 * hidden.
	 */
	private int keyboardCode = -1, myKeyboardCode = -1;

	private static final int IS_KEYBOARD_SHOWN = 1;
	private static final int IS_KEYBOARD_UNSHOWN = 2;
	private static final int IS_MYKEYBOARD_SHOWN = 3;
	private static final int IS_MYKEYBOARD_UNSHOWN = 4;
	private ClipboardManager clipboardManager;

	/**
	 * Adapter index of the last long-pressed bubble with header rows removed, -1 until the first
	 * long press; the copy menu item reads it.
	 */
	private int pressedChatBubblePosition = -1;
	/**
	 * Kept in a field so onDestroyView can remove the same listener instance from the decor view.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Registered before the base class builds the view, so keyboard detection runs from the
		// first layout pass.
		checkKeyboardHeight(getActivity().getWindow().getDecorView());

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void initView() {
		// Used only by the copy item of the bubble menu.
		clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		super.initView();

		// fl and footerKeyboardParams are assigned only in this branch, and toggleMyKeyboard
		// dereferences them whenever mListView exists.
		if (mViewDic.get("inputView") != null) {
			keyboardFragment = new HCTablesFragment();
			Bundle args = new Bundle();
			args.putString("identity", "tables_keyboard");
			args.putBoolean("subView", true);
			keyboardFragment.setArguments(args);
			fl = (FrameLayout) convertView.findViewById(R.id.footer_frame);
			footerKeyboardParams = (RelativeLayout.LayoutParams) fl.getLayoutParams();

			FragmentTransaction fragmentTransaction = ((FragmentActivity) mContext).getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.replace(R.id.footer_frame, keyboardFragment);
			// commitAllowingStateLoss lets the replace go through even if the activity state has
			// already been saved.
			fragmentTransaction.commitAllowingStateLoss();
		}

	}

	@Override
	protected void createAdapter() {
		// The adapter sends its clicks to this fragment's onClick, which also handles the keyboard
		// toggle button.
		adapter = new ChatAdapter(getActivity());
		((ChatAdapter) adapter).setOnClickListener(this);
	}

	@Override
	protected void setup(Map<String, Object> mViewDic) {
		super.setup(mViewDic);
		if (contentLayout != null) {
			// Any touch on the content closes the system keyboard; returning false leaves the
			// touch to reach child views.
			contentLayout.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Global.closeIME(contentLayout.getWindowToken());
					return false;
				}
			});
		}

		dismissAnimation.setDuration(300);
		dismissAnimation.setFillAfter(false);
		dismissAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (popoverView != null) {
					popoverView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		if (mViewDic.get("title") != null) {
			// Later used as the title of the bubble menu dialog.
			pageTitle = mViewDic.get("title").toString();
		}

		if (mViewDic.containsKey("scrollTab")) {
			Map<String, Object> scrollTabViewData = (Map<String, Object>) mViewDic.get("scrollTab");
			if (scrollTabViewData.containsKey("height")) {
				// The footer height becomes keyboardShownHeight minus keyboardUnshownHeight, so it
				// equals the tab height; with a 44 px bar and a 200 px tab, shown height is 244
				// and the footer is 200.
				keyboardShownHeight = keyboardUnshownHeight + DensityUtil.getPx(scrollTabViewData, "height");
			}
		}

		if (mViewDic.containsKey("inputView")) {
			Map<String, Object> inputViewData = (Map<String, Object>) mViewDic.get("inputView");
			inputView = new HCInputView(mContext, inputViewData);
			((ViewGroup) convertView).addView(inputView);
			factory.updateWithDictionary(inputView, inputViewData);

			// Tapping the input while the panel is open closes the panel, clears the wish to
			// reopen it and unchecks the toggle button.
			inputView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isMyKeyboardShown) {
						toggleMyKeyboard(false);
						myKeyboardCode = IS_MYKEYBOARD_UNSHOWN;
						softKeyboardBtn.setChecked(false);
					}
				}
			});

			inputView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (isMyKeyboardShown && hasFocus) {
						toggleMyKeyboard(false);
						myKeyboardCode = IS_MYKEYBOARD_UNSHOWN;
						softKeyboardBtn.setChecked(false);
					}
				}
			});

			// The send button shows only while the text is not empty.
			inputView.addTextWatcher(new HCTextWatcher.TextWatcherListener() {
				@Override
				public void onTextChanged(EditText view, String text) {
					if (Utils.isEmptyStr(text)) {
						inputView.setSendBtnVisibility(View.GONE);
					} else {
						inputView.setSendBtnVisibility(View.VISIBLE);
					}
				}
			});

			inputView.setSendBtnClickListener(this);
		}

		// The popover sits bottom-centre just above the input bar; toggleMyKeyboard moves its
		// bottom margin with the panel.
		if (mViewDic.get("popoverView") != null) {
			Map<String, Object> popoverViewDic = (Map<String, Object>) mViewDic.get("popoverView");
			popoverView = new TextView(mContext);
			contentLayout.addView(popoverView);
			factory.updateWithDictionary(popoverView, popoverViewDic);
			Drawable drawable = mContext.getResources().getDrawable(R.drawable.ratingbg);
			// Alpha 225 of 255 leaves the background slightly see-through.
			drawable.setAlpha(225);
			popoverView.setBackgroundDrawable(drawable);

			popoverViewParams = (RelativeLayout.LayoutParams) popoverView.getLayoutParams();
			popoverViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			popoverViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			popoverViewParams.bottomMargin = keyboardUnshownHeight;
			popoverView.setLayoutParams(popoverViewParams);
		}

	}

	@Override
	protected void doTable(Map<String, Object> mViewDic) {
		super.doTable(mViewDic);

		if (mViewDic != null && mViewDic.get("table") != null) {
			Map<String, Object> dic = (Map<String, Object>) mViewDic.get("table");
			if (dic.containsKey("bottom")) {
				this.keyboardUnshownHeight = DensityUtil.getPx(dic, "bottom");
			}

			// Touching the list closes both the system keyboard and the custom panel; returning
			// false keeps scrolling working.
			mListView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (convertView != null) {
						Global.closeIME(convertView.getWindowToken());
					}
					if (isMyKeyboardShown) {
						toggleMyKeyboard(false);
						myKeyboardCode = IS_MYKEYBOARD_UNSHOWN;
						softKeyboardBtn.setChecked(false);
					}
					return false;
				}
			});

			// ALWAYS_SCROLL keeps the list pinned to its last row whenever the data changes.
			mListView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			mListView.getRefreshableView().setOnItemLongClickListener(chatLongClickListener);
		}
	}

	@Override
	public void handleGetResponse(Map<String, Object> data) {
		super.handleGetResponse(data);
		setup(data);
		// For HCMChat data the list is moved to its end; for other data automatic transcript
		// scrolling is turned off.
		if (mDataBaseClass != null && mDataBaseClass.equals("HCMChat")) {
			mListView.getRefreshableView().setSelection(mListView.getBottom());
		} else {
			mListView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		}
	}

	@Override
	protected void updateDataArray(Map<String, Object> data) {
		// The cell template is given to the adapter before the rows so it can build them.
		if (mViewDic.get("cell") != null) {
			viewMap = (Map<String, Object>) mViewDic.get("cell");
			((ChatAdapter) adapter).setViewData(viewMap);
		}

		if (data.get("cells") != null) {
			List<Object> cellData = (List<Object>) data.get("cells");
			((ChatAdapter) adapter).setData(cellData);
		}

		// The first load attaches the adapter; later loads only notify it of the new data.
		if (mListView.getRefreshableView().getAdapter() == null) {
			mListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void appendDataArray(Map<String, Object> data) {

		if (data.get("cells") != null) {
			List<Object> datas = (List<Object>) data.get("cells");
			((ChatAdapter) adapter).appendData((List<Object>) data.get("cells"),
					(mDataBaseClass != null && mDataBaseClass.equals("HCMChat")));
			// Transcript scrolling is disabled first so adding rows does not jump the list to the
			// bottom. The selection then moves to datas.size() + 2: with 20 new rows and 50 in
			// all, row 22 is placed at the top; with that index not below the count, the position
			// is left alone.
			mListView.getRefreshableView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			adapter.notifyDataSetChanged();
			mListView.getRefreshableView().setStackFromBottom(true);
			if (datas.size() + 2 < adapter.getCount()) {
				mListView.getRefreshableView().setSelectionFromTop(datas.size() + 2, 0);
			}
		}

	}

	@Override
	protected void checkLoadMoreNeeded(Map<String, Object> data) {
		// With a loadMoreUrl, HCMChat coredata loads from the top, missing coredata loads from the
		// bottom, and any other coredata triggers no call; without one, loading more is turned
		// off.
		if (data.get("loadMoreUrl") != null) {
			if (mViewDic.get("coredata") != null) {
				if (mViewDic.get("coredata").toString().equals("HCMChat")) {
					mListView.needLoadingMore(HCPTRLDListView.LoadingViewType.LOADING_FROM_TOP);
				}
			} else {
				mListView.needLoadingMore(HCPTRLDListView.LoadingViewType.LOADING_FROM_BOTTOM);
			}
		} else {
			mListView.needLoadingMore(HCPTRLDListView.LoadingViewType.LOADING_FROM_NONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (convertView != null) {
			Global.closeIME(convertView.getWindowToken());
		}
		// A tag keyed by the hash of "showHideKeyboard" marks the toggle button, and the first
		// such HCButton is cached. Checked: if the system keyboard is up it is hidden and the wish
		// recorded, so the handler opens the panel after the layout reports the keyboard gone;
		// otherwise the panel opens at once. Unchecked: the panel closes and the system keyboard
		// opens.
		if (v.getTag("showHideKeyboard".hashCode()) != null) {
			if (v instanceof HCButton) {
				if (softKeyboardBtn == null) {
					softKeyboardBtn = (HCButton) v;
				}
				if (softKeyboardBtn.isChecked()) {
					if (isKeyBoardVisible && inputView != null) {
						inputView.hideKeyboard();
						myKeyboardCode = IS_MYKEYBOARD_SHOWN;
					} else {
						toggleMyKeyboard(true);
					}

				} else {
					toggleMyKeyboard(false);
					myKeyboardCode = IS_MYKEYBOARD_UNSHOWN;
					showKeyboard();
				}
			}

		} else {
			super.onClick(v);
		}
	}

	@Override
	public boolean actionWithData(Map<String, Object> data) {
		boolean result;
		// A nextIdentity opens the next screen, passing the key values collected from the current
		// view; anything else goes to the base class.
		if (data.containsKey("nextIdentity")) {
			String nextIdentity = data.get("nextIdentity").toString();
			navigateNextViewController(nextIdentity,
					data.get("nextDataUrl") == null ? null : data.get("nextDataUrl").toString(),
					new SerializableMap(factory.getKeyDic(convertView)));
			result = true;
		} else {
			result = super.actionWithData(data);
		}

		return result;
	}

	public void showKeyboard() {
		if (inputView != null) {
			inputView.showKeyboard();
		}
	}

	/**
	 * Does nothing when the list is missing or the panel is already in the requested state.
	 * Showing sets the footer to shown minus unshown height and the list and popover margins to
	 * the shown height; hiding collapses the footer to 0 and restores the unshown margins.
	 */
	private void toggleMyKeyboard(boolean isShow) {
		if (mListView != null) {
			RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
			if (isShow == isMyKeyboardShown) {
				return;
			}
			if (isShow) {
				footerKeyboardParams.height = keyboardShownHeight - keyboardUnshownHeight;
				listParams.bottomMargin = keyboardShownHeight;
				if (popoverViewParams != null) {
					popoverViewParams.bottomMargin = keyboardShownHeight;
				}
			} else {
				footerKeyboardParams.height = 0;
				listParams.bottomMargin = keyboardUnshownHeight;
				if (popoverViewParams != null) {
					popoverViewParams.bottomMargin = keyboardUnshownHeight;
				}
			}
			isMyKeyboardShown = isShow;
			fl.setLayoutParams(footerKeyboardParams);
			mListView.setLayoutParams(listParams);
			if (popoverViewParams != null) {
				popoverView.setLayoutParams(popoverViewParams);
			}
			// Asks the whole chat view to lay out again with the new parameters.
			convertView.requestLayout();
		}
	}

	private void checkKeyboardHeight(final View parentLayout) {

		// On each layout pass, the height covered below the visible frame is root height minus
		// frame bottom: a 1920 px root with the frame ending at 1100 gives 820, above 100, so the
		// keyboard counts as shown; 100 or less counts as hidden. A message is sent on every pass,
		// not only on change.
		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				Rect r = new Rect();
				int heightDifference = 0;
				parentLayout.getWindowVisibleDisplayFrame(r);

				int screenHeight = parentLayout.getRootView().getHeight();

				heightDifference = screenHeight - r.bottom;

				if (previousHeightDifference - heightDifference != 0) {
				}
				previousHeightDifference = heightDifference;
				// a large gap below the visible frame means the soft keyboard is open
				if (heightDifference > 100) {
					keyboardHandler.sendEmptyMessage(IS_KEYBOARD_SHOWN);
					isKeyBoardVisible = true;
				} else {
					keyboardHandler.sendEmptyMessage(IS_KEYBOARD_UNSHOWN);
					isKeyBoardVisible = false;
				}

			}
		});

	}

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the creating thread.
	 * When the system keyboard appears the panel closes but myKeyboardCode is kept, so the panel
	 * comes back when the keyboard hides again.
	 */
	private Handler keyboardHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case IS_KEYBOARD_SHOWN:
				if (isMyKeyboardShown) {
					toggleMyKeyboard(false);
				}
				break;
			case IS_KEYBOARD_UNSHOWN:
				if (myKeyboardCode == IS_MYKEYBOARD_SHOWN) {
					toggleMyKeyboard(true);
				}
				break;
			}

			super.handleMessage(msg);
		}
	};

	@Override
	public void onPause() {
		// Leaving the screen resets the toggle, closes the panel, clears the wish and hides the
		// system keyboard so nothing is reopened by the handler.
		super.onPause();
		if (softKeyboardBtn != null) {
			softKeyboardBtn.setChecked(false);
		}
		toggleMyKeyboard(false);
		myKeyboardCode = IS_MYKEYBOARD_UNSHOWN;
		if (inputView != null) {
			inputView.hideKeyboard();
		}
	}

	@Override
	public void handleActivityMessage(Map<String, Object> msg) {
		super.handleActivityMessage(msg);
		if (msg != null) {
			if (msg.containsKey("rating") && popoverView != null) {
				popoverView.setText(msg.get("rating").toString());
			}
			if (msg.containsKey("showPopoverView")) {
				// Boolean parsing is true only for "true" in any case; any other text hides the
				// popover.
				boolean isShow = new Boolean(msg.get("showPopoverView").toString().trim());
				if (popoverView != null) {
					if (isShow) {
						popoverView.setVisibility(View.VISIBLE);
					} else {
						popoverView.setVisibility(View.GONE);
					}
				}
			}
		}

	}

	private AdapterView.OnItemLongClickListener chatLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Drag-sort rows wrap the real bubble, so the menu tags are read from its first child.
			if (view instanceof DragSortItemView) {
				view = ((DragSortItemView) view).getChildAt(0);
			}
			if (view.getTag("menus".hashCode()) != null) {
				List<Object> menusMap = (List<Object>) view.getTag("menus".hashCode());
				if (menusDialog == null) {
					menusDialog = new MenusDialog(mContext);
				}
				// Header rows are subtracted so the position indexes the adapter's data.
				pressedChatBubblePosition = position - mListView.getRefreshableView().getHeaderViewsCount();
				menusDialog.setContentData(menusMap);
				menusDialog.setTittle(pageTitle);
				menusDialog.setOnItemClickListener(menusItemListener);
				menusDialog.show();
			}

			// Returning false reports the long press as not consumed.
			return false;
		}
	};

	private AdapterView.OnItemClickListener menusItemListener = new AdapterView.OnItemClickListener() {
		 @Override
		 public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			 // The menu row's tag names the action: copy puts the pressed bubble's text on the
			 // clipboard, delete shows an alert built from the optional "alert" map with this
			 // fragment as its listener. The menu is dismissed after any item.
			 String viewTag = view.getTag().toString();
			 if(viewTag.equals("replyItem")){
			 }
			 if(viewTag.equals("copyItem")){
				String copyText = ((ChatAdapter) adapter).getCopyText(pressedChatBubblePosition);
				 ClipData clip = ClipData.newPlainText("copyText", copyText);
				 clipboardManager.setPrimaryClip(clip);
			 }
			 if(viewTag.equals("deleteItem")){
				 Object alertMsg = view.getTag("alert".hashCode());
				 AlertDialog dialog = new AlertDialog(getActivity(), alertMsg == null ? null: (Map<String , Object>)alertMsg, HCChatFragment.this);
				 dialog.show();
			 }

			if (menusDialog != null) {
				menusDialog.dismiss();
			}
		 }
	};

	@Override
	public void onDestroyView() {
		// The layout listener sits on the activity's window, which outlives this view.
		getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// The keyboard sub-fragment's onDestroy is called directly, and any exception from it is
		// printed rather than thrown.
		super.onDestroy();
		try {
			if (keyboardFragment != null) {
				keyboardFragment.onDestroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
