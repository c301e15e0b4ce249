/*
 * Shows the screen titles in a plain ListView built in code, with no layout file, and starts the
 * activity at the same index when an item is tapped.
 */
package com.solrivo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens and opens the one picked. The screens name it as their
 * parent in R.array.activity_000_classes.
 */
public class LauncherActivity extends AppCompatActivity {
    /**
     * Must match TITLES in length and order, because the tapped list position indexes this array
     * directly.
     */
    private static final Class<?>[] SCREENS = {
            Audio579888.class,
            Audio579970.class,
            Audio580950.class,
            Audio580974.class,
            Audio591077.class,
            Audio591083.class,
            Audio591088.class,
            Audio591102.class,
            Audio591106.class,
            Audio612260.class,
            Audio612263.class,
    };
    /**
     * Resolved to strings in onCreate; index i names the screen SCREENS[i].
     */
    private static final int[] TITLES = {
            R.string.Audio579888_activity_title,
            R.string.Audio579970_activity_title,
            R.string.Audio580950_activity_title,
            R.string.Audio580974_activity_title,
            R.string.Audio591077_activity_title,
            R.string.Audio591083_activity_title,
            R.string.Audio591088_activity_title,
            R.string.Audio591102_activity_title,
            R.string.Audio591106_activity_title,
            R.string.Audio612260_activity_title,
            R.string.Audio612263_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        // The ListView is created here and set as the whole content view, so the screen has no
        // layout resource.
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from the adapter built on TITLES and is used unchanged as the
                // index into SCREENS.
                startActivity(new Intent(LauncherActivity.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
