/*
 * Gives a PreferenceActivity an AppCompat action bar and theme by handing each content, menu,
 * title and lifecycle call to one AppCompatDelegate, created on first use. The delegate must be
 * told of lifecycle events in step with the activity: its view factory and onCreate before
 * super.onCreate, and the post-create, resume, start, stop, configuration and destroy events right
 * after the framework's own handling.
 */
package com.garvatix.ifx.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import com.garvatix.ifx.R;

/**
 * A PreferenceActivity with an action bar: every call that AppCompat must see goes through an
 * AppCompatDelegate, so the settings screens look like the rest of the app.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    /**
     * Created by getDelegate on first use, so every forwarding method below shares this one
     * delegate.
     */
    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory must be installed before super.onCreate can inflate anything, so that
        // AppCompat's inflater handles views from the start.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Content goes through the delegate, which places it inside AppCompat's decor with the
        // action bar; calling super would bypass that.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Forwarded so the support action bar shows the new title too.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getDelegate().onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Routed to the delegate so the support action bar rebuilds its menu.
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * These screens have no connection indicator in their action bar, so the missing connection is
     * told in a toast.
     */
    public void flashConnectionState() {
        Toast.makeText(this, R.string.disconnected, Toast.LENGTH_SHORT).show();
    }

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // Passing null means no AppCompatCallback receives action mode start and finish
            // events.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
