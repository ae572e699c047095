// The device's launcher under Robolectric (the host's part, not the app's): it serves a folder as the
// device's music, starts SplashActivity as the manifest's launcher, binds MusicService as Android does
// and prints what the screen shows. Run it with the README's start command.
package device;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.example.yuji.musiccirculator.MainActivity;
import com.example.yuji.musiccirculator.MusicService;
import com.example.yuji.musiccirculator.R;
import com.example.yuji.musiccirculator.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public ActivityController<MainActivity> main;
    public ServiceController<MusicService> service;
    private int mToasts;
    private AlertDialog mDialog;

    /** Starts the app from its launcher on the folder's music and lets the splash hand over. */
    public Launcher start(File folder) {
        MusicFolder.install(folder);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        Intent intent = shadowOf(splash.get()).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, intent).create();
        service = Robolectric.buildService(MusicService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.get().onBind(intent));
        main.start().postCreate(null).resume().postResume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /** Closes the app as a user leaving it: the activity ends and the service, now unbound, with it. */
    public void stop() {
        main.pause().stop().destroy();
        // Destroys the service even if it was also started, whereas Android keeps a started
        // service running until it is stopped.
        service.destroy();
    }

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    /** What the screen shows now, with the toasts and dialogs that came since the last call. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        sb.append("description: ").append(text(R.id.descriptionTextView)).append('\n');
        sb.append("time: ").append(text(R.id.timeCurrentTextView)).append(" / ")
                .append(text(R.id.timeTextView)).append('\n');
        sb.append("buttons: ").append(main.get().findViewById(R.id.playImageButton).isEnabled()
                ? "enabled" : "disabled").append('\n');
        ExpandableListAdapter drawer = ((ExpandableListView) main.get()
                .findViewById(R.id.titleExpandableListView)).getExpandableListAdapter();
        for (int i = 0; drawer != null && i < drawer.getChildrenCount(0); i++) {
            Map<?, ?> child = (Map<?, ?>) drawer.getChild(0, i);
            sb.append("drawer: ").append(child.get("title"))
                    .append(child.get("artist") == null ? "" : " / " + child.get("artist")).append('\n');
        }
        for (; mToasts < ShadowToast.shownToastCount(); mToasts++) {
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != mDialog) {
            mDialog = dialog;
            sb.append("dialog: ").append(shadowOf(dialog).getTitle()).append(": ")
                    .append(shadowOf(dialog).getMessage()).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void run() throws InterruptedException {
        start(new File(System.getProperty("music.dir")));
        String screen = screen();
        System.out.print(screen);
        for (int s = 1; s <= Integer.getInteger("run.seconds", 0); s++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            String now = screen();
            if (!now.equals(screen)) {
                System.out.print("after " + s + " s:\n" + now);
            }
            screen = now;
        }
        stop();
    }
}
