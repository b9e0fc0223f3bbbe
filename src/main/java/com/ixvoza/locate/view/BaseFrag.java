package com.ixvoza.locate.view;

import android.support.v4.app.Fragment;

import com.android.volley.VolleyError;

/**
 * Base of the app's fragments: progress and errors go through the host BaseAct, and do nothing
 * once the fragment is detached.
 */
public class BaseFrag extends Fragment {

    protected void showProgressDialog() {
        if (getActivity() instanceof BaseAct)
            ((BaseAct) getActivity()).showProgressDialog();
    }

    protected void dissmissProgressDialog() {
        if (getActivity() instanceof BaseAct)
            ((BaseAct) getActivity()).dissmissProgressDialog();
    }

    protected void handleVolleyError(VolleyError error) {
        if (getActivity() instanceof BaseAct)
            ((BaseAct) getActivity()).handleVolleyError(error);
    }
}
