package ru.pelrevel.full.hfpager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.io.File;

/**
 * This class's purpose is to show a list of items as alert,
 * each item with a predefined value and with a predefined text displayed
 *
 *  example of usage:
 *      FragmentManager fm = getFragmentManager();
 *      DialogFragment lad = new ListAlertDialogFragment();
 *          lad.show(fm, "list_alert_dialog_fragment");
 *          final File checkMeFile = new File("/path/file.filename");
 *          ((ListAlertDialogFragment) lad).SetItems( checkMeFile,"tag1","tag2","tag3" );
 *          Bundle args = new Bundle();
 *          args.putString("list_title", "File\r\n\r\n" + checkMeFile.getAbsolutePath() + "\r\n\r\n does not exist!" );
 *          args.putString("cancel_text", "Cancel");
 *          args.putString("items_count", "3"); // text items-count as string
 *          args.putString("items_text_0", "Create Folder");
 *          args.putString("items_text_1", "Download File");
 *          args.putString("items_text_2", "Get Help & Chat");
 *          args.putString("items_val_0", "createfolder");
 *          args.putString("items_val_1", "download");
 *          args.putString("items_val_2", "help");
 *          lad.setArguments( args );
 */
public class ListAlertDialogFragment extends DialogFragment {

    // inter-communication
    public interface OnItemClickListener {
        /**
         * Called with itemIdx -1 and itemVal "cancel" when the negative button is pressed,
         * otherwise with the list position and its items_val_ value; the file and tags are the
         * ones last passed to SetItems.
         */
        void OnListAlertDialogClick(int itemIdx, String itemVal, File fileToHandle, String sTag1, String sTag2, String sTag3);
    }

    OnItemClickListener cListener;

    private File fileToHandle = null;
    // user tags
    private String tag1 = null;
    private String tag2 = null;
    private String tag3 = null;

    private int itemsCount = 2;// by default

    private String[] itemsText = null;
    private String[] itemsVal = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach( activity );
        try {
            // The host activity must implement OnItemClickListener; any other activity fails here
            // with a ClassCastException that names it.
            cListener = (OnItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException( activity.toString()
                    + " must implement OnItemClickListener" );
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // a re-created fragment gets the file and tags back from its saved state
        if( savedInstanceState != null )
            SetItems( (File) savedInstanceState.getSerializable("file_to_handle"), savedInstanceState.getString("tag1"),
                    savedInstanceState.getString("tag2"), savedInstanceState.getString("tag3") );

        String strItemsCount = getArguments().getString("items_count","2");
        String strTitle = getArguments().getString("list_title","Your choices are:");
        String strCancel = getArguments().getString("cancel_text","Cancel");

        // Integer.decode also accepts hex ("0x3") and octal ("03") forms; text it cannot parse
        // gives one item, not the default of 2.
        try { itemsCount = Integer.decode(strItemsCount); }catch( Exception ee ) { itemsCount=1;}
        // Zero or a negative count is raised to 1, so the dialog always lists at least one item.
        if( itemsCount<1 ) itemsCount=1;
        itemsText = new String[itemsCount];
        itemsVal = new String[itemsCount];
        for( int i=0; i< itemsCount; i++ ){
            // A missing key falls back to a generated text and value, e.g. index 2 gives "Item 2"
            // and "Item2" (the value has no space).
            itemsText[i] = getArguments().getString("items_text_"+i,"Item "+i);
            itemsVal[i]  = getArguments().getString("items_val_"+i,"Item"+i);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
            builder.setTitle( strTitle );
            builder.setItems( itemsText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int pos) {
                    // pos indexes itemsText, which has the same length as itemsVal, so it is
                    // always a valid index here.
                    cListener.OnListAlertDialogClick(pos, itemsVal[pos], fileToHandle, tag1, tag2, tag3);
                }
            } )
            .setNegativeButton( strCancel
                    , new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    cListener.OnListAlertDialogClick(-1, "cancel", fileToHandle, tag1, tag2, tag3);
                }
            } );

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState( outState );
        outState.putSerializable("file_to_handle", fileToHandle);
        outState.putString("tag1", tag1);
        outState.putString("tag2", tag2);
        outState.putString("tag3", tag3);
    }

    // callback from other activity method
    public void SetItems( File fileToHandle, String tag1, String tag2, String tag3 ){
        // The values are read only when an item or Cancel is clicked, so calling this after show()
        // still reaches the listener, as the class example does.
        this.fileToHandle = fileToHandle;
        this.tag1 = tag1;
        this.tag2 = tag2;
        this.tag3 = tag3;
    }


}
