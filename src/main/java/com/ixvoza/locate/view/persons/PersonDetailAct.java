/*
 * A popup that shows one person or asset, passed in the intent as a Parcelable under IK_PERSON. If
 * no person arrives, it shows a toast and closes. onCreate fills the name, email, phone and
 * address rows, hides the empty ones, and picks an icon from the asset flag, location availability
 * and pending request. onClick routes taps: the background closes the popup, message opens
 * SendMessageAct, and directions opens a maps URL. Location history chains two date pickers:
 * selectStartDate stores startDate and calls selectStopDate, which needs it for its range, and the
 * stop listener opens ReportAct.
 */
package com.ixvoza.locate.view.persons;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.ixvoza.locate.R;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.common.TextUtil;
import com.ixvoza.locate.pojo.Person;
import com.ixvoza.locate.view.BaseDetailPopupAct;
import com.ixvoza.locate.view.messages.SendMessageAct;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PersonDetailAct extends BaseDetailPopupAct implements View.OnClickListener {

    private Person person;
    /**
     * Set by the start picker; selectStopDate reads it, so it must be set before that method runs.
     */
    private Date startDate;
    private Date stopDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_person_detail);


        // Every level of the intent is checked, so a missing extra leaves person null and takes
        // the toast-and-close path below.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(Constants.IK_PERSON)) {
            this.person = getIntent().getExtras().getParcelable(Constants.IK_PERSON);
        }


        if (person != null) {
            // views
            LinearLayout llEmailContainer = findViewById(R.id.ll_email_container);
            LinearLayout llPhoneContainer = findViewById(R.id.ll_phone_container);
            LinearLayout llAddressContainer = findViewById(R.id.ll_address_container);

            ImageView ivPerson = findViewById(R.id.iv_user);
            TextView tvUsername = findViewById(R.id.tv_username);
            TextView tvEmail = findViewById(R.id.tv_email);
            TextView tvPhone = findViewById(R.id.tv_phone);
            TextView tvAddress = findViewById(R.id.tv_address);


            //clickable views
            findViewById(R.id.ll_write_message).setOnClickListener(this);
            findViewById(R.id.ll_directions).setOnClickListener(this);
            findViewById(R.id.ll_location_history).setOnClickListener(this);
            // A tap on the root container closes the popup, as a tap outside a dialog would.
            findViewById(R.id.rl_person_detail_container).setOnClickListener(this);


            tvUsername.setText(person.getNameSurname());

            if (TextUtil.isTextValid(person.getEmail())) {
                tvEmail.setText(person.getEmail());
            } else {
                llEmailContainer.setVisibility(View.GONE);
            }

            if (TextUtil.isTextValid(person.getMsisdn())) {
                tvPhone.setText(person.getMsisdn());
            } else {
                llPhoneContainer.setVisibility(View.GONE);
            }

            // The icon is green when a location is available, yellow when there is none but a
            // request is pending, and red otherwise; assets get the same colours with asset icons.
            if (!person.isAsset()) {
                if (person.isLocationAvaible()) {
                    ivPerson.setImageResource(R.drawable.ic_persons_green);
                } else {
                    if (person.isHasPendingRequest()) {
                        ivPerson.setImageResource(R.drawable.ic_persons_yellow);
                    } else {
                        ivPerson.setImageResource(R.drawable.ic_persons_red);
                    }
                }
            } else {
                if (person.isLocationAvaible()) {
                    ivPerson.setImageResource(R.drawable.ic_assets_green);
                } else {
                    if (person.isHasPendingRequest()) {
                        ivPerson.setImageResource(R.drawable.ic_assets_yellow);
                    } else {
                        ivPerson.setImageResource(R.drawable.ic_assets_red);
                    }
                }
            }


            // The address row appears only with a known location and valid address text, and the
            // timestamp goes on the line above the address.
            if (person.isLocationAvaible() && TextUtil.isTextValid(person.getAddress())) {
                tvAddress.setText(person.getTimestampString() + "\n" + person.getAddress());
            } else {
                llAddressContainer.setVisibility(View.GONE);
            }

        } else {
            Toast.makeText(this, getString(R.string.m001), Toast.LENGTH_SHORT).show();
            // No click listeners were set on this path, so closing at once leaves nothing half set
            // up.
            this.finish();
        }


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_person_detail_container:
                this.finish();
                break;

            case R.id.ll_write_message:
                Intent intent = new Intent(this, SendMessageAct.class);
                intent.putExtra(Constants.IK_PERSON, person);
                startActivity(intent);
                break;
            case R.id.ll_location_history:
                selectStartDate();

                break;
            case R.id.ll_directions:
                // The daddr parameter carries "latitude,longitude", e.g. 41.0 and 29.0 give
                // "41.0,29.0", and the URL opens in whatever app handles ACTION_VIEW.
                if (person.isLocationAvaible()) {
                    Intent intentMap = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?daddr="
                                    + person.getLatitude()
                                    + ","
                                    + person.getLongitude()));
                    startActivity(intentMap);
                } else {
                    Toast.makeText(this, getString(R.string.no_location_found), Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;

        }
    }

    private void selectStartDate() {
        Calendar cal = Calendar.getInstance();
        // The start can reach back as far as 180 days before now, and setMaxDate below keeps it
        // from going past the present.
        cal.add(Calendar.DAY_OF_YEAR, (-1 * 180));
        Date minDate = cal.getTime();

        new SlideDateTimePicker.Builder(getSupportFragmentManager())
                .setListener(new SlideDateTimeListener() {
                    @Override
                    public void onDateTimeSet(Date date) {

                        startDate = date;

                        // The stop picker opens only after a start has been chosen, since its
                        // range depends on startDate.
                        selectStopDate();
                    }
                })
                .setMinDate(minDate)
                .setMaxDate(Calendar.getInstance().getTime())
                .setIs24HourTime(true)
                .setTheme(SlideDateTimePicker.HOLO_LIGHT)
                .setInitialDate(new Date())
                .setTitle(getString(R.string.dialog_title_select_start_date))
                .build()
                .show();
    }

    private void selectStopDate() {

        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        // The stop must fall within one month after the start, and Calendar clamps short months,
        // so a start on the 31st before a 30-day month allows up to the 30th.
        cal.add(Calendar.MONTH, 1);
        Date maxDate = cal.getTime();


        new SlideDateTimePicker.Builder(getSupportFragmentManager())
                .setListener(new SlideDateTimeListener() {
                    @Override
                    public void onDateTimeSet(Date date) {

                        stopDate = date;
                        ArrayList<Person> personArrayList = new ArrayList<>();
                        // ReportAct takes a list of persons, so this one person is wrapped in a
                        // single-item list.
                        personArrayList.add(person);

                        Intent intent = new Intent(PersonDetailAct.this, ReportAct.class);
                        intent.putParcelableArrayListExtra(Constants.IK_PERSON_ARRAY, personArrayList);
                        // Both bounds are passed as epoch milliseconds.
                        intent.putExtra(Constants.IK_START_TIME, startDate.getTime());
                        intent.putExtra(Constants.IK_STOP_TIME, stopDate.getTime());
                        startActivity(intent);

                    }
                })
                .setMaxDate(maxDate)
                .setMinDate(startDate)
                .setIs24HourTime(true)
                .setTheme(SlideDateTimePicker.HOLO_LIGHT)
                .setInitialDate(new Date())
                .setTitle(getString(R.string.dialog_title_select_end_date))
                .build()
                .show();
    }
}
