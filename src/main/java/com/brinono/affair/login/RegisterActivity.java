/*
 * Hosts the registration fragments and holds the values they collect in public fields, which each
 * step reads or writes through getActivity(). Gender and age come from the launching intent's
 * extras, which must be present. The first fragment is added only when there is no saved state,
 * because after recreation the fragment manager restores the current step itself.
 */
package com.brinono.affair.login;

import android.os.Bundle;

import com.brinono.affair.widget.BasicActivity;

public class RegisterActivity extends BasicActivity {
    public int gender;
    public int age;
    public int province;
    public int city;
    public String nickname;
    public String avatar;
    public String weixin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = this.getIntent().getExtras();
        this.gender = extras.getInt("gender");
        this.age = extras.getInt("age");

        if (savedInstanceState == null) {
            NicknameFragment fragment = NicknameFragment.newInstance(this.gender, this.age);
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment, fragment.getClass().getSimpleName()).commit();
        }

        setTitle("完善资料");
    }
}
