/*
 * Checks the row context menu of Audio579888 for setting a sound as the ringtone, notification
 * sound or alarm, and checks both share actions. The before method mounts external storage and
 * grants write-storage permission before the screen opens, because the sounds are copied into the
 * standard folders. pick long-presses a row and clicks the dialog item whose text matches.
 * assertDefaultSound then follows the system default URI into the media store and checks the
 * file's folder, its size and its kind flag. allowWriteSettings sets the WRITE_SETTINGS app op,
 * which lets a test take the path where the settings screen must be asked for first.
 */
package com.solrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingtoneAndShareTest {
    private AppHost host;
    private Audio579888 screen;

    @Before
    public void openScreen() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = host.<Audio579888>openFromLauncher("Audio 579888").get();
    }

    /**
     * Long-presses the row and picks the context-menu item with the given title.
     */
    private void pick(int row, String title) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // Clicks each item whose text equals the title; if none matches, nothing is clicked
            // and the later assertions fail.
            if (title.equals(menu.getListView().getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        host.settle();
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies WRITE_SETTINGS for this app's uid and package, and MODE_ALLOWED
        // grants it.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The default sound of the type is a media-store sound of that kind, copied into the folder.
     */
    private void assertDefaultSound(int type, String folder, String kind) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // Asks for the DATA column, the file path, and the given kind flag column of the media row
        // the default URI points at.
        Cursor entry = host.app.getContentResolver().query(sound,
                new String[]{MediaStore.MediaColumns.DATA, kind}, null, null, null);
        assertTrue(entry.moveToFirst());
        File copy = new File(entry.getString(0));
        // The copy's parent folder name must equal the standard folder for the type, such as
        // Ringtones for the ringtone.
        assertEquals(folder, copy.getParentFile().getName());
        assertTrue(copy.length() > 0);
        // The kind flag, for example IS_ALARM, must read 1 on that row.
        assertEquals(1, entry.getInt(1));
        entry.close();
    }

    @Test
    public void aBundledSoundBecomesTheRingtoneNotificationSoundAndAlarm() {
        // Row 0 is the bundled Chime, set in turn as each of the three types.
        pick(0, "Set as ringtone");
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE);
        pick(0, "Set as notification sound");
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION);
        pick(0, "Set as alarm sound");
        assertDefaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM);
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsAskedForFirst() {
        allowWriteSettings(false);
        // Without the app op, the screen first shows a dialog. Its positive button must start the
        // system write-settings screen for a result, and no alarm is set yet.
        pick(0, "Set as alarm sound");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        allowWriteSettings(true);
        // With the op now allowed, handing RESULT_OK back to the screen completes the alarm choice
        // that was waiting.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        assertDefaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM);
    }

    @Test
    public void aLiveStreamIsRefused() {
        // Row 2 is the live stream; the ringtone request is refused with a toast, and the default
        // ringtone stays null.
        pick(2, "Set as ringtone");
        assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheTrackOrWithoutOneTheAppName() {
        // Share from a row names that track; the menu's share, with no track named, uses the app
        // name instead.
        pick(0, "Share");
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Chime", send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.share);
        send = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Solrivo Audio", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
