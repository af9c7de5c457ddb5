package ru.pelrevel.full.hfpager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;

/**
 * Yes/no confirmation dialog. It passes the directory and the three tags set through SetItems back
 * to the host activity.
 */
@SuppressWarnings("deprecation")
public class DeleteFolderAlertDialogFragment extends DialogFragment
{
	public interface OnKeyListener
	{
		void OnDfDialogKeyPressed(int key, File dirToDelete, String tag1, String tag2, String tag3);
	}
	
	OnKeyListener	kListener;

    private File dirToDelete=null;
    private String tag1=null;
    private String tag2=null;
    private String tag3=null;

	/**
	 * The host activity must implement OnKeyListener, or attaching fails with a
	 * ClassCastException.
	 */
	@Override
    public void onAttach(Activity activity)
	{
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try
        {
            // Instantiate the OnKeyListener so we can send events to the host
            kListener = (OnKeyListener) activity;
        }
        catch (ClassCastException e)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement OnKeyListener");
        }
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String	messageText, yesText, noText;
		// a re-created fragment gets the directory and tags back from its saved state
		if (savedInstanceState != null)
			SetItems((File) savedInstanceState.getSerializable("dir_to_delete"), savedInstanceState.getString("tag1"),
					savedInstanceState.getString("tag2"), savedInstanceState.getString("tag3"));
    	
		// Missing arguments fall back to the literal defaults, so the dialog still shows without a
		// Bundle of texts.
		messageText = getArguments().getString("message_text", "???");
		yesText = getArguments().getString("yes_text", "Yes");
		noText = getArguments().getString("no_text", "No");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(messageText).setPositiveButton(yesText, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// 1 means yes and 0 means no. The values passed are whatever SetItems stored,
					// or null if it was never called.
					kListener.OnDfDialogKeyPressed(1, dirToDelete, tag1, tag2, tag3);
				}
		}).setNegativeButton(noText, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					kListener.OnDfDialogKeyPressed(0, dirToDelete, tag1, tag2, tag3);
				}
		});
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putSerializable("dir_to_delete", dirToDelete);
		outState.putString("tag1", tag1);
		outState.putString("tag2", tag2);
		outState.putString("tag3", tag3);
	}

    /**
     * Call this before show(): the values live in plain fields, saved with the fragment's state
     * so that a re-created fragment keeps them.
     */
    public void SetItems(File f, String t1, String t2, String t3)
    {
        dirToDelete=f;
        tag1=t1;
        tag2=t2;
        tag3=t3;
        return;
    }

}
