/*
 * Checks the background download: the served sunsets.res lists back.jpg at version 2, and a start
 * copies that image into the app's files dir and stores 2 under backversion. When version 2 is
 * already stored, nothing is fetched. Each test gets a fresh temporary folder for the
 * ResourceServer; serve() builds it and stop() shuts it down.
 */
package org.lanroria.pordosol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.resources.ResourceServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    ResourceServer server;
    byte[] image;
    SharedPreferences sp;

    @Before
    public void serve() throws Exception {
        // Any image will do: the banner is 360x60, unlike the placeholder background.
        image = Files.readAllBytes(Paths.get("src/main/res/drawable/banner.png"));
        // The root holds the image file and a one-entry list that names back.jpg at version 2.
        Path root = folder.getRoot().toPath();
        Files.write(root.resolve("back.jpg"), image);
        Files.write(root.resolve("sunsets.res"),
                "[{\"name\":\"back.jpg\",\"version\":2,\"url\":\"https://resources.example/back.jpg\"}]".getBytes());
        server = new ResourceServer(root);
        sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void newerBackgroundIsSavedAndShownOnTheNextStart() throws Exception {
        MainActivity activity = StartApp.startMain(false).get();
        File back = new File(activity.getFilesDir(), "back.jpg");
        assertArrayEquals(image, Files.readAllBytes(back.toPath()));
        // 2 comes from the list entry; the default of 0 would mean nothing was recorded.
        assertEquals(2, sp.getInt("backversion", 0));

        MainActivity next = StartApp.startMain(false).get();
        // Height 60 belongs to the banner image that was saved, so a next start still showing the
        // placeholder background would fail here.
        assertEquals(60, ((BitmapDrawable) next.ivBack.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void sameVersionIsNotFetched() {
        // With the stored version equal to the listed one, the entry is not newer, so no back.jpg
        // may appear.
        sp.edit().putInt("backversion", 2).commit();
        MainActivity activity = StartApp.startMain(false).get();
        assertFalse(new File(activity.getFilesDir(), "back.jpg").exists());
    }
}
