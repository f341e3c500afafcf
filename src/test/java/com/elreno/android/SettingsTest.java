/*
 * Exercises role selection, PIN login, supervisor settings and the receiver-email screen through
 * their views. Results are read back through SharedPreferenceManager, whose static getters return
 * what the singleton's setters stored. Screens are reached as a user would reach them: a click
 * starts an activity, Robolectric records the intent, and the test builds the next activity from
 * it. Fields in a dialog are found from the root view of a known button in the newest dialog.
 */
package com.elreno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elreno.android.utility.SharedPreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Context app;
	private final SharedPreferenceManager preferences = SharedPreferenceManager.getInstance();

	@Before
	public void setUp() throws Exception {
		app = AppHost.newApp();
	}

	/**
	 * Throws ClassCastException if the id is not an EditText.
	 */
	private static void type(View parent, int id, String text) {
		((EditText) parent.findViewById(id)).setText(text);
	}

	/**
	 * Returns null when the field has no error.
	 */
	private static CharSequence error(View parent, int id) {
		return ((EditText) parent.findViewById(id)).getError();
	}

	/** SelectUserActivity's button for the role, then the PIN screen it opens. */
	private PinActivity pinScreen(int roleButton) {
		// Building PinActivity from the intent the role button started carries the chosen role
		// into the PIN screen.
		SelectUserActivity select = Robolectric.setupActivity(SelectUserActivity.class);
		select.findViewById(roleButton).performClick();
		return Robolectric.buildActivity(PinActivity.class, shadowOf(select).getNextStartedActivity())
				.setup().get();
	}

	/**
	 * Returns the activity started by the login click, or null when the login was refused.
	 */
	private static Intent login(PinActivity pin, String typed) {
		View screen = pin.getWindow().getDecorView();
		type(screen, R.id.pinEditText, typed);
		screen.findViewById(R.id.loginButton).performClick();
		return shadowOf(pin).getNextStartedActivity();
	}

	@Test
	public void eachRoleGetsInWithItsOwnPinOnly() {
		PinActivity pin = pinScreen(R.id.supervisorButton);
		View screen = pin.getWindow().getDecorView();
		// An empty PIN and a wrong PIN are refused with different errors on the same field.
		assertNull(login(pin, ""));
		assertEquals(app.getString(R.string.error_please_enter_pin), error(screen, R.id.pinEditText));
		assertNull(login(pin, "1111"));
		assertEquals(app.getString(R.string.error_wrong_pin), error(screen, R.id.pinEditText));
		// After setUp, "2904" is the supervisor PIN that opens SupervisorSettings, and a
		// successful login finishes the PIN screen.
		assertEquals(SupervisorSettings.class.getName(), login(pin, "2904").getComponent().getClassName());
		assertTrue(pin.isFinishing());

		// With an operator PIN of "1234", the operator screen refuses the supervisor's PIN and
		// opens AddEmailActivity only for its own.
		preferences.saveOperatorPin("1234", app);
		pin = pinScreen(R.id.userButton);
		assertNull(login(pin, "2904"));
		assertEquals(AddEmailActivity.class.getName(), login(pin, "1234").getComponent().getClassName());

		// With operator login off, even the correct operator PIN is refused with its own error.
		preferences.setOperatorStatus(false, app);
		pin = pinScreen(R.id.userButton);
		assertNull(login(pin, "1234"));
		assertEquals(app.getString(R.string.error_operator_login_is_off),
				error(pin.getWindow().getDecorView(), R.id.pinEditText));
	}

	@Test
	public void supervisorSettingsSaveOnlyAValidEmailAndAnOperatorName() {
		// Both values are cleared first, so the final checks can pass only if this screen saved
		// them.
		preferences.saveSupervisorEmail("", app);
		preferences.saveOperatorName("", app);
		SupervisorSettings settings = Robolectric.setupActivity(SupervisorSettings.class);
		View screen = settings.getWindow().getDecorView();
		// An invalid email blocks saving before the operator name is looked at.
		type(screen, R.id.supervisor_email, "boss@");
		screen.findViewById(R.id.doneButton).performClick();
		assertEquals(app.getString(R.string.error_invalid_email), error(screen, R.id.supervisor_email));
		type(screen, R.id.supervisor_email, " boss@example.com ");
		type(screen, R.id.operator_name, "  ");
		// The action_done menu item runs the same checks as doneButton; a blank operator name
		// keeps the screen open.
		shadowOf(settings).clickMenuItem(R.id.action_done);
		assertEquals(app.getString(R.string.error_please_enter_operator_name), error(screen, R.id.operator_name));
		assertFalse(settings.isFinishing());
		type(screen, R.id.operator_name, "Op");
		screen.findViewById(R.id.doneButton).performClick();
		// The email is stored trimmed of the spaces typed around it.
		assertEquals("boss@example.com", SharedPreferenceManager.getSupervisorEmail(app));
		assertEquals("Op", SharedPreferenceManager.getOperatorName(app));
		assertTrue(settings.isFinishing());
	}

	@Test
	public void supervisorSettingsKeepStorageOperatorPinAndModuleName() {
		SupervisorSettings settings = Robolectric.setupActivity(SupervisorSettings.class);
		View screen = settings.getWindow().getDecorView();
		// Storage starts as "internal"; each control saves as soon as it is clicked, with no done
		// step.
		assertEquals("internal", SharedPreferenceManager.getStorageStatus(app));
		screen.findViewById(R.id.externalStorage).performClick();
		assertEquals("external", SharedPreferenceManager.getStorageStatus(app));
		screen.findViewById(R.id.operatorToggleButton).performClick();
		assertFalse(SharedPreferenceManager.getOperatorStatus(app));

		// The PIN change is refused for a missing new PIN, a mismatched confirmation, or a wrong
		// old PIN, and the stored PIN stays "2904" until all three are right; then it becomes
		// "5555" and the dialog closes.
		screen.findViewById(R.id.changePinButton).performClick();
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.okButton).getRootView();
		type(dialog, R.id.oldPinEditText, "2904");
		dialog.findViewById(R.id.okButton).performClick();
		assertEquals(app.getString(R.string.error_please_enter_new_pin), error(dialog, R.id.newPinEditText));
		type(dialog, R.id.newPinEditText, "5555");
		type(dialog, R.id.confirmNewPinEditText, "5556");
		dialog.findViewById(R.id.okButton).performClick();
		assertEquals(app.getString(R.string.error_pin_does_not_match), error(dialog, R.id.confirmNewPinEditText));
		type(dialog, R.id.confirmNewPinEditText, "5555");
		type(dialog, R.id.oldPinEditText, "1111");
		dialog.findViewById(R.id.okButton).performClick();
		assertEquals(app.getString(R.string.error_wrong_pin), error(dialog, R.id.oldPinEditText));
		assertEquals("2904", SharedPreferenceManager.getSupervisorPin(app));
		type(dialog, R.id.oldPinEditText, "2904");
		dialog.findViewById(R.id.okButton).performClick();
		assertEquals("5555", SharedPreferenceManager.getSupervisorPin(app));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// The module-name dialog stores its input trimmed, and clearModuleName stores an empty
		// string.
		screen.findViewById(R.id.domain_name).performClick();
		dialog = ShadowDialog.getLatestDialog().findViewById(R.id.save_domain).getRootView();
		type(dialog, R.id.domain_name, " ECU ");
		dialog.findViewById(R.id.save_domain).performClick();
		assertEquals("ECU", SharedPreferenceManager.getDomainName(app));
		screen.findViewById(R.id.clearModuleName).performClick();
		assertEquals("", SharedPreferenceManager.getDomainName(app));

		// delete_record opens the history screen in delete mode through the "deleteStatus" extra.
		screen.findViewById(R.id.delete_record).performClick();
		Intent history = shadowOf(settings).getNextStartedActivity();
		assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals("delete", history.getStringExtra("deleteStatus"));
		screen.findViewById(R.id.addEmailButton).performClick();
		assertEquals(AddEmailActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void receiverEmailsAreValidatedListedAndDeleted() {
		AddEmailActivity emails = Robolectric.setupActivity(AddEmailActivity.class);
		View screen = emails.getWindow().getDecorView();
		ListView list = screen.findViewById(R.id.emailListView);
		type(screen, R.id.emailEditText, "qa@");
		screen.findViewById(R.id.saveButton).performClick();
		assertEquals(app.getString(R.string.error_invalid_email), error(screen, R.id.emailEditText));

		// Each accepted address shows a success alert; the list shows the new row only after that
		// alert's positive button is pressed and the looper idles.
		add(screen, "qa@example.com");
		assertEquals(app.getString(R.string.email_added_successfully), message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		assertEquals(1, list.getAdapter().getCount());
		// Adding the same address again is refused with the distinct-email message.
		add(screen, "qa@example.com");
		assertEquals(app.getString(R.string.you_can_add_only_five_distinct_email), message());
		// Three more addresses bring the list to 4 rows, and a fifth is refused with the
		// at-most-four message.
		for (String email : new String[] {"b@example.com", "c@example.com", "d@example.com"}) {
			add(screen, email);
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppHost.idle(0);
		}
		assertEquals(4, list.getAdapter().getCount());
		add(screen, "e@example.com");
		assertEquals(app.getString(R.string.you_cannot_add_more_than_4_emails), message());

		// Row 0 is the first address added; its delete icon asks for confirmation before the list
		// drops to 3.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("qa@example.com", ((TextView) row.findViewById(R.id.addedEmailEditText)).getText().toString());
		row.findViewById(R.id.deleteEmailImageView).performClick();
		assertEquals(app.getString(R.string.are_you_sure_you_want_to_delete_this_email), message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
		assertEquals(3, list.getAdapter().getCount());

		// The old PIN "0" matches the operator PIN stored at this point, so the change to 4321
		// goes through; once the PIN is 4321, "0" is refused and nothing changes.
		screen.findViewById(R.id.changePinButtonUser).performClick();
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.okButton).getRootView();
		type(dialog, R.id.oldPinEditText, "0");
		type(dialog, R.id.newPinEditText, "4321");
		type(dialog, R.id.confirmNewPinEditText, "4321");
		dialog.findViewById(R.id.okButton).performClick();
		assertEquals("4321", SharedPreferenceManager.getOperatorPin(app));
		screen.findViewById(R.id.changePinButtonUser).performClick();
		dialog = ShadowDialog.getLatestDialog().findViewById(R.id.okButton).getRootView();
		type(dialog, R.id.oldPinEditText, "0");
		type(dialog, R.id.newPinEditText, "9");
		type(dialog, R.id.confirmNewPinEditText, "9");
		dialog.findViewById(R.id.okButton).performClick();
		assertEquals(app.getString(R.string.error_wrong_pin), error(dialog, R.id.oldPinEditText));
		assertEquals("4321", SharedPreferenceManager.getOperatorPin(app));

		// doneButton finishes the email screen with no other checks.
		screen.findViewById(R.id.doneButton).performClick();
		assertTrue(emails.isFinishing());
	}

	/**
	 * Types and saves without touching any dialog, leaving it for the caller to read or confirm.
	 */
	private static void add(View screen, String email) {
		type(screen, R.id.emailEditText, email);
		screen.findViewById(R.id.saveButton).performClick();
	}

	/**
	 * Throws NullPointerException if no alert dialog has been shown.
	 */
	private static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}
}
