/*
 * Shows the page titles from one string array in a list and, on a tap, starts the activity whose
 * class name sits at the same position in a second array, joined to the package name. The other
 * overrides set up the base class: a toolbar, no custom window colour, a start page rather than a
 * detail page, no reachable parent, and analytics type "Start".
 */
package com.mivorio.dev665280.app722722;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start, "activity 000": lists the pages by their titles and opens the one tapped. Every
 * page names it as its parent through R.array.activity_000_classes.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
        ListView list = (ListView) findViewById(R.id.page_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_page_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both arrays must list the pages in the same order, and this one must be at least as long
        // as the titles array, or a tap on a later row indexes past its end.
        String[] pages = getResources().getStringArray(R.array.activity_000_page_classes);
        // A class entry "Foo" at the tapped position starts the activity named by the package name
        // plus ".Foo".
        startActivity(new Intent().setClassName(this, getPackageName() + "." + pages[position]));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Start";
    }
}
