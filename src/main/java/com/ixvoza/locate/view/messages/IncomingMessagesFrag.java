/*
 * Shows the inbox as a list that loads page by page. getMessages fetches one page of incoming
 * messages, appends it to messageArrayList, and setAdapter sorts the whole list newest first and
 * binds or refreshes the adapter. Scrolling near the end asks for the next page, and
 * swipe-to-refresh resets the paging state and reloads from page one. pagingIndex, lastPage and
 * isLoading are shared by these paths, so only one load runs at a time and loading stops after the
 * server reports the last page. Tapping a message opens MessageDetailAct as an incoming message.
 */
package com.ixvoza.locate.view.messages;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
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
import com.ixvoza.locate.pojo.Message;
import com.ixvoza.locate.view.BaseFrag;
import com.ixvoza.locate.view.adapter.MessagesAdapter;
import com.ixvoza.locate.view.listener.OnMessageItemSelectedListener;
import com.ixvoza.locate.view.ui.EndlessRecyclerOnScrollListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomingMessagesFrag extends BaseFrag implements OnMessageItemSelectedListener{
    private MessagesAdapter adapter;
    private RecyclerView recyclerViewInbox;
    /**
     * One-based page number for the next request; setAdapter moves it forward after a response
     * that leaves the list non-empty.
     */
    private int pagingIndex = 1;
    private int PAGE_SIZE = 10;
    private ArrayList<Message> messageArrayList = new ArrayList<>();
    private EndlessRecyclerOnScrollListener endlessRecyclerOnScrollListener;
    /**
     * Set from each response; once true, scrolling asks for no more pages until a refresh clears
     * it.
     */
    private boolean lastPage;
    /**
     * Set when a load starts and cleared in both callbacks, so scrolling cannot start a second
     * request while one is running.
     */
    private boolean isLoading;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvMessageNotFound;
    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_incoming_message, null);
        tvMessageNotFound = view.findViewById(R.id.tv_incoming_message_not_found);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerViewInbox = view.findViewById(R.id.rv_inbox);
        recyclerViewInbox.setHasFixedSize(true);
        recyclerViewInbox.setLayoutManager(linearLayoutManager);

        endlessRecyclerOnScrollListener = new EndlessRecyclerOnScrollListener(linearLayoutManager) {
            @Override public void onLoadMore(int current_page) {
                // The listener's own page counter is ignored; the fragment's pagingIndex decides
                // which page is fetched.
                if(!isLoading && !lastPage){
                    isLoading = true;
                    getMessages(pagingIndex, false);
                }
            }
        };


        recyclerViewInbox.addOnScrollListener(endlessRecyclerOnScrollListener);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The scroll listener's own state is reset so it can trigger loads again from the
                // top.
                if ( endlessRecyclerOnScrollListener != null ) {
                    endlessRecyclerOnScrollListener.clear();
                }
                lastPage = false;
                pagingIndex = 1;
                // A new list and a null adapter make the next setAdapter build a fresh adapter
                // instead of notifying the old one.
                messageArrayList = new ArrayList<>();
                adapter = null;
                // The true flag skips the progress dialog, since the swipe indicator already shows
                // progress.
                getMessages(pagingIndex, true);
            }
        });

        getMessages(pagingIndex, false);
        return view;
    }


    private void getMessages(int pagingIndex, final boolean swipeToRefresh){
        isLoading = true;
        if(!swipeToRefresh){
            showProgressDialog();
        }


        // The page number and page size fill the placeholders of the endpoint string resource.
        String url = getString(R.string.base_api_url)+
                getString(R.string.api_get_incoming_messages, pagingIndex , PAGE_SIZE);
        VLStringRequest request = new VLStringRequest(Request.Method.GET, url
                , new Response.Listener<String>() {
            @Override public void onResponse(String s) {
                dissmissProgressDialog();
                dissmissSwipeToRefresh();
                isLoading = false;
                try {
                    JSONObject jsonObjectMain = new JSONObject(s);
                    // A response with no lastPage field counts as the last page, which stops
                    // further loading.
                    lastPage = jsonObjectMain.optBoolean("lastPage", true);


                    // The server may send messages as an array or as a single object, and both are
                    // accepted; if neither is present, nothing is added.
                    JSONArray jsonArrayMessages = jsonObjectMain.optJSONArray("messages");
                    if(jsonArrayMessages != null){
                        for(int index = 0; index < jsonArrayMessages.length(); index++){
                            messageArrayList.add(new Message(jsonArrayMessages.getJSONObject(index)));
                        }
                    }else{
                        JSONObject jsonObjectMessage = jsonObjectMain.optJSONObject("messages");
                        if(jsonObjectMessage != null){
                            messageArrayList.add(new Message(jsonObjectMessage));
                        }
                    }

                    setAdapter();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } , new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError volleyError) {

                // UI work runs only while the activity is alive, but isLoading is always cleared
                // so loading can resume.
                if(getActivity() != null && !getActivity().isFinishing() ){
                    dissmissSwipeToRefresh();
                    dissmissProgressDialog();
                    handleVolleyError(volleyError);
                }
                isLoading = false;

            }
        }){

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The page values come from the pagingIndex argument and PAGE_SIZE, the same
                // values put in the URL.
                params.put("page", Integer.toString(pagingIndex));
                params.put("pageSize", Integer.toString(PAGE_SIZE));
                return params;
            }
        };
        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_GET_MESSAGES);
    }

    private void dissmissSwipeToRefresh(){
        if(getActivity() != null && !getActivity().isFinishing() ){
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void setAdapter(){
        if(messageArrayList != null && messageArrayList.size() > 0 ){
            // The whole accumulated list is sorted after every page, so items from different pages
            // are ordered together by time.
            Collections.sort(messageArrayList, new Comparator<Message>() {
                    @Override public int compare(Message o1, Message o2) {
                        // Newest first by send time, as in the request lists.
                        return o1.getSendTime() < o2.getSendTime() ? 1 : (o1.getSendTime() > o2.getSendTime() ? -1 : 0);
                    }
            });
            tvMessageNotFound.setVisibility(View.GONE);
            // An existing adapter is only notified; a new one is built just on the first load or
            // after a refresh.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }else{
                adapter = new MessagesAdapter(getActivity(), messageArrayList, Constants.MESSAGE_TYPE_INCOMING, this);
                recyclerViewInbox.setAdapter(adapter);
            }
            // The page index goes up whenever the list holds any item, even if this page added
            // none; after page 1 it becomes 2.
            pagingIndex++;
        }else{
            // The empty-list label is shown here and hidden again when a later load fills the list.
            tvMessageNotFound.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMessageItemSelected(Message message) {
        // The incoming type tells the detail screen to show the sender and to mark an unread
        // message as read.
        Intent intent = new Intent(getActivity(), MessageDetailAct.class);
        intent.putExtra(Constants.IK_MESSAGE, message);
        intent.putExtra(Constants.IK_MESSAGE_TYPE, Constants.MESSAGE_TYPE_INCOMING);
        startActivity(intent);
    }
}
