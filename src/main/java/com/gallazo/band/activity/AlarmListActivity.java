/*
 * Shows the band's alarms in a list, keeps them in step with a local database, and sends the whole
 * list to the band after each change. Alarms are loaded from DBManager on create. Tapping a row
 * opens AlarmSettingActivity with request code 100 to edit or delete that alarm, and the add
 * button opens it with request code 101 to create one, up to ALARM_LIST_MAX. onActivityResult
 * applies the returned item to mData, saves or deletes it in the database and pushes mData through
 * BleUtils.setAlarm. A 15-byte payload passed to response replaces mData with three alarms decoded
 * from it, and the inner adapter renders whatever mData holds.
 */
package com.gallazo.band.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallazo.band.R;
import com.gallazo.band.data.AlarmItem;
import com.gallazo.band.db.DBManager;
import com.gallazo.band.utils.BleUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AlarmListActivity extends BleBaseAppCompatActivity {
    private static final String TAG = "AlarmListActivity";

    /**
     * Limit on alarms the add button allows; response also decodes exactly this many alarms from a
     * payload.
     */
    private static final int ALARM_LIST_MAX = 3;

    private ListView mAlarmLv = null;
    private AlarmListAdapter mAlarmListAdapter = null;

    private ImageButton mAddBtn = null;

    /**
     * Backing list read by the adapter, the click handlers and the result handler; a row's
     * position in it is the index sent to and returned from AlarmSettingActivity.
     */
    private ArrayList<AlarmItem> mData = new ArrayList<>();

    private DBManager dbManager = null;

    /**
     * Gives each newly added alarm an id made from the current local time to the second, in the
     * form year-month-day hour:minute:second.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        dbManager  = new DBManager(this);
        // Replaces the empty initial list with the stored alarms; the adapter reads the mData
        // field on every call, so it sees this list.
        mData = dbManager.getAlarmList();
        for (AlarmItem item : mData) {
            Log.i(TAG, "onCreate, AlarmList: " + item.id + ", " + (int)item.hour + ", " + (int)item.min + ", " + (int)item.repeat);
        }

        mAlarmListAdapter = new AlarmListAdapter();

        mAlarmLv = findViewById(R.id.lv_alarm);
        mAlarmLv.setAdapter(mAlarmListAdapter);
        mAlarmLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent alarmSettingIntent = new Intent(AlarmListActivity.this, AlarmSettingActivity.class);
                Bundle bundle = new Bundle();
                // The row position goes out with the alarm and comes back in the result, where it
                // selects which entry of mData to replace or remove.
                bundle.putInt("index", i);
                bundle.putSerializable("alarm_item", mData.get(i));
                alarmSettingIntent.putExtra("bundle", bundle);
                // Request code 100 marks an edit, so onActivityResult reads the returned action
                // and index.
                startActivityForResult(alarmSettingIntent, 100);
            }
        });

        mAddBtn = findViewById(R.id.btn_title_add);
        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With ALARM_LIST_MAX alarms already listed the button only shows a toast; below
                // that it opens an empty setting screen.
                if (mData.size() < ALARM_LIST_MAX) {
                    Intent intent = new Intent(AlarmListActivity.this, AlarmSettingActivity.class);
                    // Request code 101 marks a new alarm; no bundle is sent, so the setting screen
                    // starts from a fresh AlarmItem and hides its delete button.
                    startActivityForResult(intent, 101);
                } else {
                    Toast.makeText(AlarmListActivity.this, R.string.alarm_max_tips, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (data != null) {
                Bundle bundle = data.getBundleExtra("bundle");
                if (bundle != null) {
                    // index is the row position sent in onItemClick, used to address mData
                    // directly.
                    int index = bundle.getInt("index");
                    AlarmItem item = (AlarmItem) bundle.getSerializable("alarm_item");
                    // action is "modify" from the setting screen's confirm button or "del" from
                    // its delete button; any other value only refreshes the list and resends it.
                    if ("modify".equals(bundle.getString("action"))) {
                        mData.set(index, item);
                        dbManager.saveAlarm(item);
                    } else if ("del".equals(bundle.getString("action"))) {
                        // The list entry is removed by position, while the database delete is
                        // given the returned item.
                        mData.remove(index);
                        dbManager.deleteAlarm(item);
                    }
                    mAlarmListAdapter.notifyDataSetChanged();
                    // The full list, not just the changed alarm, is sent after each edit or
                    // delete.
                    BleUtils.setAlarm(mData);
                }
            }

        } else if (requestCode == 101) {
            if (data != null) {
                Bundle bundle = data.getBundleExtra("bundle");
                if (bundle != null) {
                    // For a new alarm the setting screen still sends action "modify" and index 0;
                    // this branch ignores both and always appends.
                    AlarmItem item = (AlarmItem) bundle.getSerializable("alarm_item");

                    // The id is set before the item is added and saved, so the list entry and the
                    // database row carry the same id.
                    item.id = dateFormat.format(new Date());
                    mData.add(item);
                    mAlarmListAdapter.notifyDataSetChanged();
                    BleUtils.setAlarm(mData);

                    dbManager.saveAlarm(item);
                }
            }
        }
    }

    @Override
    public void response(byte cmd, byte key, byte[] data) {
        super.response(cmd, key, data);
        /*
         * 1) Alarm one：1 byte（hour）+ 1byte（min）+ 1 byte（ repeat）
         * 2) Alarm two：1 byte（hour）+ 1 byte（min）+ 1 byte（ repeat）
         * 3) Alarm three：1 byte（hour）+ 1 byte（min）+ 1 byte（ repeat）
         */
        if (data.length == 15) {
            // Only a 15-byte payload is read as the alarm table, and its previous contents are
            // discarded here.
            mData.clear();
            for (int i = 0; i < ALARM_LIST_MAX; i++) {
                // Alarm i is read from bytes 3i+2, 3i+3 and 3i+4, e.g. the second alarm takes
                // hour, minute and repeat from bytes 5, 6 and 7; these items get no id and are not
                // written to the database here.
                AlarmItem item = new AlarmItem();
                item.hour = data[i * 3 + 2];
                item.min = data[i * 3 + 3];
                item.repeat = data[i * 3 + 4];
                mData.add(item);
            }
            mAlarmListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds each alarm in mData to a row showing its time and one label per day whose repeat bit
     * is set.
     */
    private class AlarmListAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;
        public AlarmListAdapter(){
            mInflater = LayoutInflater.from(AlarmListActivity.this);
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
            // A row is inflated only when no view is passed in; the ViewHolder stored as its tag
            // spares the findViewById lookups when the view is reused.
            if (view == null) {
                view = mInflater.inflate(R.layout.alarm_item, null);

                holder = new ViewHolder();
                holder.mTimeTv = (TextView)view.findViewById(R.id.tv_time);
                holder.mMondayTv = (TextView)view.findViewById(R.id.tv_monday);
                holder.mTuesDayTv = (TextView)view.findViewById(R.id.tv_tuesday);
                holder.mWednesdayTv = (TextView)view.findViewById(R.id.tv_wednesday);
                holder.mThursdayTv = (TextView)view.findViewById(R.id.tv_thursday);
                holder.mFridayTv = (TextView)view.findViewById(R.id.tv_friday);
                holder.mSaturdayTv = (TextView)view.findViewById(R.id.tv_saturday);
                holder.mSundayTv = (TextView)view.findViewById(R.id.tv_sunday);

                view.setTag(holder);
            } else {
                holder = (AlarmListAdapter.ViewHolder)view.getTag();
            }
            // Every field of the row is rewritten on each call, so a reused row keeps nothing from
            // the alarm it showed before; zero-padding turns hour 7 and minute 5 into 07:05.
            holder.mTimeTv.setText(String.format("%02d", mData.get(i).hour) + ":" + String.format("%02d", mData.get(i).min));
            // repeat bits: Monday = 0x01 ... Sunday = 0x40
            holder.mMondayTv.setVisibility((mData.get(i).repeat & 0x01) > 0 ? View.VISIBLE : View.GONE);
            // Example: repeat 0x15 sets bits 0x01, 0x04 and 0x10, so only the Monday, Wednesday
            // and Friday labels stay visible.
            holder.mTuesDayTv.setVisibility((mData.get(i).repeat & 0x02) > 0 ? View.VISIBLE : View.GONE);
            holder.mWednesdayTv.setVisibility((mData.get(i).repeat & 0x04) > 0 ? View.VISIBLE : View.GONE);
            holder.mThursdayTv.setVisibility((mData.get(i).repeat & 0x08) > 0 ? View.VISIBLE : View.GONE);
            holder.mFridayTv.setVisibility((mData.get(i).repeat & 0x10) > 0 ? View.VISIBLE : View.GONE);
            holder.mSaturdayTv.setVisibility((mData.get(i).repeat & 0x20) > 0 ? View.VISIBLE : View.GONE);
            holder.mSundayTv.setVisibility((mData.get(i).repeat & 0x40) > 0 ? View.VISIBLE : View.GONE);
            return view;
        }

        /**
         * Holds a row's views; made with the view in getView and read back from its tag.
         */
        public final class ViewHolder {
            private TextView mTimeTv = null;
            private TextView mMondayTv = null;
            private TextView mTuesDayTv = null;
            private TextView mWednesdayTv = null;
            private TextView mThursdayTv = null;
            private TextView mFridayTv = null;
            private TextView mSaturdayTv = null;
            private TextView mSundayTv = null;
        }
    }
}
