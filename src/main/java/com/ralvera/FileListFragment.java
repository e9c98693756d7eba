/*
 * Lists the files of one directory through FileAdapter and FolderLoader, and hands the file at a
 * chosen position to the activity, which must implement Callbacks. newInstance stores the
 * directory under the "path" key. a(Bundle) reads that key from h(), or falls back to the external
 * storage directory, and creates the adapter. c(Bundle) attaches the adapter and passes ID 0 and
 * this fragment to o().a. a_(int) builds a FolderLoader for the current path, and a(Loader,
 * Object) swaps the loaded list into the adapter.
 */
package com.ralvera;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.util.List;
import android.app.ListFragment;
import android.app.LoaderManager;

public final class FileListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {

    public FileListFragment() {
    }

    public static FileListFragment newInstance(String path) {
        FileListFragment fragment = new FileListFragment();
        Bundle arguments = new Bundle();
        arguments.putString("path", path);
        fragment.e(arguments);
        return fragment;
    }

    /**
     * Empties the adapter's current list in place and notifies it, so the list shows nothing until
     * new data is swapped in.
     */
    public final void a() {
        FileAdapter adapterGuard = adapter;
        adapterGuard.files.clear();
        adapterGuard.notifyDataSetChanged();
    }

    /**
     * The cast happens here, so a host that does not implement Callbacks fails at once with a
     * ClassCastException naming the activity, rather than later when a file is chosen.
     */
    public final void a(Activity activity) {
        super.a(activity);
        try {
            callbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException((new StringBuilder(String.valueOf(activity.toString()))).append(" must implement FileListFragment.Callbacks").toString());
        }
    }

    public final void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        adapter = new FileAdapter(i());
        boolean hasArgs = h() != null;
        // With no bundle from h(), the path is the absolute path of external storage. With a
        // bundle that lacks the "path" key, getString gives null.
        path = hasArgs ? h().getString("path") : Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Nothing happens when the list has no adapter. Otherwise path is set to the chosen file
     * before the callback runs, so a loader created afterwards by a_ uses that file's path.
     */
    public final void a(ListView l, int position) {
        FileAdapter fileAdapter = (FileAdapter) l.getAdapter();
        if (fileAdapter != null) {
            final File selected = fileAdapter.getFile(position);
            path = selected.getAbsolutePath();
            callbacks.onFileSelected(selected);
        }
    }

    @SuppressWarnings("unchecked")
    public final void a(Loader loader, Object data) {
        List<File> files = (List<File>) data;
        FileAdapter adapter1 = adapter;
        // The adapter takes the loader's list object itself, not a copy.
        adapter1.files = files;
        adapter1.notifyDataSetChanged();
        if (m()) {
            d(true);
            return;
        } else {
            v_();
            return;
        }
    }

    public final Loader<List<File>> a_(int id) {
        return new FolderLoader(i(), path);
    }

    public final void c(Bundle savedInstanceState) {
        a(a(AppResources.StringRes.empty_directory));
        a(adapter);
        d(false);
        o().a(0, this);
        super.c(savedInstanceState);
    }

    private Callbacks callbacks;
    private String path;
    private FileAdapter adapter;

    public static interface Callbacks {

        public abstract void onFileSelected(File file);

    }

}
