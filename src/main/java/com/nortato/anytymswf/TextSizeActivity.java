/*
 * Lets the user pick a text size from five fixed values. onCreate checks the row equal to the
 * incoming int_font_size extra, which defaults to 24; a tap only stores the size, and the back
 * icon returns it in int_font_size with RESULT_OK.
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

public class TextSizeActivity extends AppCompatActivity {
    List<String> fontSizes = new ArrayList<>();

    /**
     * Size returned to the caller; replaced by the incoming extra in onCreate.
     */
    public int fontSize = 24;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        setContentView(R.layout.activity_font);

        CustomToolBar toolbar = findViewById(R.id.fontActivitybar);
        setSupportActionBar(toolbar);

        toolbar.setToolBarTitle("Text size");
        toolbar.setToolBarLeftIcon(getResources().getDrawable(R.drawable.back));
        toolbar.setToolBarPopupThem(R.style.ToolBarPopupThem);
        toolbar.setToolBarRightIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info));

        toolbar.setToolBarTitleColor(Color.WHITE);

        toolbar.setToolBarTitleSize(24);

        // Only this handler calls setResult, so leaving any other way gives the caller
        // RESULT_CANCELED and no size.
        toolbar.setToolBarLeftIconListener(v -> {
            Intent intent = new Intent(TextSizeActivity.this,SettingNewActivity.class);
            intent.putExtra("int_font_size", fontSize);
            setResult(RESULT_OK, intent);
            finish();
        });

        ListView listView = findViewById(R.id.fontlistview);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Positions map to sizes in the order the rows are added below, 13, 14, 18, 24, 36, so
            // the two lists must change together.
            if(position == 0){
                fontSize = 13;
            } else if(position == 1){
                fontSize = 14;
            } else if(position == 2){
                fontSize = 18;
            } else if(position == 3){
                fontSize = 24;
            } else if(position == 4){
                fontSize = 36;
            }
        });

        Intent intent = getIntent();

        // A value not among the five, such as 20, leaves no row checked and is returned unchanged
        // if the user leaves without tapping.
        fontSize = intent.getIntExtra("int_font_size", 24);

        fontSizes.add("13");
        fontSizes.add("14");
        fontSizes.add("18");
        fontSizes.add("24");
        fontSizes.add("36");

        ArrayAdapter listAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, fontSizes);
        listView.setAdapter(listAdapter);

        if(fontSize == 13){
            listView.setItemChecked(0, true);
        } else if(fontSize == 14){
            listView.setItemChecked(1, true);
        } else if(fontSize == 18){
            listView.setItemChecked(2, true);
        } else if(fontSize == 24){
            listView.setItemChecked(3, true);
        } else if(fontSize == 36){
            listView.setItemChecked(4, true);
        }
    }
}
