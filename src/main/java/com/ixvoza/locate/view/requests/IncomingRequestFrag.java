/*
 * Shows the user's incoming requests as a paged list, newest first, and opens the detail screen
 * when one is tapped. onCreateView loads the first page and adds a scroll listener that asks for
 * the next one. getMessages fetches a page, appends its messages to incomingRequestList and calls
 * setAdapter, which re-sorts the whole list, shows it or the empty text, and advances pagingIndex.
 * isLoading and lastPage are shared by the scroll listener and the callbacks, so only one page is
 * in flight and paging stops once the server reports the last page. reloadRequest starts over from
 * page one with a fresh list.
 */
package com.ixvoza.locate.view.requests;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvoza.locate.R;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.network.VLStringRequest;
import com.ixvoza.locate.pojo.RequestMessage;
import com.ixvoza.locate.view.BaseFrag;
import com.ixvoza.locate.view.adapter.RequestsAdapter;
import com.ixvoza.locate.view.listener.OnRequestMessageItemSelectedListener;
import com.ixvoza.locate.view.ui.EndlessRecyclerOnScrollListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Taps on list items come back through onMessageItemSelected because setAdapter creates the
 * adapter with this fragment as its listener.
 */
public class IncomingRequestFrag extends BaseFrag implements OnRequestMessageItemSelectedListener {


    private RecyclerView recyclerView;
    private TextView tvRequestNotFound;

    private RequestsAdapter adapter;
    /**
     * Next page to request, starting at 1. Only setAdapter advances it, after a response leaves
     * the list non-empty.
     */
    private int pagingIndex = 1;
    private int PAGE_SIZE = 10;


    /**
     * True from the moment a page is requested until its response or error arrives. While it is
     * set, the scroll listener skips loading.
     */
    private boolean isLoading;
    /**
     * Set from each response's lastPage flag, which defaults to true when missing, so a response
     * without the flag ends paging.
     */
    private boolean lastPage;

    /**
     * Accumulates every loaded page. The adapter holds this same list, so the list is changed in
     * place, and reloadRequest replaces it together with the adapter.
     */
    private ArrayList<RequestMessage> incomingRequestList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_in_out_request, null);

        tvRequestNotFound = view.findViewById(R.id.tv_request_not_found);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView = view.findViewById(R.id.rv_request);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        // A recreated view gets the adapter that outlived the old one (none before the first load).
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {

                // The guard stops a second page from being requested while one is in flight or
                // after the last page. The listener's current_page is ignored in favour of
                // pagingIndex.
                if (!isLoading && !lastPage) {

                    isLoading = true;
                    getMessages(pagingIndex, false);
                }
            }
        });

        // Each view creation requests the page pagingIndex currently holds, with a progress
        // dialog.
        getMessages(pagingIndex, false);


        return view;
    }

    /**
     * Requests one page and merges it into the list. swipeToRefresh only decides whether a
     * progress dialog is shown, and every caller here passes false. The parameter shadows the
     * pagingIndex field, so the callbacks use the value captured at call time.
     */
    private void getMessages(final int pagingIndex, boolean swipeToRefresh) {
        isLoading = true;
        if (!swipeToRefresh) {
            showProgressDialog();
        }
        // The page number and page size are formatted into the endpoint string resource, for
        // example page 2 with size 10.
        String url = getString(R.string.base_api_url) + getString(R.string.api_get_incoming_requests, pagingIndex, PAGE_SIZE);

        VLStringRequest request = new VLStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String s) {
                        dissmissProgressDialog();
                        isLoading = false;


                        try {
                            JSONObject jsonObjectMain = new JSONObject(s);

                            lastPage = jsonObjectMain.optBoolean("lastPage", true);

                            // messageList may be a JSON array or, for a single message, a plain
                            // object. Both forms are handled, and a response with neither adds
                            // nothing.
                            JSONArray jsonArrayMessages = jsonObjectMain.optJSONArray("messageList");

                            if (jsonArrayMessages != null) {
                                JSONObject jsonObjectMessage;

                                for (int index = 0; index < jsonArrayMessages.length(); index++) {

                                    jsonObjectMessage = jsonArrayMessages.getJSONObject(index);

                                    incomingRequestList.add(new RequestMessage(jsonObjectMessage));
                                }

                            } else {

                                JSONObject jsonObjectMessage = jsonObjectMain.optJSONObject("messageList");
                                if (jsonObjectMessage != null) {

                                    incomingRequestList.add(new RequestMessage(jsonObjectMessage));

                                }

                            }


                            // Runs even when nothing was added, so an empty first page ends with
                            // the not-found text shown.
                            setAdapter();

                        } catch (JSONException e) {
                            // Malformed JSON leaves the list and pagingIndex unchanged. isLoading
                            // was already cleared, so a later scroll can try again.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // The dialog and error display need a live activity, but isLoading is
                        // reset either way so loading is not blocked after a failure.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            dissmissProgressDialog();
                            handleVolleyError(volleyError);
                        }

                        isLoading = false;
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                // Uses the captured parameter, so these values match the page in the URL.
                params.put("page", Integer.toString(pagingIndex));
                params.put("pageSize", Integer.toString(PAGE_SIZE));

                return params;
            }
        };

        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_GET_MESSAGES);
    }


    private void setAdapter() {

        if (incomingRequestList != null && incomingRequestList.size() > 0) {

            recyclerView.setVisibility(View.VISIBLE);
            tvRequestNotFound.setVisibility(View.GONE);

            //descending list
            Collections.sort(incomingRequestList, new Comparator<RequestMessage>() {
                @Override
                public int compare(RequestMessage o1, RequestMessage o2) {


                    // Sorts by send time, newest first: times 100, 300, 200 come out as 300, 200,
                    // 100. The whole list is re-sorted on every load, so newer messages from a
                    // later page move to the top.
                    return o1.getSendTime() < o2.getSendTime() ? 1 : (o1.getSendTime() > o2.getSendTime() ? -1 : 0);
                }
            });


            // The adapter shares incomingRequestList, so after the first page a notify is enough.
            // The first non-empty load creates the adapter and attaches it.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new RequestsAdapter(getActivity(), incomingRequestList, Constants.MESSAGE_TYPE_REQUEST_INCOMING, this);
                recyclerView.setAdapter(adapter);
            }

            // Advanced whenever the accumulated list is non-empty, even if this page added
            // nothing.
            pagingIndex++;

        } else {

            // With no messages at all, the list is hidden and only the not-found text is visible.
            recyclerView.setVisibility(View.GONE);
            tvRequestNotFound.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public void onMessageItemSelected(RequestMessage requestMessage) {

        Intent intent = new Intent(getActivity(), RequestDetailAct.class);
        // putExtra accepts the message object itself, so RequestMessage is Serializable or
        // Parcelable. RequestDetailAct reads it back under the same key and shows it directly.
        intent.putExtra(Constants.IK_MESSAGE_REQUEST, requestMessage);
        startActivity(intent);
    }

    /**
     * Restarts paging from page one. Clearing adapter makes the next setAdapter build a new
     * adapter over the new list, since the old adapter still references the previous one.
     */
    public void reloadRequest() {

        lastPage = false;
        pagingIndex = 1;

        incomingRequestList = new ArrayList<>();
        adapter = null;

        getMessages(pagingIndex, false);
    }
}
