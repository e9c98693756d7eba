/*
 * List adapter over File objects that renders each one as a text view showing the file name, with
 * a folder or file icon on its left. The files list is package-visible, so FileListFragment can
 * clear it or swap in a loader's result and then call notifyDataSetChanged; the adapter itself
 * never changes it.
 */
package com.ralvera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FileAdapter extends BaseAdapter {

    public FileAdapter(Context ctx) {
        inflater = LayoutInflater.from(ctx);
    }

    public final File getFile(int position) {
        return files.get(position);
    }

    public final int getCount() {
        return files.size();
    }

    public final Object getItem(int position) {
        return getFile(position);
    }

    public final long getItemId(int position) {
        // IDs are simply positions, so they change whenever the list is replaced.
        return position;
    }

    /**
     * A recycled view is reused as it is. The view is cast to TextView whether it is new or
     * recycled, so the root of the file layout must be a TextView.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(AppResources.LayoutRes.file, parent, false);
        } else {
            view = convertView;
        }

        TextView label = (TextView) view;
        File file = getFile(position);
        label.setText(file.getName());
        label.setCompoundDrawablesWithIntrinsicBounds(file.isDirectory() ? folderIcon : fileIcon, 0, 0, 0);

        return view;
    }

    List<File> files = new ArrayList();
    private final LayoutInflater inflater;
    private static final int folderIcon = AppResources.DrawableRes.ic_folder;
    private static final int fileIcon = AppResources.DrawableRes.ic_file;

}
