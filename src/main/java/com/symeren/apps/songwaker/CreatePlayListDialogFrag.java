/*
 * Shows a dialog that either creates a playlist or renames an existing one, depending on the
 * fragment arguments. The arguments carry the current name under PL_NM and an edit flag under
 * ISPLAYING; with no arguments the dialog creates. For a non-empty name the button inserts or
 * updates through the shared MySqliteDb instance, then reports back to the host, which must be a
 * ScrollingActivity, and closes itself.
 */
package com.symeren.apps.songwaker;

import android.app.DialogFragment;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class CreatePlayListDialogFrag extends DialogFragment {
    private String parName;
    private boolean isEdit=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.create_plyl, container, false);
        getDialog().setTitle("Create PlayList");
        final MySqliteDb sql=MySqliteDb.getInstance(getActivity());
        final TextView playEditText = view.findViewById(R.id.plyText);

        final Button button = view.findViewById(R.id.nxtBut);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name does nothing and leaves the dialog open; a name of only spaces is
                // not empty, so it is accepted.
                if(!playEditText.getText().toString().isEmpty()) {
                    SQLiteDatabase db = sql.getWritableDatabase();

                    ContentValues values = new ContentValues();
                    values.put(ClassUtils.PL_NM, playEditText.getText().toString());

                    int id;
                    if(!isEdit) {
                        // insert returns the new row id, or -1 on failure; the playlist table's
                        // unique name rule skips a duplicate name.
                        id = (int) db.insert(ClassUtils.PLAYL_TB, null, values);
                        // If the insert fails, id stays at or below 0, so the later check also
                        // fails and the dialog stays open.
                        if (id > 0) {
                            ((ScrollingActivity) getActivity()).backDialog(playEditText.getText().toString());
                            getDialog().dismiss();
                            return;
                        }
                    }else{
                        // The row is found by the id of the original name passed in the arguments,
                        // not the typed text; id here is the count of rows changed.
                        id = db.update(ClassUtils.PLAYL_TB, values, ClassUtils.PL_ID+"=?", new String[]{""+sql.getPlayListId(parName)});

                    }
                    if (id > 0) {
                        ((ScrollingActivity) getActivity()).backDialog("");
                        getDialog().dismiss();
                    }
                }
            }
        });

        // The arguments are read after the listener is attached but before any click can happen,
        // so parName and isEdit are set by the time it runs.
        if(getArguments()!=null){
            parName=getArguments().getString(ClassUtils.PL_NM);
            playEditText.setText(parName);

            isEdit = getArguments().getBoolean(ClassUtils.ISPLAYING);
            if(isEdit){
                button.setText("Save");
            }
        }
        return view;
    }
}
