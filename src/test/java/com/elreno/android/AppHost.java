package com.elreno.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.elreno.android.database.ElreNoDBHelpper;
import com.elreno.android.database.Weld;
import com.elreno.android.utility.SharedPreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The host's part in the tests and the start example: the paired ECU, the camera app, and the
 * main looper's clock.
 */
public class AppHost {

	/** A 1x1 PNG, what the camera stand-in writes. */
	static final byte[] PHOTO = java.util.Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	/**
	 * Each test has a new app, but the database helper is a static singleton: drop the last
	 * test's one. Also stores an operator name and supervisor email, as setup would.
	 */
	static Context newApp() throws Exception {
		Field helper = ElreNoDBHelpper.class.getDeclaredField("elreNoDBHelpper");
		helper.setAccessible(true);
		helper.set(null, null);
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferenceManager.getInstance().saveOperatorName("Op", app);
		SharedPreferenceManager.getInstance().saveSupervisorEmail("boss@example.com", app);
		return app;
	}

	/** The operator's folder, with a photo and a weld record as ClickPictureFragment leaves them. */
	static File weldFolder() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "ElreNo/Op");
		folder.mkdirs();
		Files.write(new File(folder, "AB123456-2611170930.png").toPath(), PHOTO);
		Files.write(new File(folder, "AB123456-2611170930.dat").toPath(), new byte[1152]);
		return folder;
	}

	/** The bundle ClickPictureFragment hands SubmitActivity for the files of weldFolder. */
	static Intent submitIntent() {
		return new Intent().putExtra("photourl", "AB123456-2611170930.png")
				.putExtra("weldrecordurl", "AB123456-2611170930.dat")
				.putExtra("zipname", "AB123456-2611170930").putExtra("weldstatus", "Good Weld")
				.putExtra("weldnumber", "300").putExtra("devicename", "ECU-2011");
	}

	static void offline() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
	}

	/** Runs the upload service on the intent the app started it with. */
	static void upload(Intent intent) {
		UploadWeldService service = Robolectric.buildService(UploadWeldService.class, intent)
				.create().get();
		service.onHandleIntent(intent);
		idle(100);
	}

	static ArrayList<Weld> welds() {
		ArrayList<Weld> welds = new ArrayList<Weld>();
		ElreNoDBHelpper.getInstance(RuntimeEnvironment.getApplication()).readWeld(welds);
		return welds;
	}

	static BluetoothDevice pairEcu(String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device;
	}

	/**
	 * The camera app, and the media scanner that Android asks to turn the file:// Uri an app of
	 * this target hands the camera into a media Uri; here it hands the file Uri back.
	 */
	static void installCamera() {
		ContentProvider scanner = new ContentProvider() {
			@Override
			public Bundle call(String method, String path, Bundle extras) {
				Bundle out = new Bundle();
				out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
				return out;
			}

			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				return null;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String s, String[] a) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String s, String[] a) {
				return 0;
			}
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		scanner.attachInfo(RuntimeEnvironment.getApplication(), info);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, scanner);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera";
		camera.activityInfo.name = "camera.Capture";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	/**
	 * Waits for the camera intent and answers it: a photo written to EXTRA_OUTPUT when ok, else
	 * cancelled. Gives the name of the file the app asked for.
	 */
	static String answerCamera(Activity activity, boolean ok) throws Exception {
		await(() -> {
			ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
			return next != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(next.intent.getAction());
		});
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		if (ok) {
			try (FileOutputStream out = new FileOutputStream(output.getPath())) {
				out.write(PHOTO);
			}
		}
		shadowOf(activity).receiveResult(request.intent,
				ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		return output.getLastPathSegment();
	}

	/** Waits until an alert with this message shows, and presses one of its buttons. */
	static void answerAlert(String message, int button) throws InterruptedException {
		await(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing()
					&& shadowOf(dialog).getMessage().toString().contains(message);
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle(0);
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper's clock on while background threads work, until done holds. */
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(50);
			Thread.sleep(5);
		}
	}

	/** Waits until the newest activity started (for a result or not) is of the given class. */
	static Intent awaitStarted(Activity from, Class<?> activity) throws InterruptedException {
		await(() -> {
			ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
			return next != null && next.intent.getComponent() != null
					&& next.intent.getComponent().getClassName().equals(activity.getName());
		});
		return shadowOf(from).getNextStartedActivityForResult().intent;
	}

	/**
	 * The ECU goes away and the screen closes: the connection's read loop ends, so it frees the
	 * AsyncTask queue that the next screen's connection waits in.
	 */
	static void hangUp(ActivityController<? extends Activity> screen) throws Exception {
		Fragment fragment = screen.get().getFragmentManager().findFragmentById(android.R.id.content);
		BluetoothSocket socket = (BluetoothSocket) socketField(fragment).get(fragment);
		if (socket != null) {
			socket.close();
			shadowOf(socket).getInputStreamFeeder().close();
		}
		screen.pause().stop().destroy();
	}

	/** The socket ClickPictureFragment opened, once it is connected. */
	static BluetoothSocket socketOf(Fragment fragment) throws Exception {
		Field field = socketField(fragment);
		await(() -> {
			try {
				BluetoothSocket socket = (BluetoothSocket) field.get(fragment);
				return socket != null && socket.isConnected();
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
		return (BluetoothSocket) field.get(fragment);
	}

	private static Field socketField(Fragment fragment) throws NoSuchFieldException {
		Field field = fragment.getClass().getDeclaredField("currentConnectedSocket");
		field.setAccessible(true);
		return field;
	}
}
