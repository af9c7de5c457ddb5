/*
 * Shows a yes/no confirmation whose message and button labels come from the fragment's arguments,
 * and reports the choice to the host activity. onAttach stores the activity as the listener, and
 * onCreateDialog's button handlers call it with 1 for yes and 0 for no.
 */
package ru.pelrevel.full.hfpager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Диалог подтверждения с кнопками "да"/"нет"; выбор передаётся активности.
 */


public class AckGpsDialogFragment extends DialogFragment
{
    OnAckGpsListener aListener;


    public interface OnAckGpsListener
    {
        public void OnAckGpsKeyPressed(int key);
    }


    @Override
    public void onAttach(Activity a)
    {
        super.onAttach(a);
        try
        {
            // The cast fails as soon as the fragment attaches to an activity that lacks the
            // interface, rather than on the first button press.
            aListener = (OnAckGpsListener) a;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(a.toString() + " must implement OnAckGpsListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Missing keys fall back to "???", "Yes" and "No", but an arguments bundle must be set
        // before the dialog is created.
        String s = getArguments().getString("message_text", "???");
        String s_yes = getArguments().getString("yes_text", "Yes");
        String s_no = getArguments().getString("no_text", "No");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(s).setPositiveButton(s_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                aListener.OnAckGpsKeyPressed(1);
            };
        }).setNegativeButton(s_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                aListener.OnAckGpsKeyPressed(0);
            };
        });

       return builder.create();
    }


}
