/*
 * Keeps at most one HCButton child checked. Every added button gets the shared tracker; when a
 * button reports a change, the group unchecks the previous button, found by its tag, and records
 * the new choice. A selection is reported to the OnCheckedChangeListener by tag. For changes
 * reported through the tracker, the selection is also stored in the shared map under this group's
 * group tag.
 */
package com.pelmelio.huicat.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Map;

/**
 * 按钮组内控件具备单选属性，选中结果放在buttonKeyDic中，key是group，value是其中被选中的按钮的identity
 */

public class HCRadioGroup extends RelativeLayout {
    /**
     * 防止取消上一个选中按钮时再次触发状态回调
     */
    private boolean mProtectFromCheckedChange = false;

    /**
     * String form of the checked button's plain tag; null when no button is checked.
     */
    private String mCheckedId = null;

    private OnCheckedChangeListener mOnCheckedChangeListener = null;
    // 记录选中状态：group -> 选中按钮的 identity
    private Map<String, String> mButtonKeyDic;

    public HCRadioGroup(Context context) {
        super(context);
    }

    public HCRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HCRadioGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setButtonKeyDic(Map<String, String> buttonKeyDic) {
        mButtonKeyDic = buttonKeyDic;
    }

    private void setCheckedStateForView(final String viewId, boolean checked) {
        // The button's plain tag must equal this id string for the lookup to find it.
        View checkedView = findViewWithTag(viewId);
        if (checkedView != null && checkedView instanceof HCButton) {
            ((HCButton) checkedView).setChecked(checked);
        }
    }

    public void addView(HCButton view) {
        super.addView(view);
        setDefaultSetting(view);

    }

    @Override
    public void addView(View child) {
        // Every child must be an HCButton; any other view fails this cast.
        addView((HCButton) child);
    }

    private void setDefaultSetting(HCButton buttonView) {
        // A button added while already checked takes over the selection and unchecks the earlier
        // one; this path does not write to mButtonKeyDic.
        if (buttonView.isChecked()) {
            mProtectFromCheckedChange = true;
            if (mCheckedId != null) {
                setCheckedStateForView(mCheckedId, false);
            }
            mProtectFromCheckedChange = false;
            setCheckedId(buttonView.getTag().toString());
        }
        buttonView.setTracker(tracker);
    }

    private void setCheckedId(String id) {
        mCheckedId = id;
        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(this, mCheckedId);
        }
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(HCRadioGroup group, String checkedId);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    /**
     * Runs when a button's checked state changes. setButtonKeyDic must have been called first,
     * because the map is written without a null check.
     */
    CheckedStateTracker tracker = new CheckedStateTracker() {
        @Override
        public void onCheckedChanged(HCButton btn, boolean checked) {
            // Unchecking the previous button below calls back into this tracker; the flag makes
            // that nested call return at once.
            if (mProtectFromCheckedChange) {
                return;
            }

            mProtectFromCheckedChange = true;
            if (mCheckedId != null) {
                setCheckedStateForView(mCheckedId, false);
            }
            mProtectFromCheckedChange = false;

            String id = btn.getTag().toString();
            // An uncheck leaves the group with no checked button, and the listener hears null.
            setCheckedId(checked ? id : null);
            // 选中时记录该组当前选中按钮的 identity
            if (checked) {
                // The key is this group's tag stored under the hash of "group"; the value is the
                // button's tag stored under the hash of "identity".
                mButtonKeyDic.put(getTag("group".hashCode()).toString(), btn.getTag("identity".hashCode()).toString());
            } else {
                mButtonKeyDic.remove(getTag("group".hashCode()).toString());
            }
        }
    };

    interface CheckedStateTracker {
        /**
         * Called when a button's checked state has changed
         */
        void onCheckedChanged(HCButton view, boolean checked);
    }
}
