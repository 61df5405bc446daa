/*
 * Preference that stores one of nine fixed ARGB colors as an int under its key. The dialog lists
 * the colors as single-choice rows tinted with each color and preselects the stored one. A tap
 * saves the color, closes the dialog and notifies listeners, and the summary text is formatted
 * with the chosen color's name.
 */
package com.pellevan.XnBoothBase;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

public class ColorPreference extends DialogPreference implements OnClickListener {    
    /**
     * Parallel arrays: the name at each index belongs to the color at the same index.
     */
    private int[] m_colors = new int[9];
    private String[] m_colorsName = new String[9];
    
	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	    m_colors[0] = 0xFF000000; m_colorsName[0] = "Black";
	    m_colors[1] = 0xFFFF0000; m_colorsName[1] = "Red";
	    m_colors[2] = 0xFF00FF00; m_colorsName[2] = "Green";
	    m_colors[3] = 0xFF0000FF; m_colorsName[3] = "Blue";
	    m_colors[4] = 0xFFFF00FF; m_colorsName[4] = "Magenta";
	    m_colors[5] = 0xFF00FFFF; m_colorsName[5] = "Cyan";
	    m_colors[6] = 0xFFFFFF00; m_colorsName[6] = "Yellow";
	    m_colors[7] = 0xFFAAAAAA; m_colorsName[7] = "Dark grey";
	    m_colors[8] = 0xFFFFFFFF; m_colorsName[8] = "White";
	}
  
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // A missing or unlisted stored value leaves the first row, Black, checked.
        int selectedValue = getSharedPreferences().getInt(getKey(), 0);
        int checked_item = 0; 
        for (int idx=0; idx<m_colors.length; idx++) {
        	if (m_colors[idx]==selectedValue) {
        		checked_item = idx;
        		break;
        	}
        }
        ListAdapter adapter = new ColorAdapter();
        builder.setSingleChoiceItems(adapter, checked_item, this);
        // There is no OK button, because choosing a row commits at once in onClick.
        builder.setPositiveButton(null, null);        
    }

    @Override
    public CharSequence getSummary() {
    	int value = getSharedPreferences().getInt(getKey(), 0);
    	int valueIndex = 0;
    	// When no color matches, the loop ends with valueIndex equal to the length, and the next
    	// line maps that to index 0, Black.
    	for (valueIndex=0; valueIndex<m_colors.length; valueIndex++) {
    		if (value==m_colors[valueIndex]) {
    			break;
    		}
    	}    		
        CharSequence entry = m_colorsName[valueIndex<0 || valueIndex>=m_colors.length ? 0 : valueIndex];
        CharSequence sum = super.getSummary();
        // The summary attribute acts as a format string that receives the color name, e.g. "Color:
        // %s" becomes "Color: Red"; with no summary set, null is returned.
        return sum==null || entry==null ? null : String.format(sum.toString(), entry);
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Negative values, which dialog buttons use, are ignored; a row index stores that row's
        // color.
        if (which>=0 && which<m_colors.length) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putInt(getKey(), m_colors[which]);
            editor.commit();
            dialog.dismiss();
            // notifyChanged lets the shown summary refresh with the new color name.
            notifyChanged();
        }
    }
    
    public class ColorAdapter extends BaseAdapter
    {
        @Override
		public int getCount() {
            return m_colors.length;
        }

        @Override
		public Object getItem(int position) {
            return m_colors[position];
        }

        @Override
		public long getItemId(int position) {
            return position;
        }

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
            // Rows reuse the platform single-choice layout, and only the text view's background
            // color is set per position.
            View view = convertView;
            if (view==null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
            }
            if (view!=null) {
	            CheckedTextView tv = (CheckedTextView)view.findViewById(android.R.id.text1);
                tv.setBackgroundColor(m_colors[position]);
            }
            return view;
        }
    }    
}
