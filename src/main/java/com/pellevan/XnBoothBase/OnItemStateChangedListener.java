/*
 * Callback for when an item in an AdapterView changes its checked state, with the item's view and
 * position.
 */
package com.pellevan.XnBoothBase;

import android.view.View;
import android.widget.AdapterView;

public interface OnItemStateChangedListener {
    public void OnItemStateChanged(AdapterView<?> p, View v, int position, boolean checked);
}
