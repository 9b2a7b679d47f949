/*
 * Tests call PhotoUI, AudioUI and VideoUI, which start a picker for a result, and then answer it
 * by hand through Robolectric's activity shadow, each answer consuming one started activity in
 * order. When PhotoUI asks for a crop, the crop is answered the same way after the pick. The
 * checks read the SetPhoto, SetAudio or SetVideo reply through Host and, for photos, the saved
 * file's width. A picture registered behind a content URI supplies the picked bytes.
 */
package com.unity3d.player.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

/** The image, audio and video pickers, with Android's picker and crop answering. */
@RunWith(RobolectricTestRunner.class)
public class MediaPickTest {
    /**
     * launchWithPicture registers bytes for this content URI, and the pick answers point at it.
     */
    private static final Uri PICKED = Uri.parse("content://media/external/images/media/7");

    /**
     * Encodes a blank ARGB_8888 bitmap of the given size as PNG, so the decoder can read its real
     * dimensions back.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Decodes only the header, so no pixels are allocated; a file that cannot be decoded leaves
     * outWidth at -1.
     */
    private static int width(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth;
    }

    /** Launches MainActivity with a 400 px wide image behind PICKED. */
    private static MainActivity launchWithPicture() {
        MainActivity activity = Host.launch();
        byte[] picture = png(400, 200);
        // The supplier builds a fresh stream on each open, so every PhotoUI call in a test reads
        // the picture from its start.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(PICKED, () -> new ByteArrayInputStream(picture));
        return activity;
    }

    /** Answers the last started picker or crop with the given result. */
    private static void answer(MainActivity activity, int result, Intent data) {
        // getNextStartedActivityForResult removes the intent from the queue, so each answer goes
        // to the oldest unanswered picker or crop, and the next answer goes to whatever was
        // started after it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result, data);
    }

    private static String saved(MainActivity activity, String name) {
        return activity.getFilesDir().getPath() + "/" + name;
    }

    /** SetPhoto replied with the path of the file saved under name, and that file is width px wide. */
    private static void assertSaved(MainActivity activity, String name, int width) {
        // The reply must be the exact absolute path under the files directory.
        assertEquals(saved(activity, name), Host.lastReply("SetPhoto"));
        assertEquals(width, width(saved(activity, name)));
    }

    @Test
    public void photoUiCropsThePickedImageAndSavesTheCropAsPng() throws Exception {
        MainActivity activity = launchWithPicture();
        activity.PhotoUI("pic.png", 64, 64);
        // peek leaves the picker queued, so answer can still consume it.
        assertEquals("image/*", shadowOf(activity).peekNextStartedActivityForResult().intent.getType());
        answer(activity, Activity.RESULT_OK, new Intent().setData(PICKED));

        // The crop is started only after the pick is answered, and its EXTRA_OUTPUT is the file
        // the crop app would write.
        Intent crop = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(64, crop.getIntExtra("outputX", 0));
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // This writes a 64 px square PNG to that file, as the crop app would, before answering OK.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            out.write(png(64, 64));
        }
        // The data intent is null because the crop result is read from the output file.
        answer(activity, Activity.RESULT_OK, null);

