/*
 * Shows a dialog for composing a message to a correspondent, with request, resend, gateway and GPS
 * flags, and passes the result to the hosting activity through OnMsgEnteredListener when OK is
 * pressed. The fields toStr, msgStr, iReq, iResend, iViaGates and iAddGps hold the dialog state.
 * SetItems fills them before showing, onCreateDialog restores them from saved state, onStart looks
 * up the views and writes the fields into them, and onPause reads the views back so
 * onSaveInstanceState stores current edits. On OK the text may get an encoded GPS code appended
 * and an "@" prefix before the listener is called.
 */
package ru.pelrevel.full.hfpager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class TxDialogFragment extends DialogFragment
{
    /**
     * Callback to the host activity. The flags arrive as 0 or 1, except addGps, which stays -1
     * when no location fix was available. The target is the trimmed field text, and msg is the
     * final text after GPS and prefix processing.
     */
    public interface OnMsgEnteredListener {
        public void OnMsgEntered(int req, int resend, int viaGates, int addGps, String to, String msg);
    }

    /**
     * Set in onAttach and called only from the OK button handler.
     */
    OnMsgEnteredListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the listener fails here with a clearer message, at
            // attach time rather than at the first OK.
            mListener = (OnMsgEnteredListener) activity;

        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMsgEnteredListener");
        }
    }
    /**
     * Until SetItems or restored state replaces it, onStart writes "0" into the target field.
     */
    private String toStr ="0";
    private String msgStr = "";
    private int iReq = 0;// Request packet
    private int iResend = 0;// Resend packet
    private int iViaGates = 0;// Dup through gates
    /**
     * Once -1, the value is kept by onPause and the OK handler, since both update it only when it
     * is >= 0; only SetItems with a fix present replaces it.
     */
    private int iAddGps = 0;// Add GPS: -1 (no location), 0 or 1
    /**
     * View references stay null until onStart finds them, which is why onPause and onResume check
     * each one for null.
     */
    EditText msgText = null;
    EditText toText = null;

    CheckBox cbReq = null;
    CheckBox cbResend = null;
    CheckBox cbDupViaGates = null;
    CheckBox cbAddGps = null;

    Button gpsButton1 = null;
    Button gpsButton2 = null;
    Button buttonKeyb1 = null;
    Button buttonKeyb2 = null;
    Button buttonKeyb3 = null;
    Button buttonKeyb4 = null;
//------------------------------------------------------------------------------------------------
    public void SetItems(int req, int resend, int viaGates, int addGps, String sTo, String sMsg)
    {
        iReq = req;
        iResend = resend;
        iViaGates = viaGates;
        // Without a fix, the caller's addGps is ignored and -1 is stored, so the GPS checkbox
        // starts unchecked. Call this before the dialog is shown, because onStart copies these
        // fields into the views.
        if(GpsService.getLastLocation() == null) {
            iAddGps = -1;
        } else {
            iAddGps = addGps;
        }

        toStr = sTo;
        msgStr = sMsg;
    }
