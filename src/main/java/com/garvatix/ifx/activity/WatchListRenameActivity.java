/*
 * Renames an existing watch list using the rename layout and title. The field is filled with the
 * current name once per fresh start, and oldName is read from the intent on every resume so done()
 * can treat an unchanged name as a cancel.
 */
package com.garvatix.ifx.activity;

import android.content.Intent;
import android.os.Bundle;

import com.garvatix.ifx.R;

public class WatchListRenameActivity extends WatchListNameActivity
{
    /**
     * True only when the screen was not restored from saved state, so a restored screen keeps the
     * user's edited text instead of the original name.
     */
    private boolean initialNamePending;

    @Override
    public void onPostResume()
    {
        super.onPostResume();
        oldName = (String) getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.watch_list_name");
        if (initialNamePending)
        {
            nameText.setText(oldName);
            initialNamePending = false;
        }
    }

    @Override
    protected Intent createIntent()
    {
        String name = nameText.getText().toString().trim();
        Intent data = new Intent();
        data.putExtra("com.garvatix.ifx.intent_extra.watch_list_name", name);
        // The index passes through unchanged so the caller knows which list to rename.
        data.putExtra("com.garvatix.ifx.intent_extra.watch_list_index", getIntent().getSerializableExtra("com.garvatix.ifx.intent_extra.watch_list_index"));
        return data;
    }

    @Override
    protected void buildLayout(Bundle savedInstanceState)
    {
        super.buildLayout(savedInstanceState);
        initialNamePending = savedInstanceState == null;
        setTitle(R.string.rename_watch_list);
    }

    @Override
    protected int getContentViewId()
    {
        return R.layout.screen_watch_list_rename;
    }
}
