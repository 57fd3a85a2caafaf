/*
 * Keeps the screen on, full screen and in landscape, then shows a single-choice list of the widths
 * 1 to 5. The caller's "int_line_size" value, or 2 when it is absent, is checked in the list when
 * the screen opens. A tap on a row only changes lineSize; nothing is returned until the toolbar
 * back icon packs lineSize into the result and finishes. Leaving in any other way sets no result,
 * so the caller keeps its old width.
 */
package com.nortato.anytymswf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a line width of 1 to 5 and hands it back to the caller under "int_line_size". Only the
 * toolbar back icon sets a result.
 */
public class LineWidthActivity extends AppCompatActivity {
    List<String> lineSizes = new ArrayList<>();

    /**
     * Replaced in onCreate by the caller's value before any row can be tapped.
     */
    public int lineSize = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A window feature must be requested before setContentView adds content, so this call has
        // to stay above it.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // This sets the default night mode for the whole app process, not just this screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        setContentView(R.layout.activity_linewidth);

        CustomToolBar toolbar = findViewById(R.id.lineWidthActivitybar);
        setSupportActionBar(toolbar);

        toolbar.setToolBarTitle("Line width");
        toolbar.setToolBarLeftIcon(getResources().getDrawable(R.drawable.back));
        toolbar.setToolBarPopupThem(R.style.ToolBarPopupThem);
        toolbar.setToolBarRightIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info));

        toolbar.setToolBarTitleColor(Color.WHITE);

        toolbar.setToolBarTitleSize(24);

        toolbar.setToolBarLeftIconListener(v -> {
            Intent intent = new Intent(LineWidthActivity.this, SettingNewActivity.class);
            intent.putExtra("int_line_size", lineSize);
            setResult(RESULT_OK, intent);
            finish();
        });

        ListView listView = findViewById(R.id.lineWidthlistview);

        // Row n is width n + 1.
        listView.setOnItemClickListener((parent, view, position, id) -> lineSize = position + 1);

        // A value outside 1..5 still becomes lineSize but leaves no row checked, so back hands it
        // back unchanged unless a row is tapped first.
        lineSize = getIntent().getIntExtra("int_line_size", 2);

        for (int i = 1; i <= 5; i++) {
            lineSizes.add(Integer.toString(i));
        }

        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, lineSizes);
        listView.setAdapter(listAdapter);

        // Example: 3 checks row index 2, which is the row showing "3".
        if (lineSize >= 1 && lineSize <= 5) {
            listView.setItemChecked(lineSize - 1, true);
        }
    }
}
