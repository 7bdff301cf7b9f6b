package com.dj.gededawa.laguremixoffline;

import android.view.View;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @Test
    public void launchShowsTitleRowsAndIdleControls() throws Exception {
        ActivityController<Audio591874> controller = host.launch(null);
        Audio591874 activity = controller.get();
        assertEquals("Lagu Remix", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("No track selected", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }
}
