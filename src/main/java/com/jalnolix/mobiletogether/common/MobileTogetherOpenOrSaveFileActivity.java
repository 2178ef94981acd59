package com.jalnolix.mobiletogether.common;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jalnolix.mobiletogether.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user choose a file to open or a place to save one (extras OpenMode, CurrentDirectory,
 * FileExtensionsLowerCase: extensions separated by "|", empty for any, and SaveFileName). The
 * directory's folders and files are listed; a folder is opened, a file is chosen. The result
 * intent carries the chosen path as "FilePath".
 */
public class MobileTogetherOpenOrSaveFileActivity extends MobileTogetherActivityBase {
    static final String RESULT_PATH = "FilePath";

    File directory;
    ListView list;
    EditText fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean openMode = getIntent().getBooleanExtra("OpenMode", true);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (!openMode) {
            fileName = new EditText(this);
            fileName.setText(getIntent().getStringExtra("SaveFileName"));
            Button save = new Button(this);
            save.setText(R.string.saved_button);
            save.setOnClickListener(v -> choose(new File(directory, fileName.getText().toString().trim())));
            layout.addView(fileName);
            layout.addView(save);
        }
        list = new ListView(this);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        show(new File(getIntent().getStringExtra("CurrentDirectory")));
    }

    /** Lists the folder: ".." first (unless it is the top), then its folders, then the files that match. */
    void show(File folder) {
        directory = folder;
        directory.mkdirs();
        setTitle(folder.getAbsolutePath());
        String extensions = getIntent().getStringExtra("FileExtensionsLowerCase");
        List<String> filter = extensions == null || extensions.isEmpty() ? null : Arrays.asList(extensions.split("\\|"));
        final List<File> entries = new ArrayList<>();
        if (folder.getParentFile() != null)
            entries.add(folder.getParentFile());
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files)
                if (file.isDirectory())
                    entries.add(file);
            for (File file : files) {
                String name = file.getName().toLowerCase(Locale.ROOT);
                if (file.isFile() && (filter == null || filter.contains(name.substring(name.lastIndexOf('.') + 1))))
                    entries.add(file);
            }
        }
        List<String> names = new ArrayList<>();
        for (File entry : entries)
            names.add(entry.equals(folder.getParentFile()) ? ".." : entry.isDirectory() ? entry.getName() + "/" : entry.getName());
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            File entry = entries.get(position);
            if (entry.isDirectory())
                show(entry);
            else if (fileName != null)
                fileName.setText(entry.getName());
            else
                choose(entry);
        });
    }

    void choose(File file) {
        setResult(RESULT_OK, new Intent().putExtra(RESULT_PATH, file.getAbsolutePath()));
        finish();
    }
}
