package com.vellaria.reseller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import panel.PanelServer;

/**
 * The start, not a test: the panel server of stubs/, then, under Robolectric (the host), the app
 * through the manifest's launcher intent, with the manifest's content providers started as Android
 * starts them, and prints what the screen shows. Given -Duser and -Dpass it logs in with them and
 * prints the screen that follows. Run: mvn -q test -Dtest=Start [-Duser=reseller -Dpass=secret1]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Started before the app so the login call has a server to reach, and stopped in finally
        // even when a step throws.
        PanelServer panel = PanelServer.start();
        try {
            Activity login = launch();
            print(login);
            if (System.getProperty("user") != null) {
                ((EditText) login.findViewById(R.id.user)).setText(System.getProperty("user"));
                ((EditText) login.findViewById(R.id.pass)).setText(System.getProperty("pass", ""));
                login.findViewById(R.id.LoginButton).performClick();
                // A login ends either in a started activity or in a toast, so this waits for
                // whichever comes first.
                await(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
                if (shadowOf(login).peekNextStartedActivity() != null) {
                    // peek leaves the intent in place; getNextStartedActivity takes it.
                    print(open(shadowOf(login).getNextStartedActivity()));
                } else {
                    System.out.println("toast: " + toast());
                }
            }
        } finally {
            panel.stop();
        }
    }

    /** Starts the manifest's content providers, then the activity of the launcher intent. */
    public static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager packages = app.getPackageManager();
        // providers is null when the manifest declares none.
        ProviderInfo[] providers = packages.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
            // Providers are created before the activity, as Android creates them before any app
            // component.
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        return open(packages.getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Creates, starts and resumes the activity that an intent names, as Android does for startActivity. */
    public static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and makes the activity visible.
        Activity started = Robolectric.buildActivity(activity, intent).setup().get();
        // Runs the tasks the activity posted while it started.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /** Runs the main looper, where the stand-ins answer, until done holds or ten seconds pass; gives done. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        // A ten second deadline. Each pass runs 100 ms of looper time and sleeps 10 ms of real
        // time so the server thread can answer.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Tested once more after the loop, so callers can assert on the outcome.
        return done.getAsBoolean();
    }

    /** The text of the latest toast, plain or with the app's custom_toast2 view. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        // A custom-view toast has no text of its own, so its text is read from the message view.
        if (toast.getView() == null) return ShadowToast.getTextOfLatestToast();
        return ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
    }

    /** The texts of the visible views of the activity's screen, one a line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view is skipped together with all its children.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints as its hint in brackets, e.g. "[Username]".
            if (text.getText().length() > 0) out.append(text.getText()).append('\n');
            else if (view instanceof EditText && text.getHint() != null) out.append('[').append(text.getHint()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + "\n" + screen(activity));
    }
}
