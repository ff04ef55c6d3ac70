package com.app.aza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.app.aza.activity.FinallActivity;
import com.app.aza.activity.GMapActivity;
import com.app.aza.activity.RequestActivity;
import com.app.aza.activity.SettingActivity;
import com.app.aza.activity.WaitingActivity;
import com.app.aza.activity.safarhayemanActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** Job 1: the launcher opens and leads to the other screens. Run alone, it is the README's start. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void startsAndDrawsItsScreen() throws Exception {
        GMapActivity activity = Robolectric.buildActivity(GMapActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.kind1).getVisibility());
    }
}
