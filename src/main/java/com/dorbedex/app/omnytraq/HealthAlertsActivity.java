/*
 * Lists alarm events from the last two days, newest first, and shows a tapped event's description
 * in a long toast.
 */
package com.dorbedex.app.omnytraq;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dorbedex.app.omnytraq.msg.entities.Event;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class HealthAlertsActivity extends ListActivity {

    public String parentActivity;
    private HealthAlertUtil healthAlertUtil;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras, since getExtras returns null when there are
        // none.
        parentActivity = this.getIntent().getExtras().getString("parentFragment");

        healthAlertUtil = HealthAlertUtil.getInstance(getApplicationContext());

        // getEvents(true) never returns null, so the sort below needs no null check.
        List<Event> events = healthAlertUtil.getEvents(true);
        // Newest events first
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event ev1, Event ev2) {
                Date d1 = new Date(ev1.getFirstEventTime());
                Date d2 = new Date(ev2.getFirstEventTime());
                // Comparing d2 to d1 reverses the natural order, so an event first seen later
                // sorts ahead of an earlier one.
                return d2.compareTo(d1);
            }
        });

        ListAdapter adapter = new AlertArrayAdapter(this, events);
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Each item is an Event from the sorted list handed to the adapter.
        Object o = this.getListAdapter().getItem(position);
        Toast.makeText(this,
                ""+((Event)o).getDescription(),
                Toast.LENGTH_LONG).show();
    }
}