//------------------------------------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        // a re-created dialog gets the fields back from its saved state
        if(savedInstanceState != null) {
            // The array order is req, resend, viaGates, addGps, matching onSaveInstanceState.
            // Going through SetItems rechecks the fix, so a saved 1 becomes -1 if the fix is gone.
            int[] flags = savedInstanceState.getIntArray("tx_flags");
            SetItems(flags[0], flags[1], flags[2], flags[3], savedInstanceState.getString("tx_to"), savedInstanceState.getString("tx_msg"));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The inflated view is not kept; every later lookup goes through getDialog().findViewById.
        builder.setView(inflater.inflate(R.layout.fragment_tx_dialog, null))

               .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                   public void onClick(DialogInterface dialog, int id) {
                       // The views are fetched again from the live dialog so the handler reads the
                       // current widgets.
                       toText = (EditText) TxDialogFragment.this.getDialog().findViewById(R.id.etCorrCallsign);
                       msgText = (EditText) TxDialogFragment.this.getDialog().findViewById(R.id.etTxMessage);

                       cbReq = (CheckBox) TxDialogFragment.this.getDialog().findViewById(R.id.checkBoxRq);
                       cbResend = (CheckBox) TxDialogFragment.this.getDialog().findViewById(R.id.checkBoxResend);
                       cbDupViaGates = (CheckBox)TxDialogFragment.this.getDialog().findViewById(R.id.cbDupViaGates);
                       cbAddGps = (CheckBox)TxDialogFragment.this.getDialog().findViewById(R.id.cbAddGps);

                       int reqCheck = 0;
                       int resendCheck = 0;
                       int viaGatesCheck = 0;

                       if(cbReq.isChecked() == true)
                           reqCheck = 1;

                       if(cbResend.isChecked() == true)
                           resendCheck = 1;
                       // Resend forces request. For example, resend checked and request unchecked
                       // gives req=1, resend=1.
                       if(resendCheck == 1) {
                           reqCheck = resendCheck;//resend implies request
                       }
                       if(cbDupViaGates.isChecked() == true)
                           viaGatesCheck = 1;

				       // количество и смысл значений: -1, 0 и 1
                       if(iAddGps >= 0) {
                           if(cbAddGps.isChecked() == true)
                               iAddGps = 1;
                           else
                               iAddGps = 0;
                       }
                       msgStr = msgText.getText().toString().trim();

                       //добавляем в msgStr данные GPS (если iAddGps >0 и
                       // если текст короткий и не начинается с = или не начинается с # с игнорированием 2го символа, если он '(').
                       // если не пустое - добавляем '\n' + GPS код в конец msgStr
                       if(iAddGps > 0) {
                           int msgLen = msgStr.length();
                           // A GPS code is appended only when the trimmed text is at most 203
                           // characters long.
                           if(msgLen <= 203) {
                               char c0 = 0;
                               if(msgLen > 0)
                                   c0 = msgStr.charAt(0);
                               // The text must not start with '='. A lone "#" is rejected, and a
                               // text starting with '#' passes only if its second character is
                               // '('. So "hello" and "#(x" pass, "#x" fails, and an empty text
                               // passes (c0 is 0).
                               if(c0 != '=' && (msgLen >= 2 || c0 != '#') && (msgLen <= 1 || c0 != '#' || msgStr.charAt(1) == '(')) {
                                   Location loc = GpsService.getLastLocation();
                                   if(loc != null) {
                                       double currLat = loc.getLatitude();
                                       double currLon = loc.getLongitude();
                                       double currAcc = loc.getAccuracy();
                                       // The fix time is converted from milliseconds to seconds
                                       // for the encoder.
                                       long currTime = loc.getTime() / 1000;
                                       String sGps;
                                       TGps64 tg64 = new TGps64();
                                       sGps = tg64.Encode(MainActivity.getMyId(), currTime, currLat, currLon, currAcc);

                                       // Encoded results shorter than 23 characters are dropped
                                       // and the message is sent without GPS.
                                       if(sGps.length() >= 23) {
                                           // The CRLF separator is added only when there is text
                                           // before the code, so an empty message becomes the bare
                                           // GPS code.
                                           msgStr += (msgLen > 0 ? "\r\n" : "") + sGps;
                                       }
                                   }//if(loc != null)
                               }//if(c0 != '=' ...
                           }//if(msgLen <=
                       }//if iAddGps > 0

                       //Also add JNOS prefix if TO is numeric and MSG does not start with >, = or @ (or a # command)
                       if(cbDupViaGates.isChecked() == true && msgStr.length() >= 1)
                       {
                           // The prefix is applied only when the target parses to a number from 1
                           // to 64999.
                           int to = NativeLib.atoi(toText.getText().toString().trim());
                           if(to >= 1 && to <= 64999)
                           {
                               char c0 = msgStr.charAt(0);
                               // This applies the same '#' rule as the GPS step and also skips
                               // texts starting with '>', '=' or '@'. It runs after the GPS
                               // append, so the prefix lands before the whole text: "12 ok"
                               // becomes "@0 12 ok", "+5" becomes "@0 +5", and "hi" becomes "@hi".
                               if(c0 != '>' && c0 != '=' && c0 != '@' && (msgStr.length() >= 2 || c0 != '#') && (msgStr.length() <= 1 || c0 != '#' || msgStr.charAt(1) == '(')) {
                                   boolean bDig = false;
                                   if((c0 >= '0' && c0 <= '9') || (c0 == '+') || (c0 == '-'))
                                       bDig = true;
                                   if(bDig)
                                       msgStr = "@0 " + msgStr;//message starts with a digit or sign: add "@0 "
                                   else
                                       msgStr = "@" + msgStr;
                               }
                           }//if to properly numerical
                       }//if JNOS

                       // The target is read fresh from the field, trimmed, rather than taken from
                       // toStr.
                       mListener.OnMsgEntered(reqCheck,
                                              resendCheck,
                                              viaGatesCheck,
                                              iAddGps,
                                              toText.getText().toString().trim(),
                                              msgStr);
                   }
               })

               .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                   // Cancel has no action; the AlertDialog closes itself and the listener is not
                   // called.
                   public void onClick(DialogInterface dialog, int id) {
                   }
               });

        return builder.create();
    }
