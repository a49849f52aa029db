/*
 * First registration step: choose a nickname, prefilled with a random one for the user's gender.
 * Gender and age arrive as fragment arguments through newInstance and are read back in onCreate.
 * The refresh button draws a new random name. The bottom button stores a non-empty nickname on the
 * hosting RegisterActivity and replaces this fragment with AreaFragment.
 */
package com.brinono.affair.login;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brinono.affair.R;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.widget.BottomButtonView;

public class NicknameFragment extends Fragment {
    private static final String ARG_GENDER = "gender";
    private static final String ARG_AGE = "age";

    private int gender;
    private int age;
    private String nickname;
    private EditText tfNickname;

    /**
     * Use this factory rather than the constructor so that gender and age are set as arguments; a
     * bare new NicknameFragment leaves both at 0.
     */
    public static NicknameFragment newInstance(int gender, int age) {
        NicknameFragment fragment = new NicknameFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_AGE, age);
        args.putInt(ARG_GENDER, gender);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields keep their default 0, and 0 is then what randomNickname
        // receives as the gender.
        if (getArguments() != null) {
            this.gender = getArguments().getInt(ARG_GENDER);
            this.age = getArguments().getInt(ARG_AGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_nickname, container, false);
        tfNickname = (EditText) v.findViewById(R.id.nickname_field);

        final BottomButtonView bbv = (BottomButtonView) v.findViewById(R.id.bottom_view);
        View btn = v.findViewById(R.id.refresh_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap overwrites whatever the user has typed.
                tfNickname.setText(SWDataProvider.randomNickname(gender));
            }
        });
        bbv.addClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the length of the raw text is checked, so a name of spaces alone passes.
                if (NicknameFragment.this.tfNickname.getText().toString().length() > 0) {
                    RegisterActivity activity = (RegisterActivity) NicknameFragment.this.getActivity();
                    activity.nickname = NicknameFragment.this.tfNickname.getText().toString();

                    AreaFragment f = new AreaFragment();
                    getActivity().getFragmentManager().beginTransaction().replace(android.R.id.content, f).commit();
                } else {
                    AlertDialog.Builder b = new AlertDialog.Builder(NicknameFragment.this.getActivity());
                    b.setTitle("温馨提示");
                    b.setMessage("请输入昵称");
                    b.create().show();
                }
            }
        });

        // The prefill runs in onCreateView, after onCreate has already read the gender from the
        // arguments.
        tfNickname.setText(SWDataProvider.randomNickname(this.gender));
        return v;
    }
}
