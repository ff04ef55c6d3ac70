/*
 * Two separate checks. A PlaceSuggestion written to a Parcel and read back through CREATOR must
 * keep its text, place id and both coordinates exactly. A mosaferAdapter with three items, put
 * through a real measure and layout pass, must produce a child view for each item.
 */
package com.app.aza;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.aza.Model.mosafer;
import com.app.aza.activity.GMapActivity;
import com.app.aza.adapter.mosaferAdapter;
import com.app.aza.struct.PlaceSuggestion;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A place suggestion through a Parcel, and the passenger rows. */
public class PartsTest extends AppTest {

    @Test
    public void placeSuggestionSurvivesAParcel() {
        Parcel parcel = Parcel.obtain();
        new PlaceSuggestion("میدان آزادی", "place-9", 35.6997, 51.3380).writeToParcel(parcel, 0);
        // Rewinds the parcel; without this, reading would start after the written data.
        parcel.setDataPosition(0);
        PlaceSuggestion back = PlaceSuggestion.CREATOR.createFromParcel(parcel);
        assertEquals("میدان آزادی", back.getBody());
        assertEquals("place-9", back.getPlaceid());
        // A delta of 0 means the doubles must come back bit-for-bit equal.
        assertEquals(35.6997, back.getLatitude(), 0);
        assertEquals(51.3380, back.getLongitude(), 0);
    }

    @Test
    public void passengerAdapterMakesARowPerItem() {
        // GMapActivity serves only as a context and window to host the list.
        GMapActivity activity = Robolectric.buildActivity(GMapActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new mosaferAdapter(Arrays.asList(new mosafer(), new mosafer(), new mosafer())));
        FrameLayout root = new FrameLayout(activity);
        root.addView(list);
        activity.setContentView(root);
        // 1000 passed as a raw MeasureSpec has the UNSPECIFIED mode with size 1000; the layout
        // then gives a 1000-pixel square for the rows.
        list.measure(1000, 1000);
        list.layout(0, 0, 1000, 1000);
        assertEquals(3, list.getAdapter().getItemCount());
        // The child count proves that layout really created a view for each item.
        assertEquals(3, list.getChildCount());
    }
}
