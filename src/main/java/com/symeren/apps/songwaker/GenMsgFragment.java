/*
 * A dialog that takes its title, message, button label and an action keyword from its argument
 * bundle and shows them on inflation. Pressing the button runs the step tied to the keyword, then
 * closes the dialog.
 */
package com.symeren.apps.songwaker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class GenMsgFragment extends DialogFragment {

    TextView msgView;
    Button okBut;
    String title = "", action = "", butTxt = "", msg = "";
    ClassUtils cls;

    public GenMsgFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mview = inflater.inflate(R.layout.genmsg, container, false);
        cls = ClassUtils.getInstance(getActivity());

        msgView = mview.findViewById(R.id.msgView);
        okBut = mview.findViewById(R.id.subCbut);

        try {
            // With no argument bundle the exception is swallowed, and with an empty one the block
            // is skipped. In both cases the fields keep their empty-string defaults.
            if (!getArguments().isEmpty()) {
                title = getArguments().getString("title");
                action = getArguments().getString("actn");
                butTxt = getArguments().getString("bTxt");
                msg = getArguments().getString("msg");
            }
        } catch (Exception e) {

        }

        getDialog().setTitle(title);
        msgView.setText(msg);
        okBut.setText(butTxt);

        okBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // For "buyApp" the only step here is an alert when no network is available. With a
                // connection the dialog just closes.
                if(action.equalsIgnoreCase("buyApp")){
                    if (!cls.isNetworkAvailable()){
                        cls.alertMsg(getActivity(), getString(R.string.nointc));
                    }
                }

                if(action.equalsIgnoreCase("upd")){

                    // Opens this app's store listing, built from the package name that ClassUtils
                    // returns.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+cls.getAppPackageName()));
                    startActivity(intent);
                }
                // Reached after either branch, so the dialog closes whichever action ran.
                getDialog().dismiss();

            }
        });

        return mview;
    }



}
