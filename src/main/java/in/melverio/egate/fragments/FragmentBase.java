/*
 * Shared base fragment that holds an API client and closes its dialogs when the fragment is
 * destroyed. The client is fetched from the current activity in onCreate and again in onResume. At
 * most one progress dialog is held: each createProgressDialog call first dismisses the previous
 * one. onDestroy dismisses the progress dialog and every registered alert dialog that is still
 * showing.
 */
package in.melverio.egate.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import in.melverio.egate.ui.UiUtils;
import in.melverio.egate.utils.ApiClient;

import java.util.ArrayList;
import java.util.List;

abstract public class FragmentBase extends Fragment {

    /**
     * Filled through addAlertDialog; onDestroy walks it to dismiss whatever is still on screen.
     */
    protected List<AlertDialog> alertDialogs = new ArrayList<>();
    protected ApiClient apiClient;
    protected ProgressDialog progressDialog;
    private static final String TAG = "FragmentBase";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiClient = ApiClient.instance(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        apiClient = ApiClient.instance(getActivity());
    }

    @Override
    public void onDestroy() {
        dismissProgressDialog();

        for (AlertDialog dg : alertDialogs) {
            if (dg.isShowing()) {
                dg.dismiss();
            }
        }

        super.onDestroy();
    }

    protected ProgressDialog createProgressDialog(String title, boolean cancelable) {
        dismissProgressDialog();
        progressDialog = UiUtils.createWaitDialog(getContext(), title, cancelable);
        return progressDialog;
    }

    protected ProgressDialog createProgressDialog(boolean cancelable) {
        return createProgressDialog("Please wait", cancelable);
    }

    protected ProgressDialog createProgressDialog() {
        return createProgressDialog(true);
    }

    public void addAlertDialog(AlertDialog dg) {
        alertDialogs.add(dg);
    }

    /**
     * Dismisses only if the dialog is showing, but always clears the field, so calling this again
     * or with no dialog does nothing.
     */
    protected void dismissProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        progressDialog = null;
    }

}
