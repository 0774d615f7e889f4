/*
 * Builds a dialog for creating or editing an alarm: label, time, playlist, shuffle, song repeat,
 * active flag and repeat mode. When constructed with an AlarmModel it prefills the fields from it
 * and copies its id into the saved model. The time comes back from TimePickerFragment through the
 * target-fragment link into getResult, and the playlist spinner resolves the chosen name to plyId
 * on each selection. The add button checks that a time and a playlist are chosen, may ask whether
 * to activate an inactive alarm, then saves through MySqliteDb and has the host SettingsActivity
 * reload its list.
 */
package com.symeren.apps.songwaker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Calendar;

public class SetAlarmDialogFrag extends DialogFragment implements View.OnClickListener {

    private EditText alTxt;
    private RadioButton rado;
    private RadioButton rade;
    private RadioGroup radGrp;
    private CheckedTextView shfTv;
    private CheckedTextView alAcTv;
    private CheckedTextView srepTv;
    private TextView tmTv;
    /**
     * Holds the last picked hour (0–23) and minute; the saved alarm takes tmTv's text, not these
     * fields.
     */
    private int timeHr;
    private int timeMin = 0;
    /**
     * The id of the spinner's current playlist name, refreshed by its selection listener.
     */
    private int plyId;
    private Button canBut;
    private Button addBut;
    private ClassUtils cls;
    private MySqliteDb sql;
    private Spinner plSpn;
    /**
     * The alarm being edited, or null when adding a new one.
     */
    private AlarmModel am;

    public SetAlarmDialogFrag(){}

    public SetAlarmDialogFrag(AlarmModel am) {
        this.am=am;
    }

    /**
     * Pads each part to two digits, so hour 7 and minute 5 show as "07:05". The hour stays in
     * 24-hour form even though the picker displays 12-hour.
     */
    public void getResult(Bundle resultBundle) {
        timeHr = resultBundle.getInt("_hr_");
        timeMin = resultBundle.getInt("_min_");
        String tHr = timeHr<10?"0"+timeHr:""+timeHr;
        String tMin = timeMin<10?"0"+timeMin:""+timeMin;
        tmTv.setText(tHr+":"+tMin);
    }

