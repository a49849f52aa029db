/*
 * Last registration step, where the user may save a contact handle or skip straight to
 * PortalActivity. Saving sends the text as the weixin field through SWDataProvider.updateProfile
 * and opens PortalActivity without waiting for the reply. The callback only refreshes the stored
 * user info when the request succeeds. Empty input shows an alert and keeps the user on this
 * screen.
 */
package com.brinono.affair.login;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brinono.affair.Application;
import com.brinono.affair.PortalActivity;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.APICallback;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.swutils.SWJSONObject;

import org.json.JSONObject;

public class ContactFragment extends Fragment {
    EditText tfContact;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_contact, container, false);
        this.tfContact = (EditText) v.findViewById(R.id.contact_field);

        TextView btnCancel = (TextView)v.findViewById(R.id.skip_button);
        btnCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skipping sends no request; registration itself was already completed by
                        // the avatar step.
                        startActivity(new Intent(getActivity(), PortalActivity.class));
                    }
                });

        TextView btnConfirm = (TextView)v.findViewById(R.id.save_button);
        btnConfirm.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ContactFragment.this.tfContact.getText().toString().length() > 0) {
                            String weixin = ContactFragment.this.tfContact.getText().toString();
                            // The text goes through JSONObject.quote, so quotes or backslashes in
                            // it keep the body valid.
                            SWDataProvider.updateProfile(SWJSONObject.fromString(String.format("{'weixin':%s}", JSONObject.quote(weixin))), new APICallback() {
                                @Override
                                public void complete(int resultCode, String msg, SWJSONObject response) {
                                    if (200 == resultCode) {
                                        SWJSONObject profile = response.getJSONObject("data");
                                        // A 200 reply without a data object leaves the saved user
                                        // info unchanged.
                                        if (profile != null) {
                                            SWDataProvider.saveUserInfo(profile);
                                        }
                                    }
                                }
                            });
                            // PortalActivity starts right after the request is issued, so the
                            // callback may run after this screen is gone; that is harmless, since
                            // the callback touches no views.
                            ContactFragment.this.startActivity(new Intent(Application.getContext(), PortalActivity.class));
                        } else {
                            AlertDialog.Builder b = new AlertDialog.Builder(ContactFragment.this.getActivity());
                            b.setTitle("温馨提示");
                            b.setMessage("请输入昵称");
                            b.create().show();
                        }
                    }
                });

        return v;
    }
}
