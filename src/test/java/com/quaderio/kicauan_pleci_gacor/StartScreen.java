/*
 * Finds the launcher activity whose class name is the package name plus "." plus the "screen"
 * system property, defaulting to Audio618785. It starts that activity through ScreenDriver, prints
 * the text of every visible TextView, and draws the window into an ARGB_8888 bitmap saved as
 * target/<screen>.png. Native graphics mode gives a real rendering, and the qualifiers fix the
 * screen at 360 by 640 dp at xhdpi.
 */
package com.quaderio.kicauan_pleci_gacor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts a launcher screen the way the launcher does, prints what it shows and writes a PNG of it
 * to target/. Run by the README's start command, not by the test run; it clicks nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

    @Test
    public void start() throws Exception {
        // Set with -Dscreen=<name>.
        String screen = System.getProperty("screen", "Audio618785");
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        String launcher = null;
        for (ResolveInfo info : launchers) {
            // Only an exact class-name match counts; if several match, the last one wins.
            if (info.activityInfo.name.equals(packageName + "." + screen)) launcher = info.activityInfo.name;
        }
        // A name with no launcher entry fails at once, before anything is drawn.
        if (launcher == null) throw new AssertionError(screen + " is not a launcher screen");
        // Started from its launcher intent, with its services created and delivered as Android does.
        Activity activity = new ScreenDriver<>(Class.forName(launcher).asSubclass(Activity.class)).activity();

        System.out.println("=== " + screen + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; with w360dp at xhdpi (2 px per dp), the
        // screen is 720 px wide.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream needs the target
        // folder to exist.
        File png = new File("target", screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== picture: " + png.getAbsolutePath());
        // The screen must still be open after starting.
        assertEquals(false, activity.isFinishing());
    }

    /**
     * An invisible view skips its whole subtree. Every printed line uses the same indent, since
     * the recursion passes indent unchanged.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
