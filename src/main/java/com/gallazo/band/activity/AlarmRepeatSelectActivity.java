/*
 * Lets the user pick the weekdays an alarm repeats on and returns them as a single bit mask. The
 * alarm in the launching bundle seeds one RepeatItem per weekday, checked when its bit in repeat
 * is set. Tapping a row toggles its checkbox and copies the state into mData. The finish button
 * folds mData back into a byte, bit i for weekday i starting with Monday, and returns it under
 * "repeat" with RESULT_OK; the back arrow calls onBackPressed without a setResult in this class.
 */
package com.gallazo.band.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.gallazo.band.R;
import com.gallazo.band.data.AlarmItem;

import java.util.ArrayList;

/**
 * 闹钟循环选择页面
 */
public class AlarmRepeatSelectActivity extends BaseAppCompatActivity {
    private ListView mAlarmRepeatLv = null;
    private AlarmRepeatListAdapter mAlarmListAdapter = null;

    private ImageButton mFinishBtn = null;

    /**
     * Used as is when launched without a bundle; otherwise replaced by the caller's alarm, whose
     * repeat bits seed the checkboxes.
     */
    private AlarmItem mAlarmItem = new AlarmItem();

    /**
     * One entry per weekday in mArray order; holds the checked state so it outlives row reuse, and
     * it is what the finish button reads.
     */
    private ArrayList<RepeatItem> mData = new ArrayList<>();

    class RepeatItem{
        public String text = "";
        public boolean isSelected = false;
    }

    /**
     * Position i here stands for bit 1 << i of repeat, so Monday is 0x01 and Sunday 0x40, the same
     * layout the alarm screens use for their day labels.
     */
    private int mArray[] = {R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday,
            R.string.friday, R.string.saturday, R.string.sunday};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_repeat_select);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        Bundle bundle = getIntent().getBundleExtra("bundle");
        if (bundle != null) {
            mAlarmItem = (AlarmItem) bundle.getSerializable("alarm_item");
        }

        mAlarmListAdapter = new AlarmRepeatListAdapter();
        mAlarmRepeatLv = findViewById(R.id.lv_alarm_repeat);
        mAlarmRepeatLv.setAdapter(mAlarmListAdapter);
        mAlarmRepeatLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The holder comes from the tapped row's tag set in getView; the new state is
                // copied into mData because the row view may later show another day.
                AlarmRepeatListAdapter.ViewHolder holder = (AlarmRepeatListAdapter.ViewHolder) view.getTag();
                holder.mItemCb.toggle();
                mData.get(i).isSelected = holder.mItemCb.isChecked();
            }
        });

        mFinishBtn = findViewById(R.id.btn_title_finish);
        mFinishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte result = 0;
                for (int i = 0; i < mData.size(); i++) {
                    // Each checked day sets its bit, e.g. Monday (i = 0) and Sunday (i = 6) give
                    // 0x01 | 0x40 = 0x41; with seven days the top bit is 0x40, so the byte stays
                    // non-negative.
                    result |= (mData.get(i).isSelected ? 0x1 : 0x0) << i;
                }
                Intent intent = new Intent();
                // Sent as a byte extra; AlarmSettingActivity reads it with getByteExtra under the
                // same key.
                intent.putExtra("repeat", result);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // update must run after the adapter is created above, because it ends with
        // notifyDataSetChanged on it.
        update();
    }

    /**
     * Appends to mData rather than replacing it, so it is called once, from onCreate.
     */
    private void update() {
        for (int i = 0; i < mArray.length; i++) {
            RepeatItem item = new RepeatItem();
            item.text = getString(mArray[i]);
            // e.g. repeat 0x05 checks Monday (bit 0) and Wednesday (bit 2).
            item.isSelected = (mAlarmItem.repeat & (0x1 << i)) > 0;
            mData.add(item);
        }
        mAlarmListAdapter.notifyDataSetChanged();
    }

    private class AlarmRepeatListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        public AlarmRepeatListAdapter(){
            mInflater = LayoutInflater.from(AlarmRepeatSelectActivity.this);
        }

        @Override
        public int getCount() {
            if(mData!= null) {
                return mData.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int i) {
            if(mData!= null) {
                return mData.get(i);
            }
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (view == null) {
                view = mInflater.inflate(R.layout.alarm_repeat_item, null);

                holder = new ViewHolder();
                holder.mItemTv = (TextView)view.findViewById(R.id.item_tv);
                holder.mItemCb = (CheckBox)view.findViewById(R.id.item_cb);

                view.setTag(holder);
            } else {
                holder = (AlarmRepeatListAdapter.ViewHolder)view.getTag();
            }
            holder.mItemTv.setText(mData.get(i).text);
            // The checked state is set on every bind so a reused row drops the previous day's
            // checkbox.
            holder.mItemCb.setChecked(mData.get(i).isSelected);
            return view;
        }

        public final class ViewHolder {
            private TextView mItemTv = null;
            private CheckBox mItemCb = null;
        }
    }

}
