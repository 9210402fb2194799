/*
 * Shows a single message. newInstance keeps the message in a plain field, and onCreateView copies
 * it into the layout.
 */
package in.melverio.egate.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.melverio.egate.R;

/**
 * A Fragment implementation to show a message
 */
public class PlaceholderFragment extends Fragment {

    private String message;

    public static PlaceholderFragment newInstance(String message) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        fragment.setMessage(message);
        return fragment;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_placeholder, container, false);

        // With no message, the layout's own text for the message view stays as it is.
        if (message != null) {
            TextView messageView = (TextView) view.findViewById(R.id.message);
            messageView.setText(message);
        }

        return view;
    }
}
