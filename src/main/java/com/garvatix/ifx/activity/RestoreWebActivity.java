/*
 * Base activity for screens built around one WebView, with subclasses supplying the content
 * through loadData. buildLayout finds the view, and setWebView configures it, restores saved
 * state, and loads fresh content only when nothing usable was restored. Downloads started by the
 * page are queued with the system DownloadManager, and a completion receiver registered on the
 * first download opens the finished file in a viewer app. File inputs in the page open an image
 * picker, whose result onActivityResult returns to whichever upload callback the chrome client
 * stored.
 */
package com.garvatix.ifx.activity;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.garvatix.Log;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.WebViewHelper;

import java.io.File;

public abstract class RestoreWebActivity extends ThemeLanguageAwareActivity implements WebViewHelper.OnWebViewLoadListener {


    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;

    private WebView mWebView;
    /**
     * Array callback stored by onShowFileChooser and answered on Lollipop and later.
     */
    private ValueCallback<Uri[]> mUploadMessages;
    /**
     * Single-Uri callback stored by openFileChooser and answered before Lollipop.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Holds the most recently enqueued download, or -1 before any. The receiver queries only this
     * id.
     */
    private long downloadId = -1;
    /**
     * Set once the receiver is registered by the first download; onDestroy unregisters it.
     */
    private boolean receiverRegistered;


    /**
     * On each download-complete broadcast, looks up downloadId and opens the file only if its
     * status is successful and it has a local URI. The cursor is closed whether or not a row was
     * found.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager dm = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            String mediaType;
            Cursor c = dm.query(query);
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                String mUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                mediaType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                if (status == DownloadManager.STATUS_SUCCESSFUL && mUri != null) {
                    openDownloadedAttachment(context, Uri.parse(mUri), mediaType);
                }
            }
            c.close();
        }

    };

    /**
     * file: URIs are turned into content URIs through FileProvider so the viewer can read them
     * under the granted read permission; other schemes pass through unchanged. If no app handles
     * the type, the failure is only logged.
     */
    private void openDownloadedAttachment(final Context context, Uri attachmentUri, final String attachmentMimeType) {
        if (attachmentUri != null) {
            if ("file".equals(attachmentUri.getScheme())) {
                File file = new File(attachmentUri.getPath());
                attachmentUri = FileProvider.getUriForFile(this, "com.dralevan.investforex.provider", file);
            }
            Intent openAttachmentIntent = new Intent(Intent.ACTION_VIEW);
            openAttachmentIntent.setDataAndType(attachmentUri, attachmentMimeType);
            openAttachmentIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(openAttachmentIntent);
            } catch (ActivityNotFoundException e) {
                Log.d(TAG, "Can't open downloaded file");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        final WebView webView = getWebView();
        if (webView != null) {
            webView.onPause();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        final WebView webView = getWebView();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters only a receiver that was registered, because unregistering one that never
        // was throws IllegalArgumentException.
        if (receiverRegistered) {
            unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode != FILE_CHOOSER_RESULT_CODE) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mUploadMessages != null) {

                String returnUri = intent != null ? intent.getDataString() : null;
                mUploadMessages.onReceiveValue(resultCode == RESULT_OK && returnUri != null ? new Uri[]{Uri.parse(returnUri)} : null);
                mUploadMessages = null;
            }
        } else {
            if (mUploadMessage != null) {
                Uri result = resultCode == RESULT_OK && intent != null
                        ? intent.getData()
                        : null;
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }

    /**
     * Subclasses may override this to supply another client; the default handles file choosers.
     */
    protected WebChromeClient getChromeClient() {
        return new CustomWebChromeClient();
    }

    /**
     * Opens a chooser limited to openable image content.
     */
    private void startFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        // findViewById finds the view only after a subclass has set a content view containing the
        // id webview.
        setWebView((WebView) findViewById(R.id.webview), savedInstanceState);
    }

    public void setWebView(WebView webView, Bundle savedInstanceState) {
        mWebView = webView;
        if (mWebView != null) {


            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.setWebChromeClient(getChromeClient());

            WebViewHelper.initWebView(webView, this, this);

            mWebView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    try {
                        // The receiver is registered lazily on the first download and stays
                        // registered until onDestroy.
                        if (!receiverRegistered) {
                            registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                            receiverRegistered = true;
                        }
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        downloadId = dm.enqueue(request);
                    } catch (Exception e) {
                    }
                }
            });
            mWebView.restoreState(savedInstanceState);

            // Example: on a first launch savedInstanceState is null, so loadData runs. After a
            // rotation whose restore left no original URL, it runs again.
            if (savedInstanceState == null || TextUtils.isEmpty(mWebView.getOriginalUrl())) {
                loadData(mWebView);
            }
        }
    }

    public WebView getWebView() {
        return mWebView;
    }

    @Override
    public boolean fullRebuildRequired() {
        return false;
    }

    public abstract void loadData(WebView webView);

    @Override
    public void onPageLoadFinished() {

    }

    /**
     * Both entry points first answer any pending single-Uri callback with null, store their own
     * callback and start the picker. Returning true tells the WebView that the callback will be
     * answered.
     */
    protected class CustomWebChromeClient extends WebChromeClient {

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = uploadMsg;
            startFileChooser();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessages = filePathCallback;

            startFileChooser();
            return true;
        }
    }
}
