package com.galrimex.ya.syahidan.sholawat;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity
{
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar in the layout, the action bar comes from the theme and may be absent,
        // which is why the action bar is null-checked below.
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.show();
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            // The up arrow sends android.R.id.home to onOptionsItemSelected, which finishes the
            // activity.
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

            ab.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView tv = (TextView) findViewById(R.id.app_version);
        if (tv != null)
        {
            // The version name fills a format string that is then parsed as HTML, so markup in
            // that resource renders as styling.
            tv.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionHelper.getVersionName(this))));
        }

        // Developed by
        tv = (TextView) findViewById(R.id.app_developer);
        if (tv != null)
        {
            // The name is wrapped in bold tags before formatting, so it renders bold once
            // Html.fromHtml parses it.
            String devHtml = getString(R.string.about_dialog_developed_by, "<b>Sample Works</b>");
            tv.setText(Html.fromHtml(devHtml));
            tv.setVisibility(View.VISIBLE);
        }

        tv = (TextView) findViewById(R.id.build_version);
        if (tv != null)
        {
            tv.setText(getString(R.string.about_dialog_build_version, "5.0.12/446"));
        }

        tv = (TextView) findViewById(R.id.copyright);
        if (tv != null)
        {
            tv.setText(getString(R.string.about_dialog_copyright, "2018"));
        }

        View vw = findViewById(R.id.analytics_notice);
        if (vw != null)
        {
            vw.setVisibility(View.VISIBLE);
        }

        vw = findViewById(R.id.about_separator);
        if (vw != null)
        {
            vw.setVisibility(View.VISIBLE);
        }

        // These three views and custom_text below are hidden regardless of their visibility in the
        // layout.
        vw = findViewById(R.id.about_andromo);
        if (vw != null)
        {
            vw.setVisibility(View.GONE);
        }

        vw = findViewById(R.id.andromo_logo);
        if (vw != null)
        {
            vw.setVisibility(View.GONE);
        }

        vw = findViewById(R.id.andromo_banner);
        if (vw != null)
        {
            vw.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.custom_text);
        if (tv != null)
        {
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            this.finish();
        }

        // The home item still reaches the superclass after finish(), so the return value always
        // comes from the base handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
