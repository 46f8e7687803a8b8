/*
 * Boots whatever activity the manifest marks as the launcher, under Robolectric, and prints the
 * first screen a user would see. If a dialog is up after launch, it prints the dialog's title and
 * its agree and exit buttons. Otherwise it prints the main screen's button text and the URL its
 * WebView last loaded.
 */
package com.example.arnaviallmap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start, with Robolectric as the phone: launches what the manifest names as launcher and
 * prints the screen. Not a test (the suite leaves it out); run it with
 * {@code mvn -q test -Dtest=Launcher}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager resolves the manifest's launcher entry, so the class started here
        // follows the manifest and is not fixed in this code.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start, resume and visible, so any dialog raised during startup is
        // already showing.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();

        // Holds the most recently shown dialog, or null if none has been shown in this run.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            print(dialog.findViewById(R.id.btn_agree), dialog.findViewById(R.id.btn_exit));
        } else {
            print(activity.findViewById(R.id.baidu_map));
            System.out.println("WebView: " + shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl());
        }
    }

    private static void print(TextView... buttons) {
        for (TextView button : buttons) {
            System.out.println("Button: " + button.getText());
        }
    }
}
