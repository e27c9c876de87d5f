// Starts the app under Robolectric as Android's launcher would, for stubs/start (not a test: surefire
// runs it only when the start names it). It opens the manifest's MAIN/LAUNCHER activity with a
// launcher intent, runs the main looper (waiting in real time for the app's background work) until
// that screen hands on, opens the next activity from the intent it sent, and prints what each
// screen shows.
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.VideoServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private String lastToast;
    private AlertDialog lastDialog;

    @Test
    public void start() throws Exception {
        VideoServer.trust();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int screen = 0; screen < 2 && intent != null; screen++) {
            System.out.println("== Screen: " + intent.getComponent().getShortClassName());
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            intent = null;
            for (int i = 0; i < 300 && intent == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
                report();
                intent = shadowOf(activity).getNextStartedActivity();
                if (screen == 1 && listShown(activity)) {
                    break;
                }
            }
            if (intent != null) {
                System.out.println("   hands on to " + intent.getComponent().getShortClassName());
            }
        }
    }

    private void report() {
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("   toast: " + toast);
            lastToast = toast;
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            ShadowAlertDialog shadow = shadowOf(dialog);
            System.out.println("   dialog: " + shadow.getTitle() + " - " + shadow.getMessage());
            lastDialog = dialog;
        }
    }

    private boolean listShown(Activity activity) {
        int tabsId = activity.getResources().getIdentifier("ll_cateogries", "id", activity.getPackageName());
        ViewGroup tabs = activity.findViewById(tabsId);
        ListView list = activity.findViewById(android.R.id.list);
        if (tabs == null || list == null || list.getAdapter() == null || list.getAdapter().getCount() == 0) {
            return false;
        }
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.add(text(tabs.getChildAt(i)));
        }
        System.out.println("   category tabs: " + String.join(" | ", titles));
        System.out.println("   videos:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("     " + (i + 1) + ". " + text(row));
        }
        return true;
    }

    // The text of a view, or of the first TextView in it; a selected one is marked with *.
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + (view.isSelected() ? " *" : "");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = text(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
