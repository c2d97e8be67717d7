package com.dortetix.zww.tv.mitv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (README): runs the app from its launcher against the game server stand-in,
 * prints what the lobby shows and saves a picture of it as target/lobby.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws IOException {
        MainActivity lobby = launch();
        GridView rooms = lobby.findViewById(R.id.gv_list_main);
        waitUntil("the rooms", () -> rooms.getAdapter() != null && rooms.getAdapter().getCount() > 2);
        long shown = System.currentTimeMillis() + 2000;
        waitUntil("the pictures", () -> System.currentTimeMillis() > shown);
        View screen = lobby.getWindow().getDecorView();
        System.out.println("The screen shows: " + shownTexts(screen));
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/lobby.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/lobby.png");
    }
}
