/*
 * Base for form screens: subclasses supply their error label and submit buttons,
 * enableSubmitButtons switches all of them at once, and getWaitView defaults to none.
 */
package in.melverio.egate.fragments;

import android.view.View;
import android.widget.TextView;

public abstract class FormFragment extends FragmentBase {

    public abstract TextView getErrorText();

    public abstract View[] getSubmitButtons();

    public void enableSubmitButtons(boolean enabled) {
        for (View btn: getSubmitButtons()) {
            btn.setEnabled(enabled);
        }
    }

    public View getWaitView() {
        return null;
    }
}
