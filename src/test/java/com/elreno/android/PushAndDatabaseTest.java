/*
 * Covers two paths. First, a data-only push message becomes one notification carrying the app
 * name, the message text and the green color. Second, database files left by schema versions 1 to
 * 3 are upgraded by ElreNoDBHelpper without losing their rows. Each upgrade round writes an old
 * database by hand, opens the helper over it, and checks that old and new welds and the email
 * table still work; the last round's copy in the app's files directory is then inspected.
 */
package com.elreno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.elreno.android.database.ElreNoDBHelpper;
import com.elreno.android.database.Weld;
import com.elreno.android.fcm.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushAndDatabaseTest {

	private Context app;

	@Before
	public void setUp() throws Exception {
		app = AppHost.newApp();
	}

	@Test
	public void pushMessageBecomesANotification() {
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		// The body is read from the data map's "message" entry; no notification payload is set.
		service.onMessageReceived(new RemoteMessage.Builder("x").addData("message", "Weld 300 received").build());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("Weld 300 received", shadowOf(notification).getContentText());
		assertEquals(app.getColor(R.color.color_green), notification.color);
	}

	/** Each older version's weld table, without the columns added after it. */
	@Test
	public void olderDatabasesAreUpgradedWithTheirWelds() throws Exception {
		// tables[v - 1] is the weld schema of version v; each one adds columns to the one before
		// it.
		String[] tables = {
				"CREATE TABLE weld (id INTEGER PRIMARY KEY,photourl TEXT,weldrecordurl TEXT,ecuname TEXT,status TEXT,isuploaded INTEGER,createdate TEXT)",
				"CREATE TABLE weld (id INTEGER PRIMARY KEY,photourl TEXT,photourl1 TEXT,photourl2 TEXT,photourl3 TEXT,operatorname TEXT,weldrecordurl TEXT,ecuname TEXT,status TEXT,isuploaded INTEGER,createdate TEXT)",
				"CREATE TABLE weld (id INTEGER PRIMARY KEY,photourl TEXT,photourl1 TEXT,photourl2 TEXT,photourl3 TEXT,operatorname TEXT,weldrecordurl TEXT,ecuname TEXT,status TEXT,isuploaded INTEGER,weldstatus TEXT,latitute TEXT,longitute TEXT,createdate TEXT)"};
		for (int version = 1; version <= 3; version++) {
			AppHost.newApp();
			// The helper's database is removed first, so the hand-built file is the only one the
			// helper finds.
			app.deleteDatabase(ElreNoDBHelpper.DATABASE_NAME);
			File file = app.getDatabasePath(ElreNoDBHelpper.DATABASE_NAME);
			file.getParentFile().mkdirs();
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
			// The email table exists in every old version and is not part of the upgrade under
			// test.
			old.execSQL("CREATE TABLE email (email TEXT PRIMARY KEY)");
			old.execSQL(tables[version - 1]);
			// The old row sets only photo, module and an unsent flag, so any column the upgrade
			// adds must accept its absence.
			old.execSQL("INSERT INTO weld (photourl, ecuname, isuploaded) VALUES ('/p.png', 'ECU-2011', 0)");
			// setVersion writes the user_version that SQLiteOpenHelper compares with its own
			// version on open, which is what makes the helper upgrade from 1, 2 or 3.
			old.setVersion(version);
			old.close();

			ElreNoDBHelpper helper = ElreNoDBHelpper.getInstance(app);
			// The new weld is stored as sent (1), so fetchNotUploadedWeld returning exactly one
			// row proves the old unsent row survived with its photo path.
			helper.addWeld("Op", "/q.png", null, null, null, "/q.dat", "ECU-2011", "Good Weld", "1", "2", 1, 7, "q");
			ArrayList<Weld> welds = new ArrayList<Weld>();
			helper.fetchNotUploadedWeld(welds);
			assertEquals("version " + version, 1, welds.size());
			assertEquals("/p.png", welds.get(0).getPhotourl());
			welds.clear();
			// The first row read back is the new weld with number 7.
			helper.readWeld(welds);
			assertEquals(7, welds.get(0).getWeldNumber());
			// addEmail returns 0 for a new address and 1 for one already stored.
			assertEquals(0, helper.addEmail("qa@example.com"));
			assertEquals(1, helper.addEmail("qa@example.com"));
			helper.close();
		}
		// After all three rounds no copy is on external storage; the files-directory copy holds
		// the two welds from the version 3 round.
		assertFalse(new File(Environment.getExternalStorageDirectory(), ElreNoDBHelpper.DATABASE_NAME).exists());
		File copy = new File(app.getFilesDir(), ElreNoDBHelpper.DATABASE_NAME);
		assertTrue(copy.exists());
		SQLiteDatabase saved = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(2, DatabaseUtils.queryNumEntries(saved, "weld"));
		saved.close();
	}
}
