/*
 * Feeds a list of one row per hour, each row showing six coloured beacon marks. Hours supplies the
 * row label and Marks holds six codes per row. RefreshList swaps both arrays and redraws the list.
 * Since getCount is fixed at 25, Hours needs at least 25 entries and Marks at least 150.
 */
package ru.pelrevel.full.hfpager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Адаптер списка истории маяков: по строке на час, по 6 отметок в строке.
 */


public class BeaconHistoryAdapter extends BaseAdapter
{
    private int[] Hours;
    /**
     * Flat array of mark codes, six per row: row 2 reads Marks[12] through Marks[17].
     */
    private byte[] Marks;
    private LayoutInflater mLayoutInflater;

    public BeaconHistoryAdapter(Context act, int[] hours, byte[] marks)
    {
        super();
        mLayoutInflater = LayoutInflater.from(act);
        Hours = hours;
        Marks = marks;
    }

    public void RefreshList(int[] hours, byte[] marks)
    {
        Hours = hours;
        Marks = marks;
        notifyDataSetChanged();  // обновить список
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        // A recycled row is reused when given; otherwise a new one is inflated without attaching
        // it to parent.
        if (view == null)
            view = mLayoutInflater.inflate(R.layout.row_bh, null);

        TextView ttl = (TextView) view.findViewById(R.id.bh_title);
           // Pads single-digit hours, so 7 becomes "07:00" and 14 stays "14:00".
           if (Hours[position] < 10)
               ttl.setText("0" + Hours[position] + ":00");
           else
               ttl.setText(Hours[position] + ":00");

        ImageView bc[] = new ImageView[6];
        bc[0] = (ImageView) view.findViewById(R.id.iviewBeaconHistory0);
        bc[1] = (ImageView) view.findViewById(R.id.iviewBeaconHistory1);
        bc[2] = (ImageView) view.findViewById(R.id.iviewBeaconHistory2);
        bc[3] = (ImageView) view.findViewById(R.id.iviewBeaconHistory3);
        bc[4] = (ImageView) view.findViewById(R.id.iviewBeaconHistory4);
        bc[5] = (ImageView) view.findViewById(R.id.iviewBeaconHistory5);

        for  (int i=0; i<6; i++)
        {
            byte cl = Marks[(position * 6) + i];
            // Code 0 shows no beacon, 1 yellow, 2 green, and any other value white.
            if (cl == 0)
                bc[i].setImageResource(R.drawable.beacon_none);
            else if (cl == 1)
                bc[i].setImageResource(R.drawable.beacon_yellow);
            else if (cl == 2)
                bc[i].setImageResource(R.drawable.beacon_green);
            else
                bc[i].setImageResource(R.drawable.beacon_white);
        }

        return view;
    }

    @Override
    public int getCount() {
        // The row count is constant and does not follow the array lengths.
        return 25;
    }

    @Override
    public Object getItem(int position) {
        // No item objects are exposed; callers work with the position, which is also the id.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
