/*
 * Shows a panel whose detail row opens PersonDetailAct for the person given to newInstance.
 * newInstance stores the person in the fragment arguments, onCreate reads it back, and onClick
 * passes it on in the intent under the same IK_PERSON key. If the fragment was created without
 * that argument, person stays null and is forwarded as null.
 */
package com.ixvoza.locate.view.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.locate.R;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.pojo.Person;
import com.ixvoza.locate.view.BaseFrag;
import com.ixvoza.locate.view.persons.PersonDetailAct;

/**
 * Second page of the person panel on the map: opens the person's detail screen.
 */
public class PersonInfoWindowFragStep2 extends BaseFrag implements View.OnClickListener {
    private Person person;

    /**
     * As in Step1, the person travels as a Parcelable argument.
     */
    public static PersonInfoWindowFragStep2 newInstance(Person person) {
        Bundle args = new Bundle();
        args.putParcelable(Constants.IK_PERSON, person);
        PersonInfoWindowFragStep2 frag = new PersonInfoWindowFragStep2();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are kept by the fragment manager across recreation, so the person is read back
        // from them here.
        if (getArguments() != null && getArguments().containsKey(Constants.IK_PERSON)) {
            person = getArguments().getParcelable(Constants.IK_PERSON);
        }
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_person_info_window_step2, null);
        view.findViewById(R.id.ll_person_detail).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the detail row is given this listener in onCreateView, so this is the one case
            // handled.
            case R.id.ll_person_detail:
                Intent intent = new Intent(getActivity(), PersonDetailAct.class);
                intent.putExtra(Constants.IK_PERSON, person);
                startActivity(intent);
                break;
        }
    }
}
