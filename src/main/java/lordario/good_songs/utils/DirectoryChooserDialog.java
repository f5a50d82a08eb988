/*
 * Shows an AlertDialog listing the subfolders of a current folder. chooseDirectory builds the list
 * view and dialog once; enter then refills the shared subDirs list in place and retitles the
 * dialog. Item taps and the optional new-folder button both go through enter. OK hands the folder
 * last entered to the ChosenDirectoryListener.
 */
package lordario.good_songs.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import lordario.good_songs.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// lists the folders of the current folder: a tap enters one, ".." goes up, OK hands the current one on
public class DirectoryChooserDialog {

    public interface ChosenDirectoryListener {
        void onChosenDir(String chosenDir);
    }

    /**
     * Listed first whenever the current folder has a parent.
     */
    private static final String UP = "..";

    private final Context context;
    private final ChosenDirectoryListener listener;
    /**
     * Read only inside chooseDirectory, so it must be set before that call.
     */
    private boolean newFolderEnabled = true;
    private File currentDir;
    private final List<String> subDirs = new ArrayList<>();
    private ArrayAdapter<String> listAdapter;
    private AlertDialog dialog;

    public DirectoryChooserDialog(Context context, ChosenDirectoryListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setNewFolderEnabled(boolean newFolderEnabled) {
        this.newFolderEnabled = newFolderEnabled;
    }

    public void chooseDirectory(String dir) {
        // Falls back to the external storage root when dir is null or is not an existing folder.
        currentDir = dir == null || !new File(dir).isDirectory() ? Environment.getExternalStorageDirectory() : new File(dir);
        // The adapter wraps subDirs itself, so enter's clear-and-add followed by
        // notifyDataSetChanged updates the list on screen.
        listAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, subDirs);
        ListView listView = new ListView(context);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String name = subDirs.get(position);
            // ".." only appears when a parent exists, so getParentFile is not null here.
            enter(UP.equals(name) ? currentDir.getParentFile() : new File(currentDir, name));
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(currentDir.getAbsolutePath())
                .setView(listView)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onChosenDir(currentDir.getAbsolutePath()))
                .setNegativeButton(android.R.string.cancel, null);
        if (newFolderEnabled) {
            // Given a null listener for now; the real handler is attached after show.
            builder.setNeutralButton(R.string.new_folder, null);
        }
        dialog = builder.create();
        dialog.show();
        // getButton returns null before show. Replacing the button's click listener also bypasses
        // the dialog's automatic dismiss.
        if (newFolderEnabled) {
            // creating a folder enters it and keeps the dialog open
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> {
                File folder = new File(currentDir, context.getString(R.string.new_folder));
                // An existing folder with that name is entered again. If mkdir fails, for example
                // because of a plain file with that name, nothing happens.
                if (folder.isDirectory() || folder.mkdir()) enter(folder);
            });
        }
        // Must run after dialog and listAdapter are assigned, because enter uses both.
        enter(currentDir);
    }

    private void enter(File dir) {
        currentDir = dir;
        subDirs.clear();
        // listFiles gives null for an unreadable folder; the list then shows only "..".
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) subDirs.add(file.getName());
            }
        }
        // Case-sensitive String order ("B" before "a"). Sorting before inserting ".." keeps ".."
        // at the top.
        Collections.sort(subDirs);
        // A root such as "/" has no parent and gets no "..".
        if (dir.getParentFile() != null) subDirs.add(0, UP);
        listAdapter.notifyDataSetChanged();
        dialog.setTitle(dir.getAbsolutePath());
    }
}
