/*
 * Picks a launcher intent when the "link" system property is absent, or a view intent carrying
 * that link otherwise, then starts Main through Robolectric and reads the load from the WebView's
 * shadow.
 */
package fenrotix.ominder.app;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The app's start: Robolectric is its host here, so this launches Main as Android would, from the
 * launcher or from the link given as -Dlink=URL, and prints the address that the WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {

        // Uri.parse takes the property value as given, with no check.
        String link = System.getProperty("link");
        Intent intent = (link == null)
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));

        // setup() runs create, start and resume, so the first page load has been requested before
        // the shadow is read.
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        System.out.println(Shadows.shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
