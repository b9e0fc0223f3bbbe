/*
 * Builds the side navigation drawer: it shows the current user's name and initials, the unread
 * message and request counts, and a switch for location visibility, and it routes taps to other
 * screens or to logout. User data, counts and flags all come from the shared VLApp instance, and
 * every menu action casts the host activity to MainAct, so the fragment only works inside that
 * activity. Turning the switch sends setVisibility's request, and the stored visibility flag
 * changes only when the server answers with success; otherwise the switch is set back. The public
 * count setters only work after onCreateView has assigned the text views.
 */
package com.ixvoza.locate.view.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvoza.locate.R;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.common.TextUtil;
import com.ixvoza.locate.network.VLStringRequest;
import com.ixvoza.locate.view.BaseFrag;
import com.ixvoza.locate.view.locationpermission.LocationPermissionAct;
import com.ixvoza.locate.view.messages.MessagesAct;
import com.ixvoza.locate.view.profile.ProfileAct;
import com.ixvoza.locate.view.requests.RequestsAct;
import com.ixvoza.locate.view.safetystatus.SafetyStatusAct;

public class NavigationViewFrag extends BaseFrag implements View.OnClickListener{
    private TextView tvMessageCount;
    private TextView tvRequestCount;
    private LinearLayout containerLocationPermission;
    private LinearLayout containerSafetyStatus;
    /**
     * Kept as a field so the network callbacks in setVisibility can set the switch back to the
     * stored flag.
     */
    private SwitchCompat switchLocation;
    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_navigation_view, null);
        tvMessageCount = view.findViewById(R.id.tv_unreaded_message_count);
        tvRequestCount = view.findViewById(R.id.tv_unreaded_request_count);
        TextView tvNameSurname = view.findViewById(R.id.tv_name_surname);
        TextView tvNameSurnameLetters = view.findViewById(R.id.tv_name_surname_letters);
        switchLocation = view.findViewById(R.id.switch_location);
        containerLocationPermission = view.findViewById(R.id.ll_container_location_permission);
        containerSafetyStatus = view.findViewById(R.id.ll_container_safety_status);

        view.findViewById(R.id.iv_logout).setOnClickListener(this);
        view.findViewById(R.id.rl_left_menu_messages).setOnClickListener(this);
        view.findViewById(R.id.rl_left_menu_requests).setOnClickListener(this);
        view.findViewById(R.id.rl_left_menu_safety_status).setOnClickListener(this);
        view.findViewById(R.id.rl_left_menu_location_permission).setOnClickListener(this);
        view.findViewById(R.id.ll_user_info_container).setOnClickListener(this);

        // The safety status entry appears only when the app-wide flag asks for it; otherwise it is
        // removed from the layout, not just hidden.
        if(!VLApp.getInstance().isSendSafetyRequest()){
            containerSafetyStatus.setVisibility(View.GONE);
        }

        // With no current user, the name, initials, switch state and switch listener all stay as
        // the layout defines them.
        if(VLApp.getInstance().getCurrentUser()!= null){
            String name = VLApp.getInstance().getCurrentUser().getName();
            String surname = VLApp.getInstance().getCurrentUser().getSurname();
            // The switch is set before its listener is attached, so restoring the stored state
            // here sends no request.
            switchLocation.setChecked(VLApp.getInstance().getCurrentUser().isVisibilityOn());
            if(TextUtil.isTextValid(name) && TextUtil.isTextValid(surname)){
                tvNameSurname.setText(name + "\n" + surname);
                // The initials take the first character of each part, for example "ada" and
                // "lovelace" give "al" and then "AL"; substring(0, 1) needs each part to hold at
                // least one character.
                String nameSurnameLetters = name.substring(0, 1) + surname.substring(0, 1);
                tvNameSurnameLetters.setText(nameSurnameLetters.toUpperCase());
            }else{
                // Without a usable name and surname, a default avatar drawable replaces the
                // initials, and the name text stays as the layout defines it.
                tvNameSurnameLetters.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.avatar_menu));
            }

            // Setting the switch back to the stored state after a failure sends nothing.
            switchLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked != VLApp.getInstance().getCurrentUser().isVisibilityOn())
                        setVisibility(isChecked);
                }
            });
        }

        // Counts are read once at creation; later changes arrive through the public setters.
        setUnreadMessageCount(VLApp.getInstance().getInboxMessageCount());
        setUnreadRequestCount(VLApp.getInstance().getRequestMessageCount());
        return view;
    }

    @Override
    public void onClick(View v) {
        // Each menu entry closes the drawer before starting its screen, while logout leaves the
        // drawer to VLApp.logout.
        switch (v.getId()){
            case R.id.ll_user_info_container:
                ((MainAct)getActivity()).closDrawer();
                startActivity(new Intent(getActivity(), ProfileAct.class));
                break;
            case R.id.rl_left_menu_messages:
                ((MainAct)getActivity()).closDrawer();
                startActivity(new Intent(getActivity(), MessagesAct.class));
                break;
            case R.id.rl_left_menu_requests:
                ((MainAct)getActivity()).closDrawer();
                startActivity(new Intent(getActivity(), RequestsAct.class));
                break;
            case R.id.rl_left_menu_safety_status:
                ((MainAct)getActivity()).closDrawer();
                startActivity(new Intent(getActivity(), SafetyStatusAct.class));
                break;
            case R.id.rl_left_menu_location_permission:
                ((MainAct) getActivity()).closDrawer();
                startActivity(new Intent(getActivity(), LocationPermissionAct.class));
                break;
            case R.id.iv_logout:
                VLApp.getInstance().logout(getActivity());
                break;
        }
    }


    /**
     * Sends a POST to the visibility-on or visibility-off endpoint and updates the stored user
     * flag only after the server confirms; otherwise the switch goes back to the stored flag.
     */
    private void setVisibility(final boolean visibility){
        ((MainAct)getActivity()).showProgressDialog();
        // The endpoint is the base URL plus the on or off path, chosen by the requested state.
        String url = getString(R.string.base_api_url);
        if(visibility){
            url += getString(R.string.api_visibility_on);
        }else{
            url += getString(R.string.api_visibility_off);
        }

        // A POST with an empty body; the chosen endpoint alone tells the server which state to
        // set.
        VLStringRequest stringRequest = new VLStringRequest(Request.Method.POST, url
                , new Response.Listener<String>() {
            @Override public void onResponse(String s) {
                // The stored flag follows the answer even when the fragment is detached or the
                // activity is finishing; only the UI work is skipped then.
                boolean shown = getActivity() != null && !getActivity().isFinishing();
                if(shown) ((MainAct)getActivity()).dissmissProgressDialog();
                // Only the literal body "null" counts as success; any other body puts the switch
                // back to the stored flag, with no message to the user.
                if(s.equals("null")){
                    if(visibility){
                        VLApp.getInstance().getCurrentUser().setVisibilityOn(true);
                        if(shown) Toast.makeText(getActivity(),getString(R.string.toast_location_share_on_success), Toast.LENGTH_SHORT).show();
                    }else{
                        VLApp.getInstance().getCurrentUser().setVisibilityOn(false);
                        if(shown) Toast.makeText(getActivity(),getString(R.string.toast_location_share_off_success), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    switchLocation.setChecked(VLApp.getInstance().getCurrentUser().isVisibilityOn());
                }
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError volleyError) {
                // The switch goes back first, while the user is still known (an expired session
                // logs out below).
                switchLocation.setChecked(VLApp.getInstance().getCurrentUser().isVisibilityOn());
                // The error path skips UI work when the fragment is detached or the activity is
                // finishing, as the success path does.
                if(getActivity() != null && !getActivity().isFinishing()){
                    ((MainAct)getActivity()).dissmissProgressDialog();
                    ((MainAct)getActivity()).handleVolleyError(volleyError);
                }
            }
        }) {
            // An empty byte array is sent as the body.
            @Override public byte[] getBody() throws AuthFailureError {
                String httpBody = "";
                return httpBody.getBytes();
            }
        };

        // The request is queued under the visibility tag through the shared VLApp queue.
        VLApp.getInstance().addToRequestQueue(stringRequest, Constants.API_TAG_VISIBILITY);
    }


    /**
     * Shows the number as plain digits, for example 3 becomes "3"; it must not be called before
     * onCreateView, since the text view is assigned there.
     */
    public void setUnreadMessageCount(int unreadMessageCount){
        tvMessageCount.setText(Integer.toString(unreadMessageCount));
    }

    /**
     * Same as the message counter, for the request count view.
     */
    public void setUnreadRequestCount(int unreadRequestCount){
        tvRequestCount.setText(Integer.toString(unreadRequestCount));
    }

}
