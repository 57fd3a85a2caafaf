/*
 * Lets the user pick red, green or blue from a single-choice list and returns the choice to the
 * caller as the "int_color" extra when the toolbar back icon is tapped. The incoming "int_color"
 * extra (red if absent) seeds selectedColor and the pre-checked row. Row clicks overwrite
 * selectedColor, and the back-icon handler reads it when building the result. Leaving any other
 * way sets no result here.
 */
package com.nortato.anytymswf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ColorActivity extends AppCompatActivity {

    List<String> colorNames = new ArrayList<String>();
    /**
     * Holds an android.graphics.Color int; the list only assigns RED, GREEN or BLUE, but the
     * incoming extra may carry any int.
     */
    public int selectedColor = Color.RED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window features are requested before setContentView because the framework rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_color);

        CustomToolBar toolBar = findViewById(R.id.colorActivitybar);
        setSupportActionBar(toolBar);
        toolBar.setToolBarTitle("Measure color");
        toolBar.setToolBarLeftIcon(getResources().getDrawable(R.drawable.back));
        toolBar.setToolBarPopupThem(R.style.ToolBarPopupThem);
        toolBar.setToolBarRightIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info));
        toolBar.setToolBarTitleColor(Color.WHITE);
        toolBar.setToolBarTitleSize(24);

        toolBar.setToolBarLeftIconListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setResult delivers this intent to whichever activity started this one, whatever
                // component is named in it; only the extra matters to the receiver.
                Intent intent = new Intent(ColorActivity.this, SettingNewActivity.class);
                intent.putExtra("int_color", selectedColor);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        final ListView listView = findViewById(R.id.colorlistview);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order the names are added below (0 red, 1 green, 2 blue),
                // so the two lists must change together.
                switch (position) {
                    case 0:
                        selectedColor = Color.RED;
                        break;
                    case 1:
                        selectedColor = Color.GREEN;
                        break;
                    case 2:
                        selectedColor = Color.BLUE;
                        break;
                }
            }
        });

        Intent intent = getIntent();
        // This overwrites the field default before any click can arrive, since clicks are
        // delivered only after onCreate returns.
        selectedColor = intent.getIntExtra("int_color", Color.RED);

        colorNames.add("Red");
        colorNames.add("Green");
        colorNames.add("Blue");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, colorNames);
        listView.setAdapter(adapter);

        // Maps the colour back to its row. An unlisted value, e.g. yellow, checks no row and stays
        // in selectedColor, so it is returned unchanged unless a row is tapped.
        switch (selectedColor) {
            case Color.RED:
                listView.setItemChecked(0, true);
                break;
            case Color.GREEN:
                listView.setItemChecked(1, true);
                break;
            case Color.BLUE:
                listView.setItemChecked(2, true);
                break;
        }

    }

}
