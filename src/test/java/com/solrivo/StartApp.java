/*
 * Builds the launcher with Robolectric, lets the host settle, and saves its picture. It then
 * clicks one row of the launcher's list and reads the intent that the click recorded. From that
 * intent it builds the chosen screen, settles it and saves it too. Both pictures go through save,
 * which draws the whole window.
 */
package com.solrivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start under Robolectric (see README): opens the launcher, picks a screen from it and
 * saves a picture of each in target/, at the density of the bundled images. Run it with
 * -Dtest=StartApp; -Dscreen=N picks the Nth screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class StartApp {

    @Test
    public void start() throws IOException, ClassNotFoundException {
        AppHost host = new AppHost();
        // setup() runs the activity through create, start and resume, so its views are laid out
        // before they are drawn.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        host.settle();
        save(launcher, "target/launcher.png");
        // The list is taken as the first child of the content view; another layout fails here with
        // a ClassCastException.
        ListView screens = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // Integer.getInteger gives 0 when the screen property is absent or not a number.
        shadowOf(screens).performItemClick(Integer.getInteger("screen", 0));
        // Robolectric only records the started intent and does not launch it; if no activity was
        // started this is null and the next line throws.
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> screenClass =
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the recorded intent gives the screen the same extras the launcher put in it.
        Activity screen = Robolectric.buildActivity(screenClass, started).setup().get();
        host.settle();
        save(screen, "target/" + screen.getClass().getSimpleName() + ".png");
    }

    private static void save(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The size comes from the laid-out window; createBitmap throws if either side is 0.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder must already exist.
        FileOutputStream out = new FileOutputStream(path);
        // PNG is lossless, so Android ignores the quality value of 100.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Saved " + path);
    }
}
