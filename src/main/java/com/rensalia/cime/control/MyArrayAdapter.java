/*
 * Shows strings in a list with alternating row backgrounds, letting the base ArrayAdapter build
 * each row and its text.
 */
package com.rensalia.cime.control;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.rensalia.cime.R;

import java.util.ArrayList;

public class MyArrayAdapter extends ArrayAdapter<String> {

    /**
     * Kept to look up the color resources in getView.
     */
    Context context; 

    public MyArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
    } 

    public MyArrayAdapter(Context context, int resource, ArrayList<String> items) {
        super(context, resource, items);
        this.context = context;
    } 

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The color is set on every call because a recycled convertView keeps the color of its
        // last position; position 0 gets claro, 1 muy_claro, 2 claro again.
        View view = super.getView(position, convertView, parent);

        if (position % 2 == 0){
        	view.setBackgroundColor(context.getResources().getColor(R.color.claro));
        } else {
        	view.setBackgroundColor(context.getResources().getColor(R.color.muy_claro));
        }
        
        return view;
    }

}
