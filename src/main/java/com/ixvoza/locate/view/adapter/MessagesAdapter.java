/*
 * Lists messages in a RecyclerView with one item_message row each, and messageType fixes one
 * direction for the whole adapter. Incoming rows name the sender and show the incoming arrow;
 * outgoing rows name the recipient and show the outgoing arrow. Read messages get a separate
 * background colour, and tapping a row hands that message to the selection listener.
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
import com.ixvoza.locate.pojo.Message;
import com.ixvoza.locate.view.listener.OnMessageItemSelectedListener;

import java.util.ArrayList;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {
    private final OnMessageItemSelectedListener onMessageItemSelectedListener;
    /**
     * Kept for the colour and drawable lookups made while binding.
     */
    private final Context context;

    private ArrayList<Message> messages;
    /**
     * Fixed at construction, so every row of one adapter takes the same switch branch.
     */
    private final int messageType;

    public MessagesAdapter(Context context, ArrayList<Message> messages, int messageType, OnMessageItemSelectedListener onMessageItemSelectedListener) {
        this.context = context;
        this.messages = messages;
        this.messageType = messageType;
        this.onMessageItemSelectedListener = onMessageItemSelectedListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message, parent, false);
        return new MessagesAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Message message = messages.get(position);

        holder.tvDate.setText(message.getSendTimeString());
        holder.tvSubject.setText(message.getSubject());
        holder.tvMessage.setText(message.getContent());

        // Both branches set a colour, so a recycled row never keeps the read or unread background
        // of the message it showed before.
        if (message.isRead()) {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.message_readed_background));
        } else {
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.appBackground));
        }

        // 1 = received messages, 2 = sent messages
        switch (messageType) {
            case Constants.MESSAGE_TYPE_INCOMING:
                holder.tvUserFrom.setText(message.getUserFromName());
                holder.ivMessageType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_incoming));
                break;
            case Constants.MESSAGE_TYPE_OUTGOING:
                holder.tvUserFrom.setText(message.getUserToName());
                holder.ivMessageType.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_outgoing));
                break;
            // Any other messageType leaves the name and arrow as the layout defines them, since no
            // row of such an adapter ever sets them.
            default:
                break;
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is captured on each bind, so a recycled holder reports the message
                // it currently shows.
                onMessageItemSelectedListener.onMessageItemSelected(message);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return messages != null ? messages.size() : 0;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvUserFrom, tvDate, tvSubject, tvMessage;
        private ImageView ivMessageType;

        ViewHolder(View itemView) {
            super(itemView);

            tvUserFrom = itemView.findViewById(R.id.tv_user_from);
            tvDate = itemView.findViewById(R.id.tv_date);
            tvSubject = itemView.findViewById(R.id.tv_subject);
            tvMessage = itemView.findViewById(R.id.tv_message);
            ivMessageType = itemView.findViewById(R.id.iv_message_type);
        }
    }
}
