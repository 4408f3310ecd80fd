/*
 * Starts the app once as the launcher would and saves a picture of its first window. BackendStub
 * listens on the port taken from R.string.appBase, so the app's own base address reaches it
 * without being rewritten. The calendar and contacts providers are registered before the activity
 * exists, so the start finds them. The activity class is looked up from the launcher intent, not
 * named here. The backend is stopped in finally, even when the build or the drawing fails.
 */
package com.melberen.burgtheaterapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.melberen.backend.BackendStub;
import com.melberen.stubs.CalendarProviderStub;
import com.melberen.stubs.ContactsProviderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (its host here): the backend stand-in on the port of the app's setting
 * R.string.appBase, the phone's calendar and contacts stand-ins, then the activity of the launcher intent, as the
 * launcher starts it. The window is saved as target/start.png. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The port has to match the address the app itself uses. AppTestBase instead takes a free
        // port and rewrites PushService.appBase.
        BackendStub backend = BackendStub.start(Uri.parse(ctx.getString(R.string.appBase)).getPort());
        try {
            // Registered before the launch so that the start finds one calendar; the returned
            // calendar id is not needed here.
            CalendarProviderStub.register().addCalendar("burgtheater@example.at", "Privat");
            ContactsProviderStub.register();
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            ComponentName start = launch.getComponent();
            // setup drives the activity through create, start and resume and makes it visible, so
            // the decor view has been laid out and has a size afterwards.
            View root = Robolectric.buildActivity(Class.forName(start.getClassName()).asSubclass(android.app.Activity.class), launch)
                    .setup().get().getWindow().getDecorView();
            // Runs main-thread work that was posted during the start, so the drawing shows the
            // settled window.
            ShadowLooper.idleMainLooper();
            // The bitmap takes the decor view's laid-out size; a width or height of 0 would make
            // createBitmap throw.
            Bitmap bild = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bild));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                // PNG is lossless, so the quality 100 has no effect; the target directory must
                // exist or FileOutputStream throws.
                bild.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            backend.stop();
        }
    }
}
