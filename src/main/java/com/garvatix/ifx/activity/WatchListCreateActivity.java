/*
 * Watch-list naming screen variant that supplies its own layout and title, and returns the trimmed
 * name in createIntent under the watch_list_name extra.
 */
package com.garvatix.ifx.activity;

import android.content.Intent;
import android.os.Bundle;

import com.garvatix.ifx.R;

public class WatchListCreateActivity extends WatchListNameActivity
{

    @Override
    protected Intent createIntent()
    {
        // Trimmed, so "  Tech " is returned as "Tech".
        String watchListNameStr = nameText.getText().toString().trim();

        Intent i = new Intent();
        i.putExtra( "com.garvatix.ifx.intent_extra.watch_list_name", watchListNameStr );
        return i;
    }

    @Override
    protected void buildLayout( Bundle savedInstanceState ) {
        super.buildLayout(savedInstanceState);
        setTitle(R.string.create_new_watch_list);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.screen_watch_list_create;
    }
}
