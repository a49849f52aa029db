package com.brinono.affair;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.login.LoginActivity;
import com.brinono.affair.login.RegisterActivity;
import com.brinono.affair.utils.xmpp.XMPPWorker;
import com.brinono.affair.widget.BasicActivity;

/**
 * Launcher. A saved login goes straight to the portal; otherwise the landing screen picks gender
 * and age for registering, or leads to login.
 */
public class MainActivity extends BasicActivity implements View.OnClickListener {
    RadioGroup rgGender;
    NumberPicker npAge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings' logout comes back here with "is_logout".
        if (getIntent().getStringExtra("is_logout") != null) {
            SWDataProvider.saveAccessToken(null);
            SWDataProvider.saveUserInfo(null);
            XMPPWorker.logout();
        }

        if (SWDataProvider.getUserInfo() != null) {
            startActivity(new Intent(this, PortalActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        setTitle("欢迎");

        rgGender = (RadioGroup) findViewById(R.id.gender_group);
        // Ages 17 to 56, the same range EditProfileActivity offers.
        npAge = (NumberPicker) findViewById(R.id.age_picker);
        npAge.setMinValue(17);
        npAge.setMaxValue(56);
        npAge.setValue(22);

        findViewById(R.id.register_button).setOnClickListener(this);
        findViewById(R.id.login_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.register_button) {
            Intent intent = new Intent(this, RegisterActivity.class);
            // Gender 1 is male and 2 female.
            intent.putExtra("gender", rgGender.getCheckedRadioButtonId() == R.id.gender_female ? 2 : 1);
            intent.putExtra("age", npAge.getValue());
            startActivity(intent);
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }
}
