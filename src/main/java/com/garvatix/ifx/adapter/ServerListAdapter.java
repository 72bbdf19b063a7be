/*
 * Spinner adapter for server connections. Both the closed spinner and its drop-down rows show each
 * connection's label in the text1 view of their layout, and on a debuggable build the connection
 * type follows in parentheses.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.controller.ConnectionManager;

import java.util.List;

public class ServerListAdapter extends ArrayAdapter<ConnectionManager.Connection> {
    private boolean debug = false;
    private final Context context;

    public ServerListAdapter(final Context context, List<ConnectionManager.Connection> objects) {
        // The list passed in is not given to the superclass. Each connection is added one by one
        // below.
        super(context, R.layout.section_spinner_text_view);
        this.context = context;
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Debug mode follows the application's debuggable flag, not a runtime setting.
        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        for (ConnectionManager.Connection connection : objects) {
            add(connection);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, R.layout.section_spinner_text_view);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Shared by both the closed and the drop-down view. Each layout used must contain a TextView
     * with the id android.R.id.text1, or the lookup below returns null.
     */
    protected View createView(int position, View convertView, int resource) {
        // A recycled view is reused as it is, so only the text is rewritten.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resource, null);
        }
        final TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
        ConnectionManager.Connection connection = getItem(position);
        // Debug rows use the context-taking label overload together with the type. Release rows
        // use the plain label.
        if (debug) {
            tv.setText(String.format("%s (%s)", connection.getLabel(context), connection.getType()));
        } else {
            tv.setText(connection.getLabel());
        }
        return convertView;
    }
    
}
