/*
 * Turns the detail screen into an edit screen. After setup, contentLayout is made focusable in
 * touch mode. A "contact" activity message writes the contact's number into the edit text tagged
 * contactViewTag. Clicks on views whose identity tag starts with "timePicker" open one shared
 * TimePickerDialog, which writes the chosen time back into that TextView as "yyyy-MM-dd HH:mm".
 * Other clicks go to the detail fragment.
 */
package com.pelmelio.huicat.ui.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelmelio.huicat.ui.dialog.TimePickerDialog;
import com.pelmelio.huicat.ui.view.HCEditText;
import com.pelmelio.huicat.utils.ContactsUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class HCEditFragment extends HCDetailFragment {

    private TimePickerDialog timePickerDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setup(Map<String, Object> mViewDic) {
        super.setup(mViewDic);
        // Runs after the parent's setup, so it applies to whichever contentLayout setup left,
        // which is a new layout when the description had a headerView.
        if (contentLayout != null)
            contentLayout.setFocusableInTouchMode(true);
    }

    @Override
    public void handleActivityMessage(Map<String, Object> msg) {
        super.handleActivityMessage(msg);
        // Both the message's contact and a stored contactViewTag are needed. The tagged view must
        // be an HCEditText, and filling it clears the refresh flag.
        if (msg.get("contact") != null && contactViewTag != null) {
            ContactsUtils.PersonContacts contact = (ContactsUtils.PersonContacts) msg.get("contact");
            View contactView = convertView.findViewWithTag(contactViewTag);
            if (contactView != null) {
                HCEditText editText = (HCEditText) contactView;
                editText.setText(contact.number);
                needRefreshData = false;
            }
        }
    }

    /**
     * Opens one reused picker, preset from the field's text when that text parses as "yyyy-MM-dd
     * HH:mm" in the default time zone, as the picker's wheels show it; unparsable text leaves the
     * preset unchanged.
     */
    private View.OnClickListener timePickerViewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            if (timePickerDialog == null) {
                timePickerDialog = new TimePickerDialog(mContext);
            }

            try {
                SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                mFormatter.setTimeZone(TimeZone.getDefault());
                Date initDate = mFormatter.parse(((TextView) v).getText().toString());
                timePickerDialog.setInitTimeMillis(initDate.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The listener is replaced on each click, so the chosen time always goes to the most
            // recently clicked field.
            timePickerDialog.setTimeListener(new TimePickerDialog.TimeChangeListener() {
                @Override
                public void onTimeChanged(long timeMillis) {
                    Log.e("onTimeChanged", "onTimeChanged");
                    // The default-zone formatter makes the written text match the format used to
                    // read the preset.
                    SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    ((TextView) v).setText(mFormatter.format(Long.valueOf(timeMillis)));
                }
            });
            timePickerDialog.show();
        }
    };

    @Override
    public void onClick(View v) {
        // Matches on a prefix of the identity tag, so "timePicker" and "timePickerEnd" both open
        // the picker; the view must be a TextView.
        if (v.getTag("identity".hashCode()) != null && v.getTag("identity".hashCode()).toString().startsWith("timePicker")) {
            timePickerViewClickListener.onClick(v);
        } else {
            super.onClick(v);
        }
    }

}
