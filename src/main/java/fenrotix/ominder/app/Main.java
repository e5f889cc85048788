/*
 * An Android activity that shows one web site inside a WebView. The first resume after creation
 * loads either the home page or, for a VIEW intent whose data has an "id" query parameter, the
 * event page for that id. Loads the code requests pass through a connectivity check that either
 * loads the URL or opens a retry dialog. Links on the app's own origin stay in the WebView, other
 * links go to another app through a VIEW intent, and the shared isExternalURL flag keeps the
 * progress bar hidden on the next page start. Back steps through WebView history and asks for
 * confirmation before closing.
 */
package fenrotix.ominder.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class Main extends AppCompatActivity {

    private static final String base_url = "https://www.calendar-app.example";
    private static final String base_calendar_event_url = "https://www.calendar-app.example/calendar/event";

    private WebView web_view;
    private ProgressBar progress_bar;

    /**
     * Set in onCreate and cleared at the end of every onResume, so only the first resume after a
     * create loads a page. Later resumes, such as returning from another app, keep the current
     * page. Being static, it is shared by every instance of the class.
     */
    private static boolean came_from_on_create = false;
    /**
     * Set when a link is handed to another app. It is read and cleared by the next onPageStarted.
     */
    private static boolean isExternalURL = false;

    private static final String no_internet_connection_val = "No Internet Connection";
    private static final String you_dont_have_internet_connection_val = "You don't have an internet connection.";
    private static final String try_again_val = "Try Again";
    private static final String try_later_val = "Try Later";
    private static final String exit_val = "Exit";
    private static final String are_you_sure_val = "Are you sure?";
    private static final String yes_val = "Yes";
    private static final String no_val = "No";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE); //will hide the title
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        progress_bar = findViewById(R.id.progressBar);
        progress_bar.setVisibility(View.GONE);
        progress_bar.getIndeterminateDrawable().setColorFilter(0xAAAAAAAA, PorterDuff.Mode.MULTIPLY);

        web_view = findViewById(R.id.webView);
        web_view.getSettings().setJavaScriptEnabled(true);
        web_view.setWebViewClient(new MyWebViewClient());
        web_view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Geolocation is granted only to the app's own origin. The false argument means
                // the answer is not retained, so the prompt comes back on each request.
                callback.invoke(origin, is_app_origin(origin), false );
            }
        });

        came_from_on_create = true;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Any exception while checking the intent falls back to the home page, and still only on
        // the first resume after a create.
        try {

            // Like the home page, a linked page loads only on the resume that follows onCreate.
            if (came_from_on_create && Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                load_url_from_intent();
            } else if (came_from_on_create) {
                check_internet_before_load(base_url);
            }

        } catch (Exception exc) {

            if (came_from_on_create) {
                check_internet_before_load(base_url);
            }
        }

        came_from_on_create = false;
    }

    private void load_url_from_intent() {

        try {

            // If the intent has no data, this call throws and the catch below loads the home page.
            // For example, "?id=42" gives base_calendar_event_url + "?id=42".
            final String event_id = getIntent().getData().getQueryParameter("id");

            if ((event_id == null) || event_id.isEmpty())
                check_internet_before_load(base_url);
            else
                check_internet_before_load(base_calendar_event_url + "?id=" + event_id);
        }
        catch (Exception exception) {
            check_internet_before_load(base_url);
        }
    }

    @Override
    public void onBackPressed() {

        // Back first walks the WebView history. The exit dialog cannot be cancelled, so only Yes
        // or No closes it.
        if (web_view.canGoBack())
            web_view.goBack();

        else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(exit_val);
            builder.setMessage(are_you_sure_val);
            builder.setCancelable(false);

            builder.setPositiveButton(yes_val, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });

            builder.setNegativeButton(no_val, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        }
    }

    /**
     * The dialog keeps the URL, so Try Again runs this same check and may show the dialog again.
     */
    private void check_internet_before_load(String url_to_load) {

        if (is_network_connected())
            web_view.loadUrl(url_to_load);
        else
            show_no_network_connection_dialog(url_to_load);
    }

    private void show_no_network_connection_dialog(final String url_to_retry) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(no_internet_connection_val);
        builder.setMessage(you_dont_have_internet_connection_val);
        builder.setCancelable(false);

        builder.setPositiveButton(try_again_val, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                check_internet_before_load(url_to_retry);
            }
        });

        builder.setNegativeButton(try_later_val, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.show();
    }

    private static boolean is_app_origin(String origin) {

        if (origin == null)
            return false;

        Uri origin_uri = Uri.parse(origin);
        Uri base_uri = Uri.parse(base_url);

        return base_uri.getScheme().equalsIgnoreCase(origin_uri.getScheme())
                && base_uri.getHost().equalsIgnoreCase(origin_uri.getHost())
                && base_uri.getPort() == origin_uri.getPort();
    }

    private boolean is_network_connected() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        // With no active network the result is null, which counts as offline.
        return ni != null && ni.isConnected();
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (!is_app_origin(url)) {

                isExternalURL = true;

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    // No app opens this link, so nothing was handed on and the WebView stays where it was.
                    isExternalURL = false;
                }
            }
            else {
                isExternalURL = false;
                check_internet_before_load(url);
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Hides the bar when the page has finished loading and leaves its progress at 100.
            progress_bar.setVisibility(View.GONE);
            progress_bar.setProgress(100);

            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // A page start right after a hand-off does not show the bar. The flag is cleared
            // either way, so only one start is affected.
            if (!isExternalURL) {
                progress_bar.setVisibility(View.VISIBLE);
                progress_bar.setProgress(0);

                super.onPageStarted(view, url, favicon);
            }

            isExternalURL = false;
        }
    }
}
