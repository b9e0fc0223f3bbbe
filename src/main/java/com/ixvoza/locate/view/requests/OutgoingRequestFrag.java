/*
 * Shows the requests the user has sent as a paged list, newest first, fetched from the
 * outgoing-requests endpoint. onCreateView loads the first page and adds a scroll listener for
 * later pages. getMessages appends each response's messages to outgoingRequestList, and setAdapter
 * re-sorts the list, binds or refreshes the adapter and advances pagingIndex. isLoading and
 * lastPage, shared with the scroll listener, allow one request at a time and stop paging after the
 * server's last page. The adapter gets no selection listener, so taps are not routed back here.
 */
package com.ixvoza.locate.view.requests;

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
import com.ixvoza.locate.view.ui.EndlessRecyclerOnScrollListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OutgoingRequestFrag extends BaseFrag {


    private RecyclerView recyclerView;
    private TextView tvRequestNotFound;

    /**
     * Created by the first non-empty setAdapter and kept for the fragment's life. This class has
     * no path that resets it.
     */
    private RequestsAdapter adapter;
    /**
     * Next page to request, starting at 1, advanced in setAdapter after each response that leaves
     * the list non-empty.
     */
    private int pagingIndex = 1;
    private int PAGE_SIZE = 10;

    /**
     * Set while a page request is outstanding; the scroll listener will not start another until a
     * callback clears it.
     */
    private boolean isLoading;
    /**
     * Taken from each response, defaulting to true when the flag is missing.
     */
    private boolean lastPage;

    /**
     * Holds the outgoing requests; the adapter shares this list.
     */
    private ArrayList<RequestMessage> outgoingRequestList = new ArrayList<>();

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

                // Prevents overlapping page requests and any request past the last page.
                // pagingIndex, not current_page, picks the page.
                if (!isLoading && !lastPage) {

                    isLoading = true;
                    getMessages(pagingIndex, false);
                }
            }
        });

        // Each view creation requests the page pagingIndex holds, with a progress dialog.
        getMessages(pagingIndex, false);

        return view;
    }

    /**
     * Fetches one page and merges it in. swipeToRefresh only controls the progress dialog. The
     * parameter shadows the field, so the callbacks use the page number as it was when the call
     * was made.
     */
    private void getMessages(final int pagingIndex, boolean swipeToRefresh) {
        isLoading = true;
        if (!swipeToRefresh) {
            showProgressDialog();
        }
        // The page and size are formatted into the outgoing endpoint string, for example page 3
        // with size 10.
        String url = getString(R.string.base_api_url) + getString(R.string.api_get_outgoing_requests, pagingIndex, PAGE_SIZE);

        VLStringRequest request = new VLStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String s) {
                        dissmissProgressDialog();
                        isLoading = false;

                        try {
                            JSONObject jsonObjectMain = new JSONObject(s);

                            lastPage = jsonObjectMain.optBoolean("lastPage", true);

                            // The server may send messageList as an array of messages or as one
                            // object for a single message.
                            JSONArray jsonArrayMessages = jsonObjectMain.optJSONArray("messageList");

                            if (jsonArrayMessages != null) {

                                JSONObject jsonObjectMessage;

                                for (int index = 0; index < jsonArrayMessages.length(); index++) {

                                    jsonObjectMessage = jsonArrayMessages.getJSONObject(index);

                                    outgoingRequestList.add(new RequestMessage(jsonObjectMessage));
                                }

                            } else {

                                JSONObject jsonObjectMessage = jsonObjectMain.optJSONObject("messageList");
                                if (jsonObjectMessage != null) {

                                    outgoingRequestList.add(new RequestMessage(jsonObjectMessage));

                                } else {

                                    // Reached when neither form is present, so the not-found text
                                    // is shown. This class only ever makes that text visible and
                                    // never hides it or changes the list's visibility.
                                    tvRequestNotFound.setVisibility(View.VISIBLE);
                                }

                            }


                            // Runs after every parsed response, including one that added nothing.
                            setAdapter();


                        } catch (JSONException e) {
                            // Bad JSON leaves the list and pagingIndex as they were. isLoading is
                            // already false, so scrolling can retry.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                        // Dialog handling needs a live activity. isLoading is cleared regardless
                        // so later scrolls are not blocked.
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

                // Same captured page number as in the URL.
                params.put("page", Integer.toString(pagingIndex));
                params.put("pageSize", Integer.toString(PAGE_SIZE));

                return params;
            }
        };

        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_GET_MESSAGES);
    }


    private void setAdapter() {

        if (outgoingRequestList != null && outgoingRequestList.size() > 0) {
            //descending list
            Collections.sort(outgoingRequestList, new Comparator<RequestMessage>() {
                @Override
                public int compare(RequestMessage o1, RequestMessage o2) {


                    // Newest first by send time, for example 50, 90, 70 becomes 90, 70, 50. The
                    // whole list is re-sorted on each load.
                    return o1.getSendTime() < o2.getSendTime() ? 1 : (o1.getSendTime() > o2.getSendTime() ? -1 : 0);
                }
            });


            // The adapter holds outgoingRequestList itself, so later pages only need a refresh
            // notification.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                // Outgoing items get a null selection listener, unlike the incoming list.
                adapter = new RequestsAdapter(getActivity(), outgoingRequestList, Constants.MESSAGE_TYPE_REQUEST_OUTGOING, null);
                recyclerView.setAdapter(adapter);

            }

            // Advances whenever the list is non-empty, even if this response added nothing new.
            pagingIndex++;

        } else {
            // Shown when no outgoing request has been loaded.
            tvRequestNotFound.setVisibility(View.VISIBLE);
        }

    }

}
