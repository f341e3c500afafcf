/*
 * Tests two helpers on their own. The email check writes its verdict into the EditText's error,
 * which separates blank input from malformed input and clears the error for an address accepted
 * after trimming. The zip writer stores each input file under its bare name with its size kept,
 * and returns nonzero when an input path is missing or null.
 */
package com.elreno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.elreno.android.utility.Compress;
import com.elreno.android.utils.Utility;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * The error is reset before each check, so the assertion that follows sees only what this call
	 * set.
	 */
	private boolean check(EditText field, String email) {
		field.setText(email);
		field.setError(null);
		return Utility.checkValidEmail(field, app);
	}

	@Test
	public void emailCheckRefusesEmptyAndMalformedAddresses() {
		EditText field = new EditText(app);
		// Whitespace only counts as empty, which gives the please-enter error rather than the
		// invalid one.
		assertFalse(check(field, "   "));
		assertEquals(app.getString(R.string.error_please_enter_email), field.getError());
		for (String bad : new String[] {"qa", "qa@", "@example.com", "qa@example", "qa @example.com"}) {
			assertFalse(bad, check(field, bad));
			assertEquals(app.getString(R.string.error_invalid_email), field.getError());
		}
		// Surrounding spaces are tolerated, as are a plus tag and a multi-part domain.
		assertTrue(check(field, " qa.lead+weld@example.co.uk "));
		assertNull(field.getError());
	}

	@Test
	public void zipHoldsEachFileUnderItsOwnNameAndFailsOnAMissingOne() throws Exception {
		File dir = app.getCacheDir();
		File photo = new File(dir, "W1.png");
		File record = new File(dir, "W1.dat");
		Files.write(photo.toPath(), AppHost.PHOTO);
		// 1152 zero bytes give a second entry of known size.
		Files.write(record.toPath(), new byte[1152]);
		File zip = new File(dir, "W1.czip");
		// zip() returns 0 on success.
		assertEquals(0, new Compress(new String[] {photo.getPath(), record.getPath()}, zip.getPath()).zip());
		List<String> names = new ArrayList<String>();
		try (ZipFile file = new ZipFile(zip)) {
			for (ZipEntry entry : java.util.Collections.list(file.entries())) {
				names.add(entry.getName() + ":" + entry.getSize());
			}
		}
		// Entries follow the input order, drop the directory, and keep the exact byte counts.
		assertEquals(java.util.Arrays.asList("W1.png:" + AppHost.PHOTO.length, "W1.dat:1152"), names);

		String missing = new File(dir, "gone.dat").getPath();
		// Both calls write over the zip made above; a missing file or a null path must give a
		// nonzero result.
		assertNotEquals(0, new Compress(new String[] {photo.getPath(), missing}, zip.getPath()).zip());
		assertNotEquals(0, new Compress(new String[] {null, record.getPath()}, zip.getPath()).zip());
	}
}
