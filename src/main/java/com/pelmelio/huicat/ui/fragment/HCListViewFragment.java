/*
 * Shows a list screen. onCreateView inflates the table layout and, when mViewDic exists, sets the
 * title, hides the back controls, colours the list from table.backgroundColor and attaches an
 * ItemAdapter fed with the cell description. Tapping a row that has nextIdentity opens
 * HCFragmentActivity with that identity and nextDataUrl. handleGetResponse takes the cell
 * description's identity as the key of the row list in the response and hands that list to the
 * adapter. setBackButton shows the back controls unless the host is exactly HCTabFragmentActivity.
 */
package com.pelmelio.huicat.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmelio.huicat.R;
import com.pelmelio.huicat.ui.activity.HCFragmentActivity;
import com.pelmelio.huicat.ui.activity.HCTabFragmentActivity;
import com.pelmelio.huicat.ui.adapter.ItemAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class HCListViewFragment extends HCBaseFragment {
    private static final String TAG = "ListViewFragment";
    private ListView listView;
    private ItemAdapter listViewAdapter;
    private int dataType;

    private ImageButton btnLeft;

    private TextView backLabel;

    protected Button titleRightBtn;

    Map<String, Object> mCellData = new HashMap<String, Object>();
    /**
     * Replaced as a whole by each response, never changed in place.
     */
    List<WeakHashMap<String, Object>> mDataList = new ArrayList<WeakHashMap<String, Object>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = convertView = inflater.inflate(R.layout.tableview, container, false);

        Log.e("onCreateView", "onCreateView");

        // When mViewDic is null, none of the views, the adapter or the listener are set, and
        // setBackButton and handleGetResponse depend on them.
        loadLocalJsonView();//Loading local JSON
        if (mViewDic != null) {
            updateWithDictionary(mViewDic);

            TextView titleTextView = (TextView) view.findViewById(R.id.title_bar_title);
            titleTextView.setText((String) mViewDic.get("title"));
            btnLeft = (ImageButton) view.findViewById(R.id.title_bar_left_btn);
            btnLeft.setVisibility(View.GONE);
            backLabel = (TextView) view.findViewById(R.id.title_bar_left_text);

            listView = (ListView) view.findViewById(R.id.listView);

            Map<String, Object> tableData = (Map<String, Object>) mViewDic.get("table");

            // "table" must be present, and Color.parseColor throws IllegalArgumentException for a
            // colour string it does not know.
            listView.setBackgroundColor(Color.parseColor((String) tableData.get("backgroundColor")));
            listViewAdapter = new ItemAdapter(getActivity());
            listView.setAdapter(listViewAdapter);
            listViewAdapter.uiData = (Map<String, Object>) mViewDic.get("cell");

            //Register listener for list items clicks.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> selectedItem = (Map<String, String>) parent.getAdapter().getItem(position);

                    // A row without nextIdentity opens nothing but is still marked checked below.
                    String identity = selectedItem.get("nextIdentity");

                    if (identity != null) {
                        Intent intent = new Intent(getActivity(), HCFragmentActivity.class);
                        intent.putExtra("identity", identity);
                        intent.putExtra("dataUrl", selectedItem.get("nextDataUrl"));
                        startActivity(intent);
                        // Slides the new screen in from the right while this one fades out.
                        getActivity().overridePendingTransition(R.anim.push_right_in, android.R.anim.fade_out);
                    }

                    listView.setItemChecked(position, true);
                }
            });
        }

        return view;
    }

    public void setBackButton(Activity mContext, String backLabelName) {

        // The class test is exact, so a subclass of HCTabFragmentActivity still shows the back
        // button. The activity must implement View.OnClickListener or the cast fails.
        if (mContext.getClass() != HCTabFragmentActivity.class) {
            //Set back button
            btnLeft.setVisibility(View.VISIBLE);
            btnLeft.setOnClickListener((View.OnClickListener) mContext);
            //Set back button label
            backLabel.setVisibility(View.VISIBLE);
            backLabel.setText(backLabelName);

        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.e("onViewCreated", "onViewCreated");
    }

    @Override
    public void handleGetResponse(Map<String, Object> data) {
        updateCellView(data);
        updateDataArray(data);
    }

    /**
     * Reads the cell description from mViewDic and ignores data; without a "cell" entry it keeps
     * the previous map, which starts empty.
     */
    private void updateCellView(Map<String, Object> data) {
        if (mViewDic.get("cell") != null) {
            mCellData = (Map<String, Object>) mViewDic.get("cell");
        }
    }

    private void updateDataArray(Map<String, Object> data) {
        // For example, if the cell identity is "orders", the rows are data.get("orders"); when the
        // key is missing, null goes to the adapter.
        String identity = (String) (mCellData.get("identity"));
        mDataList = (List<WeakHashMap<String, Object>>) (data.get(identity));
        listViewAdapter.setDataList(mDataList);
        listViewAdapter.notifyDataSetChanged();
    }
}
