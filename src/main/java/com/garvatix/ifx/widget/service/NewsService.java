/*
 * Drives the news home-screen widgets. It keeps one headline adapter per widget id, asks the
 * controller for headlines in the current category, and redraws the widgets when the listener
 * callback delivers them. Tapping the region button sends a dialog-show intent back to this
 * service, which builds a category dialog; each item carries its own pending intent, and picking
 * one stores the new category and requests data again. requestData clears the empty-view flag and
 * updateNewsList sets it again, so the "no news" view can appear only after a result has arrived.
 * The inner adapter builds each row, and a row click fills in the template intent that opens the
 * news browser.
 */
package com.garvatix.ifx.widget.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.RemoteViews;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ListNewsHeadlinesRequestDTO;
import com.garvatix.ciapi.core.dto.NewsDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.NewsBrowserActivity;
import com.garvatix.ifx.activity.NewsListActivity;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.controller.listener.NewsListListener;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.util.NewsDatabase;
import com.garvatix.ifx.widget.adapter.RemoteListAdapter;

import java.util.Arrays;
import java.util.List;

public class NewsService extends ThemeAwareListService implements NewsListListener {
    /**
     * The same action is set on the widget-level intents and on every row's fill-in intent, so the
     * list activity receives the same action whichever way it was opened.
     */
    public static final String ACTION_PICK_ACTIVITY_NEWS = "android.intent.action.PICKACTIVITY.NEWS";
    /**
     * False from each requestData call until updateNewsList delivers a result; updateEmptyView
     * shows the empty view only while this is true.
     */
    private boolean isEmptyViewEnabled = false;


    @Override
    public void onCreate() {
        super.onCreate();
        // Every widget known at creation gets a fresh, empty adapter; no data is fetched here,
        // that waits for requestData.
        int[] widgetsIds = getWidgetsIds();
        for (int appWidgetId : widgetsIds) {
            setListAdapter(appWidgetId, new NewsAdapter(getApplicationContext()));
        }
    }

    @Override
    protected boolean handleIntent(Intent data) {
        if ("android.appwidget.action.APPWIDGET_UPDATE.DIALOG_SHOW".equals(data.getAction())) {
            // If the inherited dialog field is already set, the intent is reported as unhandled
            // and no second dialog is built.
            if (dialog != null) {
                return false;
            }
            ThemeAwareService.Dialog dialog = new ThemeAwareService.Dialog();
            int[] appWidgetIds = getWidgetIds(data.getExtras());

            List<String> newsCategories = Arrays.asList(getResources().getStringArray(R.array.newsCategories));
            dialog.setHeader(getResources().getString(R.string.news_region_filter_label));
            dialog.addItems(newsCategories);

            // Each category gets its own action suffix because the pending intents share request
            // code 0. Intents that differ only in extras would resolve to one PendingIntent, and
            // FLAG_UPDATE_CURRENT would overwrite its extras. With categories A and B, both items
            // would then deliver customInfo B.
            for (int i = 0; i < newsCategories.size(); i++) {
                Intent intent = new Intent(getApplicationContext(), NewsService.class);
                intent.setAction("android.appwidget.action.APPWIDGET_UPDATE.DIALOG_SELECTED." + newsCategories.get(i));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
                intent.putExtra("customInfo", newsCategories.get(i));

                PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                dialog.setAction(newsCategories.get(i), pintent);
            }

            showDialog(dialog);
            Log.widget(TAG, "Handled - show news region dialog");

            return true;
        } else if (data.getAction() != null
                && data.getAction().contains("android.appwidget.action.APPWIDGET_UPDATE.DIALOG_SELECTED")) {
            // The chosen category is read from the customInfo extra, not parsed from the action
            // suffix.
            String newCategory = data.getExtras().getString("customInfo");
            String curCategory = getController().getNewsCategory();
            // Re-selecting the current category, or having no current category, skips the reload;
            // the dialog is dismissed either way.
            if (curCategory != null && newCategory != null && !curCategory.equals(newCategory)) {
                getController().setNewsCategory(newCategory);
                requestData(true);
            }
            dismissDialog();
            Log.widget(TAG, "Handled - select news region");
            return true;
        }
        return super.handleIntent(data);
    }



    @Override
    protected void requestData(boolean showLoading) {
        super.requestData(showLoading);
        // Reset after super so that stale results cannot show the empty view while a new request
        // is pending.
        isEmptyViewEnabled = false;
        // When paused, or when showLoading is false, no request is sent, but the widgets are still
        // invalidated so they redraw with the current state.
        if (!isPaused && showLoading) {
            ListNewsHeadlinesRequestDTO dto = new ListNewsHeadlinesRequestDTO();
            dto.setCategory(getController().getNewsCategory());
            // This service is passed as the listener, so the result comes back through
            // updateNewsList.
            getController().requestNewsList(dto, this);
        }
        invalidate(getWidgetsIds());
        Log.widget(TAG, "News requested");
    }

