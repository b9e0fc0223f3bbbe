package com.ixvoza.locate.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.PrefManager;

import java.util.Map;

/**
 * A StringRequest that carries the saved session in its headers. The answer's body reaches the
 * listener unchanged, decoded with the charset the server names.
 */
public class VLStringRequest extends StringRequest {

    public VLStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    /**
     * Subclasses override this where the saved session is not the one to send (login, first new
     * password).
     */
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return APIReqParams.getHeader(PrefManager.getSessionID(VLApp.getInstance()), getMethod() == Method.GET);
    }
}
