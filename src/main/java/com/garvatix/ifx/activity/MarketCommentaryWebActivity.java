package com.garvatix.ifx.activity;

import android.content.Context;
import android.content.Intent;

/**
 * A market commentary or analysis page opened from the market commentary screen, with a back
 * button to return there.
 */
public class MarketCommentaryWebActivity extends WebViewActivity
{
    public static void start(Context context, String title, String url)
    {
        Intent intent = new Intent(context, MarketCommentaryWebActivity.class);
        intent.putExtra(TITLE, title);
        intent.putExtra(URL, url);
        intent.putExtra(SHOW_BACK_BUTTON, true);
        context.startActivity(intent);
    }
}
