/*
 * Sets the inbox layout and a toolbar whose arrow goes back. It then adds IncomingMessagesFrag to
 * R.id.fl_container only on a fresh start, so a recreated activity does not end up with a second
 * copy.
 */
package com.ixvoza.locate.view.messages;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixvoza.locate.R;
import com.ixvoza.locate.view.BaseAct;

/**
 * Inbox screen: a toolbar with back over IncomingMessagesFrag.
 */
public class MessagesAct extends BaseAct {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_messages);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow takes the same path as the system back key.
                onBackPressed();
            }
        });

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fl_container, new IncomingMessagesFrag()).commit();
        }
    }
}
