package com.ixvoza.locate.view.requests;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixvoza.locate.R;
import com.ixvoza.locate.view.BaseAct;

/**
 * Location requests in two tabs, incoming and outgoing; the incoming list is reloaded on coming
 * back, so requests answered in RequestDetailAct show their new state.
 */
public class RequestsAct extends BaseAct {
    private IncomingRequestFrag incomingRequestFrag;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_requests);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final String tabTitles[] = new String[]{getString(R.string.tab_incoming), getString(R.string.tab_outgoing)};
        ViewPager viewPager = findViewById(R.id.viewpager);
        // As in PersonsAct, the field holds the latest incoming page the adapter created.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    incomingRequestFrag = new IncomingRequestFrag();
                    return incomingRequestFrag;
                }
                return new OutgoingRequestFrag();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles[position];
            }
        });
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from a request's detail, where it may have been answered and was marked read.
        if (incomingRequestFrag != null) {
            incomingRequestFrag.reloadRequest();
        }
    }
}
