/*
 * Keeps a ListPreference summary showing the selected entry's label, formatted into the summary
 * string, and refreshes it whenever the value changes.
 */
package com.pellevan.XnBoothBase;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/* Use this class to keep summary up to date */
public class MyListPreference extends ListPreference {
	
    public MyListPreference(Context context) {
        this(context, null);
    }
    public MyListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public CharSequence getSummary() {
    	CharSequence res = null;
    	
    	CharSequence val = getEntry();
    	CharSequence summ = super.getSummary();
    	// If formatting throws, or there is no summary or no selected entry, res stays null.
    	if( summ != null && val != null ) {
    		try {
    			res =  String.format(summ.toString(), val);
    		}
    		catch(Exception e) {
    			
    		}
    	}
    	return res;
    }
    
    @Override
    public void setValue(String value) {
        super.setValue(value);
        // notifyChanged makes the list rebind this row, so the new summary appears at once.
        notifyChanged();
    }
}