    @Override
    protected void onNewWidgetInit(int[] appWidgetIds) {
        super.onNewWidgetInit(appWidgetIds);
        // Only the new ids get new adapters, but the following requestData reloads and invalidates
        // every widget of this service.
        for (int appWidgetId : appWidgetIds) {
            setListAdapter(appWidgetId, new NewsAdapter(getApplicationContext()));
        }
        requestData(true);
    }

    @Override
    RemoteViews getDefaultView(int appWidgetId) {
        RemoteViews rView = super.getDefaultView(appWidgetId);
        // The region button opens the region dialog on every widget of this provider.
        Intent regionIntent = new Intent(this, NewsService.class);
        regionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        regionIntent.setAction(ACTION_DIALOG_SHOW);
        regionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(getProvider()));
        // Request code 0 matches the dialog items' pending intents, but the action differs, so
        // they stay separate PendingIntents.
        rView.setOnClickPendingIntent(R.id.regionButton, PendingIntent.getService(
                getApplicationContext(), 0, regionIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        return rView;
    }

    @Override
    RemoteViews onWidgetViewUpdate(int appWidgetId, RemoteViews rv) {
        RemoteViews views = super.onWidgetViewUpdate(appWidgetId, rv);
        // The region button's label always shows the controller's current category.
        views.setTextViewText(R.id.regionButton, getController().getNewsCategory());
        Log.d(TAG, "Indicator visibility set to " + isLoadingIndicatorVisible());
        views.setInt(com.dralevan.investforex.R.id.indicator, "setVisibility",
                (isLoadingIndicatorVisible() ? View.VISIBLE : View.GONE));
        views.setInt(R.id.WidgetRefreshButton, "setVisibility", (isNavPanelVisible() ? View.VISIBLE : View.GONE));
        enableNavPanelIfPossible(views);
        // Empty-view visibility is decided per widget from that widget's own adapter.
        updateEmptyView(appWidgetId, rv);
        return views;
    }

    @Override
    public PendingIntent getDefaultWidgetAction(int appWidgetId) {
        Intent result = new Intent(this, NewsListActivity.class);
        result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        result.setAction(ACTION_PICK_ACTIVITY_NEWS);

        // The extra is added only when the news list is the configured initial screen, so the
        // activity can tell it was opened as the start screen.
        if (ActivityHelper.getInitialScreen(this) == NewsListActivity.class) {
            result.putExtra("initialScreenFlag", true);
        }

        // The widget id is used as the request code, so each widget keeps its own PendingIntent
        // even though the intents are otherwise equal.
        return PendingIntent.getActivity(getApplicationContext(), appWidgetId, result,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected Class getProxyServiceClass() {
        return NewsListProxyService.class;
    }

    @Override
    public void updateNewsList(NewsDTO[] result) {
        int[] ids = getWidgetsIds();
        Log.widget(TAG, "News list updated with " + result.length + " news");

        for (int appWidgetId : ids) {
            // The cast relies on every adapter having been set by this service as a NewsAdapter.
            NewsAdapter adapter = (NewsAdapter) getListAdapter(appWidgetId);
            if (adapter == null) {
                Log.w(TAG, "No adapter found for widget id:" + appWidgetId
                        + ", impossible to update news list");
                continue;
            }
            updateAdapter(result, adapter);
        }

        // Set only after all adapters are filled. For example, zero headlines leaves a count of 0,
        // and updateAdapter has hidden the indicator, so the next view update shows the empty
        // view.
        isEmptyViewEnabled = true;
        invalidate(ids);
    }

    private void updateAdapter(NewsDTO[] result, NewsAdapter adapter) {
        if (adapter == null) {
            return;
        }
        // Change notifications are off while clearing and refilling, so the list is not reported
        // as changed once per item; they are turned back on before dataSetChange runs.
        adapter.setNotifyOnChange(false);
        adapter.clear();

        for (NewsDTO newsDTO : result) {
            adapter.add(newsDTO);
        }
        setLoadingIndicatorVisible(false);
        setNavPanelVisible(true);
        int[] ids = getWidgetsIds();
        adapter.setNotifyOnChange(true);
        // Each call to updateAdapter notifies every widget id, not only the widget that owns this
        // adapter.
        if (ids.length > 0) {
            for (int appWidgetId : ids) {
                dataSetChange(appWidgetId);
            }
        }
    }

    private void updateEmptyView(int appWidgetId, RemoteViews rv) {
        ListAdapter liAdapter = getListAdapter(appWidgetId);
        // The empty view shows only when the list is empty or missing, a result has arrived, and
        // loading has finished; in every other case it is hidden.
        if ((liAdapter == null || liAdapter.getCount() == 0) && isEmptyViewEnabled && !isLoadingIndicatorVisible()) {
            rv.setInt(android.R.id.empty, "setVisibility", View.VISIBLE);
        } else {
            rv.setInt(android.R.id.empty, "setVisibility", View.INVISIBLE);
        }
    }

    @Override
    public PendingIntent getWidgetAction(int appWidgetId) {
        // Same as the default action, but without the initial-screen extra.
        Intent result = new Intent(this, NewsListActivity.class);
        result.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        result.setAction(ACTION_PICK_ACTIVITY_NEWS);
        return PendingIntent.getActivity(getApplicationContext(), appWidgetId, result,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onHandleWork(Intent data) {
        onHandleIntent(data);
    }

    public static void enqueueWork(Context context, Intent intent) {
        // The job id is the same on every call, so all work enqueued for this service shares one
        // id.
        enqueueWork(context, NewsService.class, 54, intent);
    }

    private void onHandleIntent(Intent data) {
    }

    @Override
    protected PendingIntent getPendingIntentTemplate(int appWidgetId) {
        // This template is merged with each row's fill-in intent, which supplies the action, flags
        // and news extras.
        Intent result = new Intent(this, NewsBrowserActivity.class);
        return PendingIntent.getActivity(getApplicationContext(), appWidgetId, result,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_screen_news;
    }

    /**
     * Builds widget list rows from NewsDTO items, using drawables resolved from the service's
     * theme.
     */
    private class NewsAdapter extends ArrayAdapter<NewsDTO> implements RemoteListAdapter {
        static final int NEWS_ROW_ID = R.layout.widget_news_row;
        private boolean newsInitialScreenFlag;
        private int oddDrawable;
        private int evenDrawable;
        private int readDrawableId;
        private int unreadDrawableId;

        NewsAdapter(Context context) {
            super(context, NEWS_ROW_ID);
            // Drawables are resolved once, here, so a theme change reaches only adapters created
            // afterwards.
            applyListAttr();
            if (ActivityHelper.getInitialScreen(context) == NewsListActivity.class) {
                newsInitialScreenFlag = true;
            }
        }

        private void applyListAttr() {
            // The indices are positions within the styleable arrays; 0 is the fallback resource id
            // when an attribute is unset.
            TypedArray attrs = obtainStyledAttributes(R.styleable.MarketsListStyledAttrs);
            evenDrawable = attrs.getResourceId(12, 0);
            oddDrawable = attrs.getResourceId(13, 0);
            attrs.recycle();

            TypedArray newsAttrs = obtainStyledAttributes(R.styleable.NewsAttrs);
            readDrawableId = newsAttrs.getResourceId(7, 0);
            unreadDrawableId = newsAttrs.getResourceId(9, 0);
            newsAttrs.recycle();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews row = getInflater().inflate(NEWS_ROW_ID);
            // An out-of-range position, for example after the list shrank between count and fetch,
            // gets the loading row instead.
            if (position >= 0 && position < getCount()) {
                NewsDTO item = getItem(position);

                // A null item gives blank title and date text rather than failing.
                row.setTextViewText(R.id.news_cell_title, item != null ? item.getHeadline() : "");
                row.setTextViewText(
                        R.id.news_cell_date,
                        item != null ? Common.formatDateTime(item.getPublishDate().getTime(), getContext()) : ""
                );
                // Read state is looked up in NewsDatabase by the item itself; unread items show
                // the unread drawable.
                if (NewsDatabase.getInstance().contains(item)) {
                    row.setImageViewResource(R.id.news_not_read, readDrawableId);
                } else {
                    row.setImageViewResource(R.id.news_not_read, unreadDrawableId);
                }

                // Rows alternate backgrounds: position 0 uses the even drawable, position 1 the
                // odd one.
                row.setInt(R.id.container, "setBackgroundResource", position % 2 == 0 ? evenDrawable : oddDrawable);
                row.setOnClickFillInIntent(R.id.container, getItemAction(position));
            } else {
                row = getLoadingView();
            }
            return row;
        }

        /**
         * The fill-in intent carries the clicked position and a copy of the whole list, so the
         * opened screen can page through all headlines.
         */
        Intent getItemAction(int position) {
            Intent i = new Intent();
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(ACTION_PICK_ACTIVITY_NEWS);
            i.putExtra("com.garvatix.ifx.intent_extra.news_item_selected_id", position);
            // The array is sized and filled from the service's getListAdapter() without a widget
            // id, not from this adapter instance.
            NewsDTO[] newsDTOS = new NewsDTO[NewsService.this.getListAdapter().getCount()];
            ListAdapter listAdapter = NewsService.this.getListAdapter();
            for (int j = 0; j < listAdapter.getCount(); j++) {
                newsDTOS[j] = ((NewsDTO) listAdapter.getItem(j));
            }
            i.putExtra("com.garvatix.ifx.intent_extra.news_items_id", newsDTOS);
            i.putExtra("modeType", "region");
            if (newsInitialScreenFlag) {
                i.putExtra("initialScreenFlag", true);
            }

            return i;
        }

        @Override
        public RemoteViews getLoadingView() {
            // The loading row is the same row layout, with no text or images set.
            return getInflater().inflate(NEWS_ROW_ID);
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDestroy() {
        }
    }
}
