/*
 * Shows the action panel for one person picked on the map. newInstance stores the Person in the
 * arguments, onCreate reads it back, and onCreateView wires the four actions. When the person is
 * the current user, the write-message action is removed and the other three share the row.
 * Messaging opens SendMessageAct directly; the other actions call MainAct, where watch and report
 * use the same date picker and differ only in a boolean flag.
 */
package com.ixvoza.locate.view.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixvoza.locate.R;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.pojo.Person;
import com.ixvoza.locate.view.BaseFrag;
import com.ixvoza.locate.view.messages.SendMessageAct;

public class PersonInfoWindowFragStep1 extends BaseFrag implements View.OnClickListener{
        private Person person;
        /**
         * The Person goes into the arguments as a Parcelable, so the fragment can be rebuilt from
         * them after recreation.
         */
        public static PersonInfoWindowFragStep1 newInstance(Person person){
            Bundle args = new Bundle();
            args.putParcelable(Constants.IK_PERSON, person);
            PersonInfoWindowFragStep1 frag = new PersonInfoWindowFragStep1();
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The person is read only when the key is present.
            if(getArguments() != null && getArguments().containsKey(Constants.IK_PERSON)){
                person = getArguments().getParcelable(Constants.IK_PERSON);
            }
        }

        @Override
        public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.frag_person_info_window_step1, null);
            LinearLayout llWriteMessage = view.findViewById(R.id.ll_write_message);
            LinearLayout llNearby = view.findViewById(R.id.ll_nearby);
            LinearLayout llWatch = view.findViewById(R.id.ll_watch);
            LinearLayout llGetReport = view.findViewById(R.id.ll_get_report);

            llWriteMessage.setOnClickListener(this);
            llNearby.setOnClickListener(this);
            llWatch.setOnClickListener(this);
            llGetReport.setOnClickListener(this);

            // The person is matched with the current user by user ID; this hides messaging to
            // oneself.
            if(person.getUserID().equals(VLApp.getInstance().getCurrentUser().getUserID())){
                // The three remaining actions get equal weights of 0.4 each, so they split the row
                // evenly once the message action is gone.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.4f);
                llWriteMessage.setVisibility(View.GONE);
                llNearby.setLayoutParams(param);
                llWatch.setLayoutParams(param);
                llGetReport.setLayoutParams(param);
            }

            return view;
        }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.ll_write_message:
                Intent intent = new Intent(getActivity(), SendMessageAct.class);
                intent.putExtra(Constants.IK_PERSON,person);
                startActivity(intent);
                break;
            case R.id.ll_nearby:
                ((MainAct) getActivity()).selectDistanceDialog();
                break;
            case R.id.ll_watch:
                ((MainAct) getActivity()).selectStartDate(person.getNameSurname(),person.getUserID(),false);
                break;
            case R.id.ll_get_report:
                ((MainAct) getActivity()).selectStartDate(person.getNameSurname(),person.getUserID(), true);
                break;

        }
    }
}
