package com.app.aza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.aza.activity.GMapActivity;
import com.app.aza.activity.RequestActivity;
import com.app.aza.activity.WaitingActivity;
import com.app.aza.activity.safarhayemanActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The waiting list and my trips, opened from GMapActivity. */
public class ListsTest extends AppTest {

    /**
     * The raw Class cast is needed because buildActivity wants an Activity subclass while T is
     * unbounded; nextStarted consumes the intent the click started.
     */
    private static <T> T openFromStart(int button, Class<T> screen) {
        GMapActivity start = Robolectric.buildActivity(GMapActivity.class).setup().get();
        start.findViewById(button).performClick();
        return (T) Robolectric.buildActivity((Class) screen, nextStarted()).setup().get();
    }

    private static ListView waitingRows(WaitingActivity screen, int count) throws InterruptedException {
        // Advances the paused main looper by 200 ms so tasks posted with delays up to that run
        // before polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ListView list = screen.findViewById(R.id.lstContent);
        // Waits for an exact count, so stale extra rows fail as well as missing ones once
        // waitFor's roughly 1000 tries run out.
        waitFor(() -> list.getAdapter().getCount() == count);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void customerSeesHerRequestsAndOpensOne() throws Exception {
        // A customer: DRIVER false, with empty ID and kind.
        profile("09120000001", false, "", "");
        sendRequest("3");
        String second = sendRequest("2");
        // Sent under another phone, so only the first two requests are expected in her list.
        sendRequest("1", "user_phone", "09129999999");
        ListView list = waitingRows(openFromStart(R.id.waiting, WaitingActivity.class), 2);
        // Row 1 is the kind "2" request, the second one sent; its name1 shows the kind's label,
        // and the state field shows the request id.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("پرستار مراقبتی", text(row, R.id.name1));
        assertEquals("مینا نوری", text(row, R.id.name2));
        assertEquals(second, text(row, R.id.state));
        assertEquals(R.drawable.professional1, shadowOf(((ImageView) row.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
        row.findViewById(R.id.root).performClick();
        Intent opened = nextStarted();
        assertEquals(RequestActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(second, opened.getStringExtra("id"));
        // The list is asked for with the PHONE saved in the profile.
        assertEquals("09120000001", backend.calls("give_waiting").get(0).get("user_phone"));
    }

    @Test
    public void nurseSeesFreeRequestsOfHerKindAndHerOwn() throws Exception {
        // A nurse with ID 11 who serves kind "1".
        profile("09110000011", true, "11", "1");
        String free = sendRequest("1");
        sendRequest("2");
        String mine = sendRequest("3");
        call("taeed", "id", mine, "peyk_id", "11", "peyk_name", "مریم احمدی");
        String others = sendRequest("1");
        call("taeed", "id", others, "peyk_id", "12", "peyk_name", "سارا رضایی");
        // Expected rows: the free kind "1" request and the kind "3" one she took. The kind "2"
        // request and the kind "1" one taken by nurse 12 stay out.
        ListView list = waitingRows(openFromStart(R.id.waiting, WaitingActivity.class), 2);
        assertEquals(free, text(list.getAdapter().getView(0, null, list), R.id.state));
        // Kind "3" rows are labelled "ماما" in name1.
        assertEquals("ماما", text(list.getAdapter().getView(1, null, list), R.id.name1));
        // Both the nurse's ID and her kind from the profile go to give_waiting_driver.
        assertEquals("11", backend.calls("give_waiting_driver").get(0).get("ID"));
        assertEquals("1", backend.calls("give_waiting_driver").get(0).get("kind_vehicle"));
    }

    @Test
    public void eachReloadReplacesTheRowsAndTogglesTheEmptyView() throws Exception {
        profile("09110000011", true, "11", "1");
        String[] free = {sendRequest("1"), sendRequest("1")};
        WaitingActivity screen = openFromStart(R.id.waiting, WaitingActivity.class);
        View empty = screen.findViewById(R.id.empty);
        // Checks the child count, not only the adapter count, so both rows must really be laid
        // out.
        assertEquals(2, waitingRows(screen, 2).getChildCount());
        // Nurse 12 takes both requests, so nurse 11 has nothing left to see on the next load.
        for (String id : free) call("taeed", "id", id, "peyk_id", "12", "peyk_name", "سارا رضایی");
        ListView list = screen.findViewById(R.id.lstContent);
        // Reloads directly, as the screen's own refresh would.
        screen.give_list();
        // moved by its parent, at the same size, while the reload is on its way
        list.layout(0, 10, list.getWidth(), list.getHeight() + 10);
        waitingRows(screen, 0);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // No stale child views may stay once the adapter is empty, even after the list moved
        // during the reload.
        assertEquals(0, list.getChildCount());
        String fresh = sendRequest("1");
        // Calling onResume by hand must also trigger a reload, which brings back one row and hides
        // the empty view.
        screen.onResume();
        waitingRows(screen, 1);
        waitFor(() -> empty.getVisibility() == View.GONE);
        assertEquals(fresh, text(list.getAdapter().getView(0, null, list), R.id.state));
    }

    /**
     * Two requests are taken and finished by nurse 11; the third is left open and must not appear
     * in her trips.
     */
    @Test
    public void tripsShowTotalsAndRowsThatOpenTheirRequest() throws Exception {
        profile("09120000001", false, "", "");
        String first = sendRequest("1", "kilometr", "2.5", "price", "180000");
        String second = sendRequest("2");
        sendRequest("2");
        for (String id : new String[]{first, second}) {
            call("taeed", "id", id, "peyk_id", "11", "peyk_name", "مریم احمدی");
            call("done", "id", id, "peyk_id", "11");
        }
        safarhayemanActivity screen = openFromStart(R.id.trips, safarhayemanActivity.class);
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getAdapter().getItemCount() == 2);
        // saatTxt shows the count of finished trips, and kilometrTxt their summed distance: 2.5
        // for the first plus the default 3.5 gives 6.0.
        assertEquals("2", ((TextView) screen.findViewById(R.id.saatTxt)).getText().toString());
        assertEquals("6.0", ((TextView) screen.findViewById(R.id.kilometrTxt)).getText().toString());
        assertEquals("09120000001", backend.calls("safar_moshtari").get(0).get("user_phone"));

        // The row is created and bound by hand, so the check does not rely on the RecyclerView
        // having laid out its children.
        RecyclerView.ViewHolder row = rows.getAdapter().createViewHolder(rows, 0);
        rows.getAdapter().bindViewHolder(row, 0);
        // Pulls the stored date text out of the give_service JSON answer; the row shows it with
        // dashes turned into slashes.
        String date = call("give_service", "id", first).replaceAll(".*\"date\":\"([^\"]*)\".*", "$1");
        assertEquals("تاریخ: " + date.replace("-", "/"), text(row.itemView, R.id.date));
        assertEquals("مبدا: تهران، میدان ونک", text(row.itemView, R.id.mabda));
        assertEquals("مقصد: تهران، خیابان ولیعصر", text(row.itemView, R.id.maghsad));
        // The first request's price 180000 is shown in Persian digits, with a trailing space after
        // the currency word.
        assertEquals("هزینه: ۱۸۰۰۰۰ تومان ", text(row.itemView, R.id.price));
        row.itemView.findViewById(R.id.jozeat_safar).performClick();
        assertEquals(first, nextStarted().getStringExtra("id"));
    }
}
