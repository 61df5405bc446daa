/*
 * Keeps an EditTextPreference summary showing the current text by treating the summary as a format
 * string for it.
 */
package com.pellevan.XnBoothBase;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/* Use this class to keep summary up to date */
public class MyEditTextPreference extends EditTextPreference {
    public MyEditTextPreference(Context context) {
        this(context, null);
    }
    public MyEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public CharSequence getSummary() {

    	// No summary or no text gives null, which the preference screen shows as an empty summary;
    	// a summary with no format specifier is returned unchanged.
    	CharSequence val = getText();
    	CharSequence summ = super.getSummary();
    	if( summ != null ) {
	        if (val == null)
	            return null;
	        return String.format(summ.toString(), val);
    	}
        return null;
    }
}
