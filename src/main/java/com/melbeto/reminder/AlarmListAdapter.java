/*
 * Binds a list of Alarm objects to rows showing the name, a next-time line, an occurrence
 * description and an on/off toggle, and reports toggle changes to a listener by row position. Rows
 * are recycled through a ViewHolder stored in the view tag. The toggle listener, text colours and
 * line limit are set only when a row is first inflated, while the text and toggle state are
 * rebound on every getView call. mSkipEvents keeps programmatic toggle updates from reaching the
 * listener.
 */
package com.melbeto.reminder;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melbeto.reminder.domain.Alarm;
import com.melbeto.reminder.domain.OnItemCheckedChangeListener;

import java.util.List;

public class AlarmListAdapter extends ArrayAdapter<Alarm> {
    private final Activity context;
    private final List<Alarm> list;

    public static boolean mUpdateColors = true;

    private OnItemCheckedChangeListener mItemCheckedChangeListener = null;
    //on someone want to change selected(skip calling events)
    private boolean mSkipEvents = false;

    /**
     * Caches the row's child views so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {
        private TextView textName;
        private TextView textNextGoOff;
        private TextView textDescription;
        private ToggleButton toggleButtonOn;
    }

    public AlarmListAdapter(Activity context, List<Alarm> list) {
        super(context, R.layout.alarms_list_item, list);
        this.context = context;
        this.list = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.alarms_list_item, null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.textName = view.findViewById(R.id.labelName);
            viewHolder.textNextGoOff = view.findViewById(R.id.labelNextShow);
            viewHolder.textDescription = view.findViewById(R.id.labelDescription);
            viewHolder.toggleButtonOn = view.findViewById(R.id.toggleButtonOn);
            // One listener per inflated row. It reads the position from the button tag rather than
            // capturing it, because the row is later rebound to other positions.
            viewHolder.toggleButtonOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                    if (mItemCheckedChangeListener != null && !mSkipEvents)
                        mItemCheckedChangeListener.onItemCheckedChange((Integer)v.getTag(), isChecked);
                }
            });

            // Preferences are read only at inflation, so a recycled row keeps the colour it was
            // inflated with.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            int foreColor = sharedPref.getInt(context.getString(R.string.pref_listview_fore_color_key), Color.WHITE);

            viewHolder.textName.setTextColor(foreColor);
            viewHolder.textNextGoOff.setTextColor(foreColor);
            viewHolder.textDescription.setTextColor(foreColor);
            // By default the name is cut to one line, unless the "ShowAllText" preference is true.
            boolean showAllText = sharedPref.getBoolean("ShowAllText", false);
            if (!showAllText)
                viewHolder.textName.setMaxLines(1);

            view.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder) view.getTag();
        Alarm alarm = list.get(position);

        holder.textName.setText(alarm.getName());

        // An active alarm shows its next go-off time, prefixed with the "go off in" text when
        // shown as a timer. An inactive alarm shows its setup date instead.
        if (alarm.getOn()) {
            if (alarm.getShowAsTimer())
                holder.textNextGoOff.setText(getContext().getString(R.string.go_off_in) + " " + alarm.getGoOffDateString());
            else
                holder.textNextGoOff.setText(alarm.getGoOffDateString());
        } else {
            holder.textNextGoOff.setText(alarm.getSetupDateString(false));
        }

        String[] descriptions = context.getResources().getStringArray(R.array.alarm_occurs_entries);
        // The enum ordinal indexes the string array, so the array entries must follow the enum's
        // declaration order.
        String desc = descriptions[alarm.getOccurs().ordinal()];
        holder.textDescription.setText(desc);

        // The tag is refreshed on each bind so the listener reports the row's current position.
        holder.toggleButtonOn.setTag(position);
        // Without the flag, calling setChecked on a recycled row would fire the listener with a
        // change the user never made.
        mSkipEvents = true;
        holder.toggleButtonOn.setChecked(alarm.getOn());
        mSkipEvents = false;

        return view;
    }

    public void setOnItemCheckedChangeListener(OnItemCheckedChangeListener listener) {
        mItemCheckedChangeListener = listener;
    }
}
