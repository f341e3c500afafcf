package com.elreno.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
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

	/** Answers the camera intent the activity started last: a photo when ok, else cancelled. */
	static void answerCamera(Activity activity, boolean ok) throws Exception {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertTrue(MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction()));
		if (ok) {
			Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			try (FileOutputStream out = new FileOutputStream(output.getPath())) {
				out.write(PHOTO);
			}
		}
		shadowOf(activity).receiveResult(request.intent,
				ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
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

	/** The socket ClickPictureFragment opened, once it is connected. */
	static BluetoothSocket socketOf(Fragment fragment) throws Exception {
		Field field = fragment.getClass().getDeclaredField("currentConnectedSocket");
		field.setAccessible(true);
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
}
