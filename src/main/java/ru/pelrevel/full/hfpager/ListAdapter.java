/*
 * Shows a list of folders in which each open folder is followed by its children. buildRows
 * flattens folders into rows, keeping rowIsChild in step, and runs again after every open, close
 * or refresh before the list view is told to redraw. Taps on folders toggle them open or closed,
 * and getView indents child rows.
 */
package ru.pelrevel.full.hfpager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Адаптер списка сообщений: папки по датам, под открытой папкой - её файлы.
 */
public class ListAdapter extends BaseAdapter
{
    private ArrayList<Item> folders;
    /**
     * Membership is tested with contains and remove, so it depends on Item equality.
     */
    private ArrayList<Item> openFolders = new ArrayList<Item>();
    private ArrayList<Item> rows = new ArrayList<Item>();
    /**
     * Always the same length as rows: entry i tells whether row i is a child.
     */
    private ArrayList<Boolean> rowIsChild = new ArrayList<Boolean>();
    private LayoutInflater mLayoutInflater;

    public ListAdapter(Context context, ArrayList<Item> items)
    {
        super();
        mLayoutInflater = LayoutInflater.from(context);
        folders = items;
        buildRows();
    }

    private void buildRows()
    {
        rows.clear();
        rowIsChild.clear();
        for (Item folder : folders)
        {
            rows.add(folder);
            rowIsChild.add(false);
            if (openFolders.contains(folder))
            {
                for (Item child : folder.getChilds())
                {
                    rows.add(child);
                    rowIsChild.add(true);
                }
            }
        }
    }

    /**
     * A tap on a folder opens it, or closes it when it is open; a tap on a file does nothing.
     */
    public void clickOnItem(int position)
    {
        // Child rows and out-of-range positions are ignored. Example: folders A and B, A open with
        // a1 and a2, give rows A, a1, a2, B; a tap on row 0 closes A, leaving A, B.
        if (position < 0 || position >= rows.size() || rowIsChild.get(position))
            return;
        Item folder = rows.get(position);
        // remove returns false when the folder was closed, and then it is opened.
        if (!openFolders.remove(folder))
            openFolders.add(folder);
        buildRows();
        notifyDataSetChanged();
    }

    public Item clickLongOnItem(int position)
    {
        return rows.get(position);
    }

    /**
     * Re-reads the open folders, so that new files show.
     */
    public void refreshList()
    {
        buildRows();
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return rows.size();
    }

    @Override
    public Object getItem(int position)
    {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are row positions, so they shift whenever a folder opens or closes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        if (view == null)
            view = mLayoutInflater.inflate(R.layout.row_item, parent, false);

        Item item = rows.get(position);
        ImageView icon = (ImageView) view.findViewById(R.id.row_icon);
        TextView title = (TextView) view.findViewById(R.id.row_title);
        icon.setImageResource(item.getIconResource());
        title.setText(item.getTitle());
        // Files stand indented under their folder
        int indent = rowIsChild.get(position) ? 48 : 0;
        // The left padding is set every time because a recycled view may still carry another row's
        // indent.
        view.setPadding(indent, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        return view;
    }
}
