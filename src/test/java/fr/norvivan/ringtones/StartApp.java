/*
 * For each launcher activity, prepares media and the audio service, drives the activity to
 * resumed, draws its decor view into a PNG and walks the view tree to print visible text, then
 * tears the activity down. Host.runStartedServices follows both the setup and the teardown of each
 * activity, so one activity is handled completely before the next.
 */
package fr.norvivan.ringtones;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts each launcher activity of the manifest under Robolectric
 * through its whole lifecycle, writes a screenshot to target/screens/<Activity>.png and prints the
 * texts on screen. It asserts nothing and is left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.registerMedia();
        // Limited to this package, so only the app's own launcher activities are started.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        File dir = new File("target/screens");
        // The mkdirs result is ignored; a folder that already exists is fine.
        dir.mkdirs();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            // Bound again for every activity, since each one is a fresh start.
            Host.bindAudioService();
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
            Host.runStartedServices();
            View root = controller.get().getWindow().getDecorView();
            // The decor view has a size only because setup laid it out on the fixed
            // w360dp-h640dp-mdpi screen; a zero width or height would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(dir, cls.getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== " + cls.getSimpleName() + " (" + file + ")");
            printTexts(root);
            // Finishing the lifecycle before the loop moves on keeps only one activity alive at a
            // time.
            controller.pause().stop().destroy();
            Host.runStartedServices();
        }
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so the walk stops here.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty labels are skipped; texts print depth first, in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
