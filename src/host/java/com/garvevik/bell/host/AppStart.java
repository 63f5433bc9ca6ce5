package com.garvevik.bell.host;

import android.widget.ListView;
import android.widget.TextView;

import com.garvevik.bell.Audio75010;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher would and prints what its screen shows: the action bar title,
 * then each row of the list. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // launch returns only once the list has at least one row.
        final Audio75010 activity = new AppHost().launch();
        System.out.println(activity.getSupportActionBar().getTitle());
        final ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view must be a TextView, or the cast throws ClassCastException.
            System.out.println("  " + ((TextView)list.getAdapter().getView(i, null, list)).getText());
        }
    }
}
