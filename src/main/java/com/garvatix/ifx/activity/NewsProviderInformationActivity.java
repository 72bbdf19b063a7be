/*
 * Shows a fixed news-provider information layout, hides the email menu item, and treats the action
 * bar's up button as back.
 */
package com.garvatix.ifx.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;

public class NewsProviderInformationActivity extends ThemeLanguageAwareActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checks the session after the base activity is created.
        ActivityHelper.checkIfSessionAlive(this);
    }

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_news_provider_information);

        setTitle(R.string.news_provider_information_title);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void prepareOptionsMenu(final Menu menu) {
        super.prepareOptionsMenu(menu);

        // The email item is always hidden on this screen.
        ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up acts like back; any other item goes to the base class.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
