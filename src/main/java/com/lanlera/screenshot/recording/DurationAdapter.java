/*
 * Backs a duration spinner with five fixed choices in minutes (5, 10, 15, 30, 60). toSpinnerIndex
 * turns a stored minute value into the row that getItem maps back to the same value.
 */
package com.lanlera.screenshot.recording;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class DurationAdapter extends BaseAdapter {

    private final LayoutInflater inflater;

    /**
     * Any value not in the list, such as 20, falls to row 0, so an unknown setting shows as 5
     * mins.
     */
    public static int toSpinnerIndex(int mins) {
        switch (mins) {
            case 5:
                return 0;
            case 10:
                return 1;
            case 15:
                return 2;
            case 30:
                return 3;
            case 60:
                return 4;
            default:
                return 0;
        }
    }


    public DurationAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override public int getCount() {
        return 5;
    }

    /**
     * Positions outside 0..4 throw; getCount keeps the spinner within that range.
     */
    @Override public Integer getItem(int position) {
        switch (position) {
            case 0:
                return 5;
            case 1:
                return 10;
            case 2:
                return 15;
            case 3:
                return 30;
            case 4:
                return 60;
            default:
                throw new IllegalArgumentException("Unknown position: " + position);
        }
    }

    @Override public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses convertView when one is given, else inflates the platform dropdown row; BaseAdapter's
     * getDropDownView also calls this method. Row 2 reads "15mins".
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        TextView result = (TextView) convertView;
        if (result == null) {
            result = (TextView) inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }

        result.setText(getItem(position) + "mins");

        return result;
    }
}
