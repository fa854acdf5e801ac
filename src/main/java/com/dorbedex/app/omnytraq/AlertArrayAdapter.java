/*
 * Renders a list of alert events, one row each, showing the description with an optional value and
 * occurrence count, the event's time and a severity icon. getView pulls the value and time from
 * the event's name/value parameters and builds the label through constructDescription.
 */
package com.dorbedex.app.omnytraq;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbedex.app.omnytraq.msg.entities.Event;
import com.dorbedex.app.omnytraq.msg.entities.EventParam;

import java.util.List;

public class AlertArrayAdapter extends ArrayAdapter<Event> {

    private final Context context;
    private final List<Event> values ;

    public AlertArrayAdapter(Context context, List<Event> values) {
        super(context, R.layout.list_alerts, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View theView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call, and the recycled view passed in is not reused.
        View rowView = inflater.inflate(R.layout.list_alerts, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.label);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.logo);
        TextView timeView = (TextView) rowView.findViewById(R.id.value);
        List<EventParam> eventParamList = values.get(position).getEventParams();
        String ts = null;
        String val = null;
        if (eventParamList != null) {
            // If several parameters share a name, the last one wins. A null list leaves both
            // values null, so the time view ends up empty.
            for (EventParam param : eventParamList) {
                if (param.getName() != null && param.getName().equals("val")) {
                    val = param.getValue();
                }
                if (param.getName() != null && param.getName().equals("time")) {
                    ts = param.getValue();
                }
            }
        }

        textView.setText(constructDescription(values.get(position).getDescription(), val, values.get(position).getCount()));
        timeView.setText(ts);
        // Matching is on the enum constant's name; any name other than the three listed gets the
        // info icon.
        String name = values.get(position).getSeverity().name();


        if (name.equals("CRITICAL")) {
            imageView.setImageResource(R.drawable.critical_alert);
        } else if (name.equals("MINOR")) {
            imageView.setImageResource(R.drawable.major_alert);
        } else if (name.equals("MAJOR")) {
            imageView.setImageResource(R.drawable.major_alert);
        } else {
            imageView.setImageResource(R.drawable.info_alert);
        }
        return rowView;
    }

    private String constructDescription(String description, String val, int count) {
        StringBuffer sb = new StringBuffer();
        // A null description is appended as the text null.
        sb.append(description);
        // Example: description High HR, val 120 and count 3 yield High HR - 120 (count=3); with a
        // null or empty val the result is High HR (count=3).
        if (val  != null && !val.isEmpty()){
            sb.append(" - ");
            sb.append(val);
        }

        sb.append(" (count=" + count + ")");
        return sb.toString();
    }
}