//------------------------------------------------------------------------------------------------
    @Override
    public void onPause()
    {
        // Copies the view state back into the fields, so onSaveInstanceState and a later onStart
        // or onResume see the user's current edits.
        super.onPause();
        if(msgText != null)
            msgStr = msgText.getText().toString().trim();
        if(toText != null)
            toStr = toText.getText().toString().trim();
        if(cbReq != null) {
            if (cbReq.isChecked() == true)
                iReq = 1;
            else
                iReq = 0;
        }
        if(cbResend != null) {
            if (cbResend.isChecked() == true)
                iResend = 1;
            else
                iResend = 0;
        }
        if(cbDupViaGates != null)
        {
            if (cbDupViaGates.isChecked() == true)
                iViaGates = 1;
            else
                iViaGates = 0;
        }
        // A -1 from a missing fix is preserved, so a disabled, unchecked box never turns it into
        // 0.
        if(iAddGps >= 0 && cbAddGps != null) {
            if(cbAddGps.isChecked() == true)
                iAddGps = 1;
            else
                iAddGps = 0;
        }
    }
//------------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys and the array order must match what onCreateDialog reads back.
        outState.putIntArray("tx_flags", new int[] {iReq, iResend, iViaGates, iAddGps});
        outState.putString("tx_to", toStr);
        outState.putString("tx_msg", msgStr);
    }
//------------------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        // Writes the fields back into the views. On a first show onStart has already done this, so
        // the values are set a second time.
        super.onResume();

        if(msgText != null) {
            // Trimmed here, while onStart writes msgStr as stored.
            msgText.setText(msgStr.trim());
        }
        if(toText != null) {
            toText.setText(toStr.trim());
        }
        if(cbReq != null) {
            if(iReq != 0)
                cbReq.setChecked(true);
            else
                cbReq.setChecked(false);
        }
        if(cbResend != null) {
            if(iResend != 0)
                cbResend.setChecked(true);
            else
                cbResend.setChecked(false);
        }

        if(cbDupViaGates != null){
            if(iViaGates != 0)
                cbDupViaGates.setChecked(true);
            else
                cbDupViaGates.setChecked(false);
        }
        if(cbAddGps != null){
            if(iAddGps > 0)
                cbAddGps.setChecked(true);
            else//-1 or 0
                cbAddGps.setChecked(false);
        }
    }
