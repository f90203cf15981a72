/*
 * Starts the app the way a launcher does. It resolves the single MAIN/LAUNCHER activity through
 * the package manager, sets it up and saves a screenshot. It then checks the section list against
 * the resource arrays and taps the row picked by the section property. The activity intent that
 * the tap starts is captured, not launched. Only when -Dsection is given explicitly is that screen
 * built from the captured intent, with a bound AudioService and the local server running, its
 * started services run, and its screenshot saved.
 */
package com.mivorio.dev804224.app927803;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher would: the manifest's MAIN/LAUNCHER activity, then (with
 * -Dsection=title or class name) the tap on that section's row. Writes what each screen shows to
 * target/screen-*.png. This is the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    @Test
    public void launcherListsTheSectionsAndOpensTheTappedOne() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one launcher activity must exist; its class name is then loaded reflectively as
        // the home screen.
        assertEquals(1, launchers.size());
        Class<? extends Activity> home = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(home, launch).setup().get();
        // Idling lets posted work finish and the list fill before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(activity, "screen-home.png");

        ListView list = (ListView) activity.findViewById(R.id.sections);
        String[] titles = activity.getResources().getStringArray(R.array.home_section_titles);
        String[] classes = activity.getResources().getStringArray(R.array.home_section_classes);
        assertEquals(9, list.getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getItemAtPosition(i));
        }
        // Checks the rendered first row view, not only the adapter data.
        assertEquals(activity.getString(R.string.Audio493057_activity_title),
                ((TextView) list.getChildAt(0)).getText().toString());

        // Matches a section either by its title or by its class's simple name. For example,
        // "Audio493057" matches a class ending in ".Audio493057". The loop never breaks, so the
        // last matching row wins.
        String section = System.getProperty("section", "Audio493057");
        int row = -1;
        for (int i = 0; i < titles.length; i++) {
            if (section.equals(titles[i]) || classes[i].endsWith("." + section)) {
                row = i;
            }
        }
        assertTrue("no section " + section, row >= 0);
        // The row is selected and the looper idled so the row exists before the click is
        // simulated.
        list.setSelection(row);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).performItemClick(row);
        // The shadow records the started intent instead of launching it, so the test can check its
        // target class.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(classes[row], opened.getComponent().getClassName());

        // The default section value does not count here, so a plain run stops after checking the
        // tapped row's intent.
        if (System.getProperty("section") != null) {
            // As on a device, the section's bindService reaches a running AudioService.
            AudioService audio = TestSupport.bindAudioService();
            TestSupport.startServer();
            // Builds the section with the captured intent, so the screen sees the same extras the
            // tap sent.
            Activity screen = Robolectric.buildActivity(Class.forName(classes[row]).asSubclass(Activity.class), opened).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // What the section starts runs, as on a device: a PlaylistManager loads or expands its list.
            TestSupport.runStartedServices(audio);
            // For example, a class ending in ".Audio493057" is written to
            // "screen-Audio493057.png".
            screenshot(screen, "screen-" + classes[row].substring(classes[row].lastIndexOf('.') + 1) + ".png");
        }
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws when either size is zero, so the activity must already be set up and
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Resolved against the working directory; the write fails if "target" does not exist.
        File out = new File("target", name);
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("wrote " + out.getAbsolutePath());
    }
}
