/*
 * Decodes two fixed byte arrays into strings as UTF-8 when created, without setting a layout.
 */
package com.elreno.android;

import android.app.Activity;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;

public class TestActivity extends Activity {

	final int SUBMIT_REQUEST_CODE = 0x148;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		byte expected[] = new byte[] { 1, 9, 32, 0x32, 0x30, 0x31, 0x31, 0x32, 0x2e, 0x38, 00, 04 };
		try {
			// This String constructor declares UnsupportedEncodingException, so it needs a catch
			// even though every Java platform must support UTF-8.
			new String(expected, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte newExpected[] = new byte[] { 0x32, 0x30, 0x31, 0x31, 0x32, 0x2e, 0x38 };
		try {
			new String(newExpected, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