//------------------------------------------------------------------------------------------------
    @Override
    public void onStart()
    {
        super.onStart();
        // Lookups need the dialog built in onCreateDialog and are repeated on each start, which
        // replaces any stale references.
        toText = (EditText) TxDialogFragment.this.getDialog().findViewById(R.id.etCorrCallsign);
        msgText = (EditText) TxDialogFragment.this.getDialog().findViewById(R.id.etTxMessage);

        cbReq = (CheckBox) TxDialogFragment.this.getDialog().findViewById(R.id.checkBoxRq);
        cbResend = (CheckBox) TxDialogFragment.this.getDialog().findViewById(R.id.checkBoxResend);
        cbDupViaGates = (CheckBox)TxDialogFragment.this.getDialog().findViewById(R.id.cbDupViaGates);
        cbAddGps = (CheckBox)TxDialogFragment.this.getDialog().findViewById(R.id.cbAddGps);
        if(cbAddGps != null) {
            // With no fix, GPS is marked unavailable (-1), and the box is cleared and disabled so
            // it cannot be ticked.
            if(GpsService.getLastLocation() == null) {
                iAddGps = -1;
                cbAddGps.setChecked(false);
                cbAddGps.setEnabled(false);
            }
        }

        //add GPS coordinates to the beginning of the msgString
        gpsButton1 = (Button) TxDialogFragment.this.getDialog().findViewById(R.id.buttonAddGps1);
        gpsButton2 = (Button) TxDialogFragment.this.getDialog().findViewById(R.id.buttonAddGps2);

        buttonKeyb1 = (Button) TxDialogFragment.this.getDialog().findViewById(R.id.buttonKeyb1);
        buttonKeyb2 = (Button) TxDialogFragment.this.getDialog().findViewById(R.id.buttonKeyb2);
        buttonKeyb3 = (Button) TxDialogFragment.this.getDialog().findViewById(R.id.buttonKeyb3);
        buttonKeyb4 = (Button) TxDialogFragment.this.getDialog().findViewById(R.id.buttonKeyb4);

        if(gpsButton1 != null) {
            if(GpsService.getLastLocation() == null)
                gpsButton1.setEnabled(false);
            // Prepends the plain coordinates to the text, and is disabled up front when there is
            // no fix.
            gpsButton1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Location loc = GpsService.getLastLocation();
                    if(loc == null) {
                        return ;
                    }
                    // Disabled after the first use, so the coordinates cannot be prepended twice
                    // while the dialog is showing.
                    gpsButton1.setEnabled(false);

                    double currLat = loc.getLatitude();
                    double currLon = loc.getLongitude();

                    String sGps = "";
                    // A fix older than 300000 ms (5 minutes) is marked "=X"; a newer one is marked
                    // "=x".
                    if(System.currentTimeMillis() - loc.getTime() > 300000) {// fix older than 5 minutes
                        sGps += "=X";
                    }
                    else {
                        sGps += "=x";
                    }
                    // A null locale means no localization, so the decimal separator is always '.'.
                    // For example, a fresh fix at 55.75, 37.62 with text "hi" gives
                    // "=x55.75000,37.62000,hi".
                    sGps += String.format((java.util.Locale) null,"%1$.5f,%2$.5f,", currLat, currLon);

                    if(sGps.length() > 0) {
                        String sMsg = msgText.getText().toString().trim();
                        sGps += sMsg;
                        msgText.setText(sGps);
                        msgStr = sGps;
                    }
                }
            });
        }

        if(gpsButton2 != null) {
            if(GpsService.getLastLocation() == null) {
                gpsButton2.setEnabled(false);
            } else {
                gpsButton2.setEnabled(true);
            }
            // Appends the same encoded code the OK path uses. The button stays enabled, so each
            // tap appends another code.
            gpsButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Location loc = GpsService.getLastLocation();
                    if(loc == null) {
                        return ;
                    }
                    double currLat = loc.getLatitude();
                    double currLon = loc.getLongitude();
                    double currAcc = loc.getAccuracy();
                    long currTime = loc.getTime() / 1000;
                    String sGps;
                    TGps64 tg64 = new TGps64();
                    sGps = tg64.Encode(MainActivity.getMyId(), currTime, currLat, currLon, currAcc);

                    // Short encodings are ignored here too, matching the 23-character check in the
                    // OK path.
                    if(sGps.length() < 23) {
                        return ;
                    }
                    String sMsg = msgText.getText().toString().trim();
                    // Unlike the OK path, the CRLF separator is added even when the text is empty.
                    sMsg += "\r\n" + sGps;
                    msgText.setText(sMsg);

                    msgStr = sMsg;
                }
            });
        }

        if(buttonKeyb1 != null) {
            // Each of the four keyboard buttons inserts, at the cursor, one of the leading
            // characters that the OK handler checks for.
            buttonKeyb1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    msgText.getText().insert(msgText.getSelectionStart(), ">");
                    msgStr = msgText.getText().toString().trim();// keep msgStr in sync with the edit field
                }
            });
        }
        if(buttonKeyb2 != null) {
            buttonKeyb2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    msgText.getText().insert(msgText.getSelectionStart(), "=");
                    msgStr = msgText.getText().toString().trim();// keep msgStr in sync with the edit field
                }
            });
        }
        if(buttonKeyb3 != null) {
            buttonKeyb3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    msgText.getText().insert(msgText.getSelectionStart(), "@");
                    msgStr = msgText.getText().toString().trim();// keep msgStr in sync with the edit field
                }
            });
        }
        if(buttonKeyb4 != null) {
            buttonKeyb4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    msgText.getText().insert(msgText.getSelectionStart(), "#");
                    msgStr = msgText.getText().toString().trim();// keep msgStr in sync with the edit field
                }
            });
        }

        // The stored flags are written into the checkboxes here, whether they came from SetItems
        // or from restored state.
        if(iReq != 0)
            cbReq.setChecked(true);
        else
            cbReq.setChecked(false);
        if(iResend != 0)
            cbResend.setChecked(true);
        else
            cbResend.setChecked(false);
        if(iViaGates != 0)
            cbDupViaGates.setChecked(true);
        else
            cbDupViaGates.setChecked(false);
        // Both 0 and -1 leave the box unchecked; only 1 checks it.
        if(iAddGps > 0)
            cbAddGps.setChecked(true);
        else //0 or -1:
            cbAddGps.setChecked(false);

        // Restores the target and message into the edit fields last, after the GPS buttons may
        // have changed msgStr.
        toText.setText(toStr);
        msgText.setText(msgStr);
    }
//------------------------------------------------------------------------------------------------
}
