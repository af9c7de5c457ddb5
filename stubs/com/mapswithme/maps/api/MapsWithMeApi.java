/*
 * Stand-in for the offline-maps app's API library (not served by Maven Central): shows a point
 * in the maps app when one answers its view intent, else the library's install prompt.
 */
package com.mapswithme.maps.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import java.util.Locale;

public class MapsWithMeApi {

    public static void showPointOnMap(final Activity caller, double lat, double lon, String name) {
        String url = String.format(Locale.ROOT, "mapswithme://map?v=1&ll=%1$.6f,%2$.6f&n=%3$s",
                lat, lon, Uri.encode(name));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(caller.getPackageManager()) != null) {
            caller.startActivity(intent);
            return;
        }

        View view = caller.getLayoutInflater().inflate(R.layout.dlg_install_mwm, null);
        final AlertDialog dialog = new AlertDialog.Builder(caller)
                .setMessage(R.string.mwm_should_be_installed)
                .setView(view)
                .create();
        Button pro = (Button) view.findViewById(R.id.btn_pro);
        pro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                caller.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(caller.getString(R.string.url_pro))));
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
