/*
 * Builds the start list from four string resources. A tap is matched to a destination by its row
 * position alone: the audio screen, the HTML screen, the store link through
 * Market236989.runIntent, or the About screen.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The first screen: a list that opens the audio screen, the web page, the store link and the
 * About screen.
 */
public class MainActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order of these entries must match the cases in onListItemClick, which only looks at
        // the position.
        String[] entries = {
            getString(R.string.Audio281937_activity_title),
            getString(R.string.Html81117_activity_title),
            getString(R.string.Market236989_activity_title),
            getString(R.string.about_dialog_title, getString(R.string.app_name))
        };
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        switch (position) {
            case 0:
                startActivity(new Intent(this, Audio281937.class));
                break;
            case 1:
                startActivity(new Intent(this, Html81117.class));
                break;
            case 2:
                new Market236989().runIntent(this);
                break;
            // Position 3, and any position past it, opens the About screen.
            default:
                startActivity(new Intent(this, AndromoAboutActivity.class));
                break;
        }
    }
}
