/*
 * onCreate reads the intent extras, builds the path label, the optional OK button and the list,
 * then opens START_PATH, or the root folder when that extra is absent. openFolder keeps the shown
 * folder in mFolder and refills the adapter from it. A tap uses mFolder to tell the up entry, a
 * folder name ending in a slash, or a file apart, and returnPath finishes with that path.
 */
package com.lamerman;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the com.lamerman FileDialog library, which no registry serves: an activity that
 * lists the subfolders of START_PATH and its files whose endings are in FORMAT_FILTER, lets the
 * user go into a folder and up, and returns the picked file as RESULT_PATH with RESULT_OK. With
 * CAN_SELECT_DIR the OK button returns the folder shown. SELECTION_MODE is not read.
 */
public class FileDialog extends Activity {
    private static final String UP = "../";

    private File mFolder;
    private String[] mFormatFilter;
    private TextView mTextPath;
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFormatFilter = getIntent().getStringArrayExtra("FORMAT_FILTER");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mTextPath = new TextView(this);
        layout.addView(mTextPath);
        if (getIntent().getBooleanExtra("CAN_SELECT_DIR", false)) {
            Button buttonSelectDir = new Button(this);
            buttonSelectDir.setText(android.R.string.ok);
            buttonSelectDir.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnPath(mFolder);
                }
            });
            layout.addView(buttonSelectDir);
        }
        ListView listView = new ListView(this);
        listView.setId(android.R.id.list);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = mAdapter.getItem(position);
                if (name.equals(UP))
                    openFolder(mFolder.getParentFile());
                else if (name.endsWith("/"))
                    openFolder(new File(mFolder, name.substring(0, name.length() - 1)));
                else
                    returnPath(new File(mFolder, name));
            }
        });
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        String startPath = getIntent().getStringExtra("START_PATH");
        openFolder(new File(startPath == null ? "/" : startPath));
    }

    // Folders first, marked with "/", then the files that match the filter.
    private void openFolder(File folder) {
        mFolder = folder;
        mTextPath.setText(folder.getPath());
        List<String> folders = new ArrayList<String>();
        List<String> files = new ArrayList<String>();
        File[] list = folder.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isDirectory())
                    folders.add(f.getName() + "/");
                else if (matchesFilter(f.getName()))
                    files.add(f.getName());
            }
        }
        Collections.sort(folders, String.CASE_INSENSITIVE_ORDER);
        Collections.sort(files, String.CASE_INSENSITIVE_ORDER);
        mAdapter.clear();
        if (folder.getParentFile() != null)
            mAdapter.add(UP);
        mAdapter.addAll(folders);
        mAdapter.addAll(files);
    }

    private boolean matchesFilter(String name) {
        if (mFormatFilter == null)
            return true;
        String lower = name.toLowerCase();
        for (String ending : mFormatFilter) {
            if (lower.endsWith("." + ending.toLowerCase()))
                return true;
        }
        return false;
    }

    private void returnPath(File file) {
        Intent result = new Intent();
        result.putExtra("RESULT_PATH", file.getPath());
        setResult(RESULT_OK, result);
        finish();
    }
}
