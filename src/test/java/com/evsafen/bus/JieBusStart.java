package com.evsafen.bus;

import android.widget.ListView;

import com.evsafen.bus.activity.JieBusMainActivity;
import com.evsafen.ui.R;

import org.junit.Test;

/**
 * The program's start: with the stand-in servers running, launches the app's main screen and prints what it shows.
 * Run with: mvn -q test -Dtest=JieBusStart -Dsurefire.failIfNoSpecifiedTests=false
 */
public class JieBusStart extends JieBusTestBase {

    @Test
    public void start() {
        JieBusMainActivity main = start(JieBusMainActivity.class, null).get();
        // System.getProperty gives null here if the property was never set.
        System.out.println("Stand-in servers: " + System.getProperty("jie.http.redirect"));
        System.out.println("Main screen: " + main.getTitle());
        ListView list = list(main);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Prints one line per menu row: the title and description joined by a full-width
            // colon.
            System.out.println("  " + rowText(list, i, R.id.titleTextView) + "：" + rowText(list, i, R.id.descTextView));
        }
    }
}
