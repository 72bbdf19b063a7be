/*
 * Shows a list of videos fetched through the Controller and plays the selected one in a VideoView,
 * left paused just past its start. On a fresh start initView shows the progress bar and requests
 * data; the result arrives in updateReutersInsider, which drops entries without a data URL and
 * passes the rest to showVideos, which fills the adapter and loads the selected video. The
 * activity is registered as the Controller's listener only between onResume and onPause. After
 * recreation the list, the selection and the playback position come back from the saved state
 * bundle instead of a new request. In landscape, tapping the video toggles the list, and a Timer
 * task hides the list three seconds after it is shown or after a touch on it ends.
 */
package com.garvatix.ifx.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvatix.ciapi.core.dto.KalturaListItemResponseDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.recycle.ReutersInsiderAdapter;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.ReutersInsiderListener;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ReutersInsiderActivity extends ThemeLanguageAwareActivity implements ReutersInsiderListener, ReutersInsiderAdapter.ReuterItemClickListener, MediaPlayer.OnErrorListener {

    private static final String REQUESTED_DATA = "requested_data";
    private static final String SELECTED_ITEM = "selected_item";
    private static final String SPEND_TIME = "spend_time";
    /**
     * Passed to seekTo, which takes milliseconds, so a newly shown video is placed 1 ms in and
     * left paused.
     */
    private static final int FIRST_FRAME_TIME = 1;

    private VideoView videoView;
    private RecyclerView recyclerView;
    private ReutersInsiderAdapter adapter;
    private ProgressBar progressBar;

    /**
     * One Timer thread serves the whole activity; onPause only cancels the pending task, while
     * onDestroy cancels the Timer itself, after which scheduling on it throws
     * IllegalStateException.
     */
    private Timer timer = new Timer();
    /**
     * The single pending hide task; scheduleTimer replaces it, so at most one is queued.
     */
    private TimerTask timerTask;

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.activity_reuters_insider);

        setTitle(R.string.reuters_insider);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.reuters_insider);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        progressBar = (ProgressBar) findViewById(com.dralevan.investforex.R.id.progressBar);
        recyclerView = (RecyclerView) findViewById(com.dralevan.investforex.R.id.recyclerView);
        videoView = findViewById(R.id.videoView);
        // Playback errors go to onError, which moves the selection to the next item.
        videoView.setOnErrorListener(this);

        // Must run after the views are found, since it configures recyclerView and creates the
        // adapter that the callbacks and onSaveInstanceState rely on.
        initView(savedInstanceState);

        // The touch listeners and the first auto-hide exist only in landscape; in portrait the
        // list stays visible.
        if (isLandscape()) {
            initLandscapeViews();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending hide so it cannot fire while paused; purge drops cancelled tasks
        // from the Timer's queue.
        if (timerTask != null) {
            timerTask.cancel();
        }
        timer.purge();
        // Detaches the listener so results are not delivered to this activity while it is paused.
        Controller.getInstance().setReutersInsiderListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Controller.getInstance().setReutersInsiderListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Timer thread for good, so no further hide can be scheduled.
        timer.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        super.prepareOptionsMenu(menu);
        ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
    }


    @Override
    public void onBackPressed() {
        // Finishes directly, so both the up button and back close this screen.
        finish();
    }

    @Override
    public void updateReutersInsider(KalturaListItemResponseDTO[] results) {
        // After filtering, every entry has a data URL, so showVideos can safely load index 0 when
        // the list is not empty.
        ArrayList<KalturaListItemResponseDTO> valideData = clearUnexistingVideos(results);
        if (valideData.isEmpty()) {
            // With nothing playable, the progress bar is hidden and the adapter is left empty.
            showProgress(false);
            return;
        }
        showVideos(valideData, 0, FIRST_FRAME_TIME);
    }

    @Override
    public void itemClick(int position) {
        // The highlight is updated first, then the clicked item's URL is loaded paused at
        // FIRST_FRAME_TIME; position indexes the adapter's list.
        adapter.setSelectedItem(position);
        adapter.notifyDataSetChanged();
        showInVideoView(adapter.getListItems().get(position).getDataUrl(), FIRST_FRAME_TIME);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty list is saved; with an empty list REQUESTED_DATA is absent and
        // onRestoreInstanceState shows nothing.
        if (adapter.getItemCount() > 0) {
            outState.putSerializable(REQUESTED_DATA, adapter.getListItems());
            outState.putInt(SELECTED_ITEM, adapter.getSelectedItem());
            // The current playback position in ms is saved so the restored video can be sought to
            // the same point.
            outState.putInt(SPEND_TIME, videoView.getCurrentPosition());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            ArrayList<KalturaListItemResponseDTO> savedData = (ArrayList<KalturaListItemResponseDTO>)savedInstanceState.getSerializable(REQUESTED_DATA);
            // getInt returns 0 for a missing key, but both keys are written whenever the list is.
            int savedItemPosition = savedInstanceState.getInt(SELECTED_ITEM);
            int savedSpendTime = savedInstanceState.getInt(SPEND_TIME);

            if (savedData != null) {
                // For example, a saved selection of 2 and a position of 12500 reload item 2,
                // paused at 12.5 s.
                showVideos(savedData, savedItemPosition, savedSpendTime);
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
        // With 3 items and item 1 failing, the selection moves to item 2; on the last item nothing
        // changes. Returning true marks the error as handled, so VideoView shows no error dialog
        // of its own.
        if (adapter.getSelectedItem() + 1 < adapter.getItemCount()) {
            adapter.moveSelection(adapter.getSelectedItem() + 1);
            return true;
        }
        return true;
    }

    private void showInVideoView(String newURL, int spendTime) {
        videoView.setVideoURI(null);
        // With a null URL the view is only cleared and nothing new is loaded.
        if (newURL != null) {
            Uri uri = Uri.parse(newURL);
            videoView.setVideoURI(uri);
            // A new MediaController is created for each video and anchored to the video view.
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            // VideoView keeps a seek requested before preparation and applies it once the video is
            // prepared.
            videoView.seekTo(spendTime);
            if (videoView.canPause()) {
                videoView.pause();
            }
        }
    }

    private void showVideos(ArrayList<KalturaListItemResponseDTO> array, int selectedItem, int spendTime) {
        showProgress(false);
        adapter.setListItems(array);
        adapter.setSelectedItem(selectedItem);
        adapter.notifyDataSetChanged();
        // selectedItem must be a valid index into array; callers pass either 0 after filtering or
        // the saved index.
        showInVideoView(array.get(selectedItem).getDataUrl(), spendTime);
    }

    private void initView(Bundle savedInstanceState) {
        // Only a fresh start requests data; with a saved state the list is refilled by
        // onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            showProgress(true);
            Controller.getInstance().requestReutersInsider();
        }

        RecyclerView.LayoutManager layoutManager;
        if (isLandscape()) {
            // In landscape the list scrolls horizontally.
            layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        } else {
            layoutManager = new LinearLayoutManager(this);
        }
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ReutersInsiderAdapter(this);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void showProgress(boolean isVisible) {
        // The progress bar and the content are shown alternately, never together.
        progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        videoView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    private void initLandscapeViews() {
        // Each tap on the video toggles the list, and showing it restarts the three-second hide.
        // Returning false lets the VideoView handle the touch as well.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (recyclerView.getVisibility() == View.GONE) {
                        recyclerView.setVisibility(View.VISIBLE);
                        scheduleTimer();
                    } else {
                        recyclerView.setVisibility(View.GONE);
                    }
                }
                return false;
            }
        });
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                // Dragging the list cancels the pending hide and lifting the finger schedules a
                // new one, so the list stays while it is being scrolled and hides three seconds
                // later.
                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        timerTask.cancel();
                        timer.purge();
                        break;
                    case MotionEvent.ACTION_UP:
                        scheduleTimer();
                }
                return false;
            }
        });
        // The list starts visible in landscape, so its first hide is scheduled right away.
        scheduleTimer();
    }

    private void scheduleTimer() {
        // Any earlier pending task is cancelled here, so only one hide is queued.
        if (timerTask != null) {
            timerTask.cancel();
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the Timer's background thread, so the view change is posted
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.setVisibility(View.GONE);
                    }
                });
            }
        };
        // Fires once, 3000 ms after scheduling.
        timer.schedule(timerTask, 3000);
    }

    /**
     * Keeps, in order, the entries whose data URL is non-null; for example [a, b with null URL, c]
     * gives [a, c], and an empty or all-null input gives an empty list.
     */
    private ArrayList<KalturaListItemResponseDTO> clearUnexistingVideos(KalturaListItemResponseDTO[] incomeArray) {
        ArrayList<KalturaListItemResponseDTO> outputArray = new ArrayList<>();
        for (int i = 0; i < incomeArray.length; i++) {
            if (incomeArray[i].getDataUrl() != null) {
                outputArray.add(incomeArray[i]);
            }
        }
        return outputArray;
    }
}