    public void setDate() {

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps am and the picked values across configuration changes,
        // which the no-argument constructor alone would lose.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alms_layout, container, false);
        getDialog().setTitle(getActivity().getString(R.string.setalm1));
        alTxt = view.findViewById(R.id.almLab);

        shfTv = view.findViewById(R.id.almShf);
        shfTv.setOnClickListener(this);

        srepTv = view.findViewById(R.id.almRsng);
        srepTv.setOnClickListener(this);

        alAcTv = view.findViewById(R.id.almAct);
        alAcTv.setOnClickListener(this);

        tmTv = view.findViewById(R.id.almTxt);
        tmTv.setOnClickListener(this);

        radGrp = view.findViewById(R.id.radGrp);
        rade = view.findViewById(R.id.radBute);
        rado = view.findViewById(R.id.radButo);

        addBut = view.findViewById(R.id.addBut);
        addBut.setOnClickListener(this);
        canBut = view.findViewById(R.id.canBut);
        canBut.setOnClickListener(this);

        cls= ClassUtils.getInstance(getActivity());
        sql = MySqliteDb.getInstance(getActivity());

        plSpn = view.findViewById(R.id.plSpn);
        ArrayList dataList = sql.getPlayList();
        ArrayAdapter dataAdapter = new ArrayAdapter(getActivity(),android.R.layout.simple_spinner_item,dataList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Maps the chosen playlist name back to its id on each selection; the add button reads
        // plyId, not the spinner.
        plSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String plnm = adapterView.getItemAtPosition(i).toString();
                plyId =sql.getPlayListId(plnm);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        plSpn.setAdapter(dataAdapter);

        // Flags are stored as "1"/"0" strings, and any other value shows unchecked; an alarm
        // repeat of "1" selects radBute, anything else radButo.
        if(am!=null) {
            shfTv.setChecked(am.getShuffled().equals("1"));
            srepTv.setChecked(am.getSongRepeat().equals("1"));
            alAcTv.setChecked(am.getActive().equals("1"));
            alTxt.setText(am.getAlarmText());
            try {
                // Selects by the name's position in the spinner list. A NumberFormatException from
                // the lookup is ignored, and the spinner keeps its default selection.
                plSpn.setSelection(dataList.indexOf(sql.getPlayListNm(am.getSongPlayListId())));
            }catch (NumberFormatException ne){}
            tmTv.setText(am.getTime());
            if(am.getAlarmRepeat().equals("1"))rade.setChecked(true);
            else rado.setChecked(true);
        }
        return view;
    }

    public void onClick(View view){

        switch (view.getId()){

            case  R.id.almTxt:
                // The target link with request code 1000 is how onTimeSet reaches getResult on
                // this fragment.
                DialogFragment timePicker= new SetAlarmDialogFrag.TimePickerFragment();
                timePicker.setTargetFragment(SetAlarmDialogFrag.this,1000);
                timePicker.show(getFragmentManager(), timePicker.getTag());
                break;

            case R.id.almAct:
                alAcTv.toggle();
                break;

            case R.id.almRsng:
                srepTv.toggle();
                break;

            case R.id.almShf:
                shfTv.toggle();
                break;

            case R.id.canBut:
                this.getDialog().dismiss();
                break;

            case R.id.addBut:
                final AlarmModel alm = new AlarmModel();
                // Only an edited alarm's id is copied; a new alarm leaves it unset.
                if(am!=null) alm.setAlid(am.getAlid());
                if(shfTv.isChecked()) alm.setShuffled("1");
                else alm.setShuffled("0");
                if(alAcTv.isChecked()) alm.setActive("1");
                else alm.setActive("0");
                if(srepTv.isChecked()) alm.setSongRepeat("1");
                else alm.setSongRepeat("0");
                if(radGrp.getCheckedRadioButtonId() == R.id.radBute) alm.setAlarmRepeat("1");
                else alm.setAlarmRepeat("0");
                // Whitespace-only text passes the isEmpty check but trims to an empty label.
                if(!alTxt.getText().toString().isEmpty())
                    alm.setAlarmText(alTxt.getText().toString().trim());
                else alm.setAlarmText("");
                // Text still equal to the tset string means no time was picked, so the alert stops
                // the save.
                if(tmTv.getText().toString().equals(getActivity().getString(R.string.tset))) {
                    cls.alertMsg(getActivity(),getActivity().getString(R.string.itset));
                    return;
                }
                alm.setTime(tmTv.getText().toString());
                // A case-insensitive match with the sel string marks the placeholder entry, which
                // stops the save with the sply alert.
                if (!plSpn.getSelectedItem().toString().equalsIgnoreCase(getActivity().getString(R.string.sel))) {
                    alm.setSongPlayListId(plyId + "");
                    // An inactive alarm prompts first: the positive button saves it active and the
                    // neutral one saves it as is. Closing the prompt any other way saves nothing.
                    if (!alAcTv.isChecked()) {
                        AlertDialog ad = new AlertDialog.Builder(getActivity())
                                .setMessage(getActivity().getString(R.string.ammsg))
                                .setPositiveButton(getActivity().getString(R.string.actv), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alm.setActive("1");
                                        saveAlarm(alm);
                                    }
                                }).setNeutralButton(getActivity().getString(R.string.cnt), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        saveAlarm(alm);
                                    }
                                })
                                .create();
                        ad.show();
                    } else saveAlarm(alm);
                }else {
                    cls.alertMsg(getActivity(),getActivity().getString(R.string.sply));
                }
                break;
        }

    }

    /**
     * Only a true return from insAlms closes the dialog; the cast requires the host activity to be
     * SettingsActivity, whose list is then reloaded.
     */
    private void saveAlarm(AlarmModel alm){
        if (sql.insAlms(alm)) {
            ((SettingsActivity)getActivity()).reLoadList();
            this.getDialog().dismiss();
        }else cls.showToast(getActivity().getString(R.string.acf));
    }

    /**
     * Picks a time and hands it to the target fragment, which must be a SetAlarmDialogFrag as set
     * in onClick.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        private Handler handler;

        public TimePickerFragment(){

        }

        public TimePickerFragment(Handler handler){
            this.handler = handler;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            // Opens at the current hour and minute in 12-hour display, since the last constructor
            // argument is false.
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    false );
        }

        /**
         * Packs hr and min under the "_hr_" and "_min_" keys that getResult reads; the key names
         * must match on both sides.
         */
        public void onTimeSet(TimePicker view, int hr, int min) {
            ClassUtils.getInstance(getActivity());
            Bundle bundle = new Bundle();
            bundle.putInt("_min_",min);
            bundle.putInt("_hr_",hr);
            ((SetAlarmDialogFrag)getTargetFragment()).getResult(bundle);
        }
    }
}
