/*
 * Renders an expandable history list in which each group is one EventHistory shown as a day
 * heading with a fall counter, and each child is a HistoryEvent row with its time, cause text and
 * fall marker. The constructor fills a reason map from two parallel string-array resources, and
 * child rows use it to turn a cause into display text. A fall is recognised by matching the
 * event's reason against a fixed string resource. That same check drives both the row marker and
 * the group counter. Backgrounds depend on whether a row or group is the last one and on its
 * expansion state.
 */
package com.cyteria.home.companion.presentation.history;

import android.app.Service;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyteria.home.companion.data.EventHistory;
import com.cyteria.home.companion.gen2.R;
import com.cyteria.home.companion.net.HistoryEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HistoryListAdapter extends HistoryAdapter{

    /**
     * One shared "h:mm a" formatter, for example 2:05 PM, reused by every child row.
     */
    private final SimpleDateFormat timeFormat;
    /**
     * Holds key-to-value pairs from the reasons_map_key and reasons_map_value arrays;
     * reasonForCause searches it by value.
     */
    private HashMap<String, String> reasonsMap;

    public HistoryListAdapter(Context context, List<EventHistory> groups) {
        super(context, groups);

        reasonsMap = new HashMap<>();
        timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
        loadReasons();
    }

    @Override
    public boolean isEmpty() {
        // Always reports the list as non-empty, even when there are no groups or children.
        return false;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        HistoryEvent historyEvent = (HistoryEvent) getChild(groupPosition, childPosition);

        // A recycled row is reused when one is passed in; a new row is inflated only when none is.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.history_list_item, null);
        }

        ((TextView)convertView.findViewById(R.id.tvTime)).setText(formatTime(historyEvent));
        ((TextView)convertView.findViewById(R.id.tvCause)).setText(reasonForCause(historyEvent.getReason()));
        // INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not a
        // fall occurred.
        convertView.findViewById(R.id.fallIndication).setVisibility(isFallOccurred(historyEvent)? View.VISIBLE:View.INVISIBLE);

        convertView.setClickable(false);
        // Only the final child of the final group gets the last-item background; with 3 groups,
        // that is the last child of group 2.
        if (groupPosition == groups.size() - 1 && isLastChild) {
            convertView.setBackgroundResource(R.drawable.history_list_item_last_bg);
        } else {
            convertView.setBackgroundResource(R.color.history_expanded_bg);
        }
        return convertView;
    }

    private void loadReasons() {
        String[] keys = context.getResources().getStringArray(R.array.reasons_map_key);
        String[] values = context.getResources().getStringArray(R.array.reasons_map_value);
        // Pairs arrays by index, so the values array must be at least as long as keys; a repeated
        // key keeps the later value.
        for(int i = 0; i < keys.length; i++){
            reasonsMap.put(keys[i], values[i]);
        }
    }

    // looks the cause up among the map's values and returns its key, or the cause itself
    private String reasonForCause(String cause) {
        for (Map.Entry<String, String> entry : reasonsMap.entrySet()) {
            // The first matching entry wins, and HashMap order is unspecified, so the returned key
            // is not fixed when two keys share a value. A null cause matches nothing and is
            // returned as null.
            if(entry.getValue().equals(cause)){
                cause = entry.getKey();
                break;
            }
        }
        return cause;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        EventHistory eventGroup = (EventHistory) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.history_list_group, null);
        }

        TextView dayText = convertView.findViewById(R.id.tvDay);
        dayText.setText(eventGroup.formatTimestamp("EEEE - MMM dd, yyyy"));
        dayText.setSelected(isExpanded);

        ImageView arrow = convertView.findViewById(R.id.ivGroupArrow);
        arrow.setSelected(isExpanded);

        boolean isLastGroup = groupPosition == groups.size() - 1;
        Resources res = context.getResources();
        // A collapsed last group gets the closing background; once it is expanded its children
        // follow, and the last child carries that background instead.
        if (isLastGroup && !isExpanded) {
            convertView.setBackgroundResource(R.drawable.history_list_group_last_bg);
        } else {
            convertView.setBackgroundResource(isExpanded
                    ? R.drawable.history_list_group_shadowed_expanded
                    : R.drawable.history_list_group_shadowed);
        }

        TextView falls = convertView.findViewById(R.id.fallCounter);
        int numberOfFalls = countFalls(eventGroup.getEntries());
        falls.setText(String.valueOf(numberOfFalls));
        // GONE removes the counter entirely for a day with no falls.
        falls.setVisibility(numberOfFalls>0?View.VISIBLE:View.GONE);
        // The divider shows only between collapsed groups that are not the final one.
        convertView.findViewById(R.id.groupDivider).setVisibility((isLastGroup || isExpanded)?View.GONE:View.VISIBLE);


        return convertView;
    }

    private int countFalls(List<HistoryEvent> entries) {
        int count = 0;

        for (HistoryEvent entry: entries) {
            if(isFallOccurred(entry)){
                count++;
            }
        }

        return count;
    }

    private boolean isFallOccurred(HistoryEvent entry) {
        String reason = entry.getReason();
        // A null reason counts as no fall; the resource string is fetched again on every call.
        return (reason != null && reason.equals(context.getString(R.string.fixed_reason_fall_occurred)));
    }

    private String formatTime(final HistoryEvent entry) {
        Date date = new Date(entry.getTimestamp());
        return timeFormat.format(date);
    }


}
