/*
 * Stand-in for the host's spinner selection: Robolectric's own AbsSpinner shadow drops
 * setSelection(int, boolean) and answers setSelection(int) by calling the selection listener at
 * once, where a device moves the selection and reports it after layout. This shadow runs the
 * platform's own code for both, as a device does. robolectric.properties registers it.
 */
package devices;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(AbsSpinner.class)
public class ShadowSpinnerSelection extends ShadowAbsSpinner {
	@RealObject private AbsSpinner spinner;

	@Implementation
	@Override
	protected void setSelection(int position, boolean animate) {
		reflector(Platform.class, spinner).setSelection(position, animate);
	}

	@Implementation
	@Override
	protected void setSelection(int position) {
		reflector(Platform.class, spinner).setSelection(position);
	}

	@ForType(AbsSpinner.class)
	interface Platform {
		@Direct
		void setSelection(int position, boolean animate);

		@Direct
		void setSelection(int position);
	}
}
