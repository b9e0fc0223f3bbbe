/*
 * Lists requests in a RecyclerView using the same item_message row layout as plain messages, with
 * the request subject placed in the message text view. As with messages, messageType fixes the
 * direction for the whole adapter. It chooses whether the row names the sender or the recipient
 * and which arrow icon appears, and outgoing rows also hide the right-hand icon. A row tap reaches
 * the listener only when one was supplied.
 */
package com.ixvoza.locate.view.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.locate.R;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.pojo.RequestMessage;
import com.ixvoza.locate.view.listener.OnRequestMessageItemSelectedListener;

import java.util.ArrayList;

public class RequestsAdapter extends RecyclerView.Adapter<RequestsAdapter.ViewHolder> {
    private final OnRequestMessageItemSelectedListener onRequestMessageItemSelectedListener;
    private final Context context;

    private ArrayList<RequestMessage> requestMessages;
    /**
     * Fixed for each adapter, so all rows follow one branch of the switch.
     */
    private final int messageType;

    public RequestsAdapter(Context context, ArrayList<RequestMessage> requestMessages, int messageType,
                           OnRequestMessageItemSelectedListener onRequestMessageItemSelectedListener) {
        this.context = context;
        this.requestMessages = requestMessages;
        this.messageType = messageType;
        this.onRequestMessageItemSelectedListener = onRequestMessageItemSelectedListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final RequestMessage message = requestMessages.get(position);

        holder.tvDate.setText(message.getSendTimeString());
        // The subject, not a content body, fills the message text view.
        holder.tvMessage.setText(message.getSubject());

        // Both branches set a colour, so recycled rows never keep a stale read state.
        if (message.isRead()) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.message_readed_background));
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.appBackground));
        }

        // 3 = received requests, 4 = sent requests
        switch (messageType) {
            case Constants.MESSAGE_TYPE_REQUEST_INCOMING:
                holder.tvUserFrom.setText(message.getUserFromName());
                holder.ivMessageType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_incoming));
                break;
            case Constants.MESSAGE_TYPE_REQUEST_OUTGOING:
                holder.tvUserFrom.setText(message.getUserToName());
                holder.ivMessageType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_outgoing));
                // The right-hand icon is hidden only for outgoing requests. Incoming rows keep the
                // layout's default visibility, and because the type never changes within one
                // adapter, an earlier outgoing binding cannot leave a recycled row hidden.
                holder.ivIconRight.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        // With a null listener no click handler is set. Because the listener is final, this holds
        // for every row of the adapter.
        if (onRequestMessageItemSelectedListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRequestMessageItemSelectedListener.onMessageItemSelected(message);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return requestMessages != null ? requestMessages.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvUserFrom, tvDate, tvMessage;
        private ImageView ivMessageType, ivIconRight;

        ViewHolder(View itemView) {
            super(itemView);

            tvUserFrom = itemView.findViewById(R.id.tv_user_from);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvMessage = itemView.findViewById(R.id.tv_message);
            ivMessageType = itemView.findViewById(R.id.iv_message_type);
            ivIconRight = itemView.findViewById(R.id.ic_right);
        }
    }
}
