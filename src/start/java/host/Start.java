package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.anyshare.topplayer.R;
import com.player.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * The host's start: runs the app under Robolectric over the videos of a folder and prints what
 * the main screen shows. Not part of the test suite; run it with
 * mvn -q test -Dtest=Start -Dfolder=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        File folder = new File(System.getProperty("folder", ".")).getAbsoluteFile();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media").setFolder(folder);

        // The launcher starts MainActivity; MyApplication is created before it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        // The user answers the storage permission request with "allow".
        String[] asked = shadowOf(activity).getLastRequestedPermission() == null ? null
                : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (asked != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            activity.onRequestPermissionsResult(100, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        }

        // The scan runs on the app's own thread and posts its result to the main looper.
        RecyclerView list = activity.findViewById(R.id.lv);
        long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Folder: " + folder);
        if (activity.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE) {
            System.out.println("The empty layout shows: no videos found.");
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean isNew = row.findViewById(R.id.new_tv).getVisibility() == View.VISIBLE;
            System.out.println(((TextView) row.findViewById(R.id.name_tv)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.count_tv)).getText() + (isNew ? " | NEW" : ""));
        }
        controller.pause().stop().destroy();
    }
}
