/*
 * Shows the start screen as a list of the titles from home_section_titles. A tap on row n starts
 * the activity named by entry n of home_section_classes, so both arrays must keep the same order
 * and length.
 */
package com.mivorio.dev804224.app927803;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * "Activity 000", the start screen: lists the sections by title and opens the one tapped. Up from
 * a section returns here (activity_000_classes).
 */
public class HomeActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
    private String[] classNames;

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        classNames = getResources().getStringArray(R.array.home_section_classes);
        ListView list = (ListView) findViewById(R.id.sections);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.home_section_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The class name is resolved in this app's package. A name with no declared activity makes
        // startActivity throw ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
