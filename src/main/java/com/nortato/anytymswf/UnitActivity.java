/*
 * Lets the user pick a measurement unit among um, mm, mil and inch. onCreate checks the row whose
 * text equals the incoming string_unit extra, ignoring case; a tap stores that row's text and
 * shows it in a toast, and the back icon returns the stored unit in string_unit with RESULT_OK.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.List;

public class UnitActivity extends AppCompatActivity {
    List<String> units = new ArrayList<>();

    public String unit = "mm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        this.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        setContentView(R.layout.activity_unit);

        CustomToolBar toolbar = findViewById(R.id.unitActivitybar);
        setSupportActionBar(toolbar);

        toolbar.setToolBarTitle("Measure unit");
        toolbar.setToolBarLeftIcon(getResources().getDrawable(R.drawable.back));
        toolbar.setToolBarPopupThem(R.style.ToolBarPopupThem);
        toolbar.setToolBarRightIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info));

        toolbar.setToolBarTitleColor(Color.WHITE);

        toolbar.setToolBarTitleSize(24);

        toolbar.setToolBarLeftIconListener(v -> {
            Intent intent = new Intent(UnitActivity.this,SettingNewActivity.class);
            intent.putExtra("string_unit", unit);
            setResult(RESULT_OK, intent);
            finish();
        });

        ListView listView = findViewById(R.id.unitlistview);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The stored unit takes the list's own spelling, so an incoming "MM" comes back as
            // "mm" once a row is tapped.
            unit = units.get(position);
            Toast.makeText(getApplicationContext(), unit, Toast.LENGTH_SHORT).show();
        });

        Intent intent = getIntent();

        // Without a string_unit extra this is null, which overwrites the mm default;
        // equalsIgnoreCase then matches no row, and null is returned unless the user taps one.
        unit = intent.getStringExtra("string_unit");

        int i;
        units.add("um");
        units.add("mm");
        units.add("mil");
        units.add("inch");

        ArrayAdapter listAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, units);
        listView.setAdapter(listAdapter);

        // For an incoming "MM" the loop stops at i = 1; with no match i ends at 4 and nothing is
        // checked.
        for(i = 0; i < units.size(); i ++){
            if(units.get(i).equalsIgnoreCase(unit)){
                break;
            }
        }

        if(i != units.size()){
            listView.setItemChecked(i, true);
        }
    }
}
