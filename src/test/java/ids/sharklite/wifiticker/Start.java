/*
 * Finds the launcher through the package manager's launch intent rather than by a fixed class
 * name, builds it with setup() so it is created and resumed, then prints its class name and title.
 * Afterwards it walks the window's view tree depth-first, printing each TextView's text indented
 * in the order the views are nested.
 */
package ids.sharklite.wifiticker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host here, for the README's start command: App is made from
 * the manifest, and the launcher activity found through its MAIN/LAUNCHER entry prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity a = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        System.out.println(a.getClass().getSimpleName() + ": " + a.getTitle());
        print(a.getWindow().getDecorView());
    }

    private void print(View v) {
        // A TextView's text is printed before any children it has are visited, which keeps the
        // output in layout order.
        if (v instanceof TextView)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
