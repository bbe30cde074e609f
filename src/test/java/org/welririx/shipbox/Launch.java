/*
 * Prints the view tree of a screen chosen by the activity system property, or MainActivity when it
 * is unset. The screen is started twice in a row through Host, so the first-run layout and the
 * later one can be compared.
 */
package org.welririx.shipbox;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Starts a screen in Robolectric, twice (a first start, then the next), and prints what it then holds. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        String name = System.getProperty("activity", "MainActivity");
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName("org.welririx.shipbox." + name);
        // The second pass runs after the first screen is destroyed, so it sees whatever state the
        // first start left behind.
        for (String start : new String[] { "first start", "next start" }) {
            ActivityController<? extends Activity> controller = Host.start(screen);
            System.out.println("== " + name + ", " + start);
            print(controller.get().getWindow().getDecorView().findViewById(android.R.id.content), "");
            // Idling after destroy lets work posted during teardown run before the next start.
            controller.pause().stop().destroy();
            Host.idle();
        }
    }

    private static void print(View view, String indent) {
        // An id prints by its resource entry name, such as id/webview; a view without an id gets
        // no id text.
        String id = view.getId() != View.NO_ID ? " id/" + view.getResources().getResourceEntryName(view.getId()) : "";
        String detail = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A web view shows the last url it loaded in place of text.
        if (view instanceof android.webkit.WebView) {
            detail = " url=" + shadowOf((android.webkit.WebView) view).getLastLoadedUrl();
        }
        // Any visibility other than VISIBLE, whether invisible or gone, prints as hidden.
        System.out.println(indent + view.getClass().getSimpleName() + id + detail
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each nesting level adds two spaces of indent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