        // The saved file is 64 px wide, the crop's size rather than the picked image's 400.
        assertSaved(activity, "pic.png", 64);
    }

    @Test
    public void photoUiSavesAScaledCopyWithoutCropOrWhenTheCropFails() {
        MainActivity activity = launchWithPicture();
        // No crop: the sample size is the width over the height asked for, 400 / 100.
        activity.PhotoUI("scaled.png", 0, 100);
        answer(activity, Activity.RESULT_OK, new Intent().setData(PICKED));
        // A sample size of 4 turns the 400 x 200 picture into 100 x 50.
        assertSaved(activity, "scaled.png", 100);

        // An image no wider than asked for keeps its size.
        activity.PhotoUI("small.png", 0, 500);
        answer(activity, Activity.RESULT_OK, new Intent().setData(PICKED));
        assertEquals(400, width(saved(activity, "small.png")));

        // The crop output can't be read.
        activity.PhotoUI("unread.png", 64, 100);
        answer(activity, Activity.RESULT_OK, new Intent().setData(PICKED));
        Uri output = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output file is deleted before the crop is answered OK, which makes it unreadable.
        new File(output.getPath()).delete();
        answer(activity, Activity.RESULT_OK, null);
        assertSaved(activity, "unread.png", 100);

        // The crop answers OK but writes nothing, which Android decodes to no image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        activity.PhotoUI("empty.png", 64, 100);
        answer(activity, Activity.RESULT_OK, new Intent().setData(PICKED));
        answer(activity, Activity.RESULT_OK, null);
        assertSaved(activity, "empty.png", 100);

        // No activity handles the crop, so it can't start.
        activity.PhotoUI("nocrop.png", 64, 100);
        // The picker was already started above, so only activities started from now on must
        // resolve, and the crop start therefore fails.
        shadowOf(activity.getApplication()).checkActivities(true);
        answer(activity, Activity.RESULT_OK, new Intent().setData(PICKED));
        // Only the pick is answered, so the reply is sent without any crop being queued.
        assertSaved(activity, "nocrop.png", 100);
    }

    @Test
    public void photoUiRepliesEmptyWhenCancelledOrGivenNoImage() {
        MainActivity activity = launchWithPicture();
        activity.PhotoUI("pic.png", 64, 64);
        // A cancelled picker gives an empty SetPhoto reply.
        answer(activity, Activity.RESULT_CANCELED, null);
        activity.PhotoUI("pic.png", 64, 64);
        // An OK answer with no data URI also gives an empty reply.
        answer(activity, Activity.RESULT_OK, new Intent());
        activity.PhotoUI("pic.png", 64, 64);
        answer(activity, Activity.RESULT_OK, new Intent().setData(PICKED));
        // A cancelled crop gives an empty reply, unlike the failed crops above, which fall back to
        // a scaled copy.
        answer(activity, Activity.RESULT_CANCELED, null);
        // The picked file is empty, so it decodes to no image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Uri empty = Uri.parse("content://media/external/images/media/8");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(empty, () -> new ByteArrayInputStream(new byte[0]));
        activity.PhotoUI("pic.png", 0, 64);
        answer(activity, Activity.RESULT_OK, new Intent().setData(empty));
        // Exactly four empty SetPhoto replies, one per case, and nothing else was sent.
        assertEquals(Collections.nCopies(4, "SDKManager.SetPhoto: "), Host.replies());
    }

    /** Adds a file to the media store, which derives its DATA path. */
    private static Uri mediaRow(MainActivity activity, Uri table, String folder, String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The returned row URI is what the picker answer carries.
        return activity.getContentResolver().insert(table, values);
    }

    @Test
    public void audioUiRepliesTheDataColumnElseTheUriPath() {
        MainActivity activity = Host.launch();
        Uri song = mediaRow(activity, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/", "song.mp3");

        activity.AudioUI("song.mp3");
        assertEquals("audio/*", shadowOf(activity).peekNextStartedActivityForResult().intent.getType());
        answer(activity, Activity.RESULT_OK, new Intent().setData(song));
        // Only the folder and base name are checked, which leaves the store's root path and the
        // file extension open.
        assertTrue(Host.lastReply("SetAudio").contains("/Music/song"));

        activity.AudioUI("song.mp3");
        // A file URI has no media row, so the reply is the URI's path.
        answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Music/other.mp3")));
        assertEquals("/sdcard/Music/other.mp3", Host.lastReply("SetAudio"));

        activity.AudioUI("song.mp3");
        answer(activity, Activity.RESULT_CANCELED, null);
        // A cancelled picker replies with an empty string.
        assertEquals("", Host.lastReply("SetAudio"));
    }

    @Test
    public void videoUiRepliesTheDataColumnOrEmptyOnCancel() {
        MainActivity activity = Host.launch();
        Uri clip = mediaRow(activity, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/", "clip.mp4");

        activity.VideoUI("clip.mp4");
        assertEquals("video/*", shadowOf(activity).peekNextStartedActivityForResult().intent.getType());
        // Unlike the type check alone, this shows the video picker is started on the external
        // video table.
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, shadowOf(activity).peekNextStartedActivityForResult().intent.getData());
        answer(activity, Activity.RESULT_OK, new Intent().setData(clip));
        assertTrue(Host.lastReply("SetVideo").contains("/Movies/clip"));

        activity.VideoUI("clip.mp4");
        answer(activity, Activity.RESULT_CANCELED, null);
        assertEquals("", Host.lastReply("SetVideo"));
    }
}
