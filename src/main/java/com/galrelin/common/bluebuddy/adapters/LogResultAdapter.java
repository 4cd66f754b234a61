/*
 * Shows StatusReport items as rows of formatted date-time text and returns the ones the user has
 * ticked. setListView must be called before getSelectedLogs, because that method reads checked
 * positions from the stored ListView and throws a NullPointerException while it is still null;
 * setListView also switches the list to multiple choice.
 */
package com.galrelin.common.bluebuddy.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galrelin.common.bluebuddy.model.StatusReport;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Multi-choice list of log headers, one row per log showing its date.
 */
public class LogResultAdapter extends ArrayAdapter<StatusReport> {
    private ListView listView;

    public LogResultAdapter(Context context, int rowLayout, int layout, List<StatusReport> logs) {
        super(context, rowLayout, logs);
        setDropDownViewResource(layout);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        // The row layout must be a TextView, since the base view is cast to one; the text uses the
        // default locale's date-time format.
        row.setText(DateFormat.getDateTimeInstance().format(getItem(position).dateValue.toDate()));
        return row;
    }

    public StatusReport[] getSelectedLogs() {
        List<StatusReport> selected = new ArrayList<StatusReport>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < getCount(); i++) {
            if (checked.get(i)) {
                selected.add(getItem(i));
            }
        }
        return selected.toArray(new StatusReport[selected.size()]);
    }
}
