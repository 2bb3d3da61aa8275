/*
 * Tests open the edit_newProject screen, change its fields, buttons and time-picker wheels, and
 * assert the posted request text, the posting queue and the dialogs shown. pick turns a wanted
 * value into a wheel index. Contacts serves the one contact that the contact-pick test reads. The
 * time-zone test restores the default zone in finally so later tests see the original zone.
 */
package com.pelmelio.huicat.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.pelmelio.huicat.AppTestBase;
import com.pelmelio.huicat.ui.dialog.TimePickerDialog;
import com.pelmelio.huicat.ui.view.HCButton;
import com.pelmelio.huicat.ui.view.HCEditText;
import com.pelmelio.huicat.ui.view.HCWheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The edit screen edit_newProject.
 */
public class EditScreenTest extends AppTestBase {

	/** The form's values, the radio group's choice and the time go out through the posting queue. */
	@Test
	public void formPostedThroughQueue() {
		// Waiting for bound data on timePickerStart ensures the form's views exist and hold their
		// data before they are edited.
		Activity activity = waitForData(open("edit_newProject", null), "timePickerStart");
		((HCEditText) find(activity, "projectName")).setText("HuiCat 二期");
		((HCEditText) find(activity, "contactPhone")).setText("13900001111");
		HCButton low = find(activity, "low"), medium = find(activity, "medium");
		// medium starts checked from the screen's data. Clicking low moves the check and the
		// selected state to it, as in a radio group.
		assertTrue(medium.isChecked());
		low.performClick();
		assertTrue(low.isChecked() && low.isSelected());
		assertFalse(medium.isChecked() || medium.isSelected());
		// unchecked, low is no choice and can be checked again
		low.performClick();
		// The first of the two clicks unchecks low, and the second checks it again.
		low.performClick();
		assertTrue(low.isChecked());

		HCButton submit = find(activity, "submitButton");
		submit.performClick();
		// saved in the queue and the button held until the answer
		assertFalse(submit.isEnabled());
		// The entry is keyed by postUrl. It is counted before the answer arrives, while the button
		// is still disabled.
		assertEquals(1, queued("postUrl", "http://localhost:8080/new_project.json"));
		// The button is enabled again only when the answer arrives, and by then the entry has left
		// the queue.
		waitUntil(submit::isEnabled);
		assertEquals(0, queued("postUrl", "http://localhost:8080/new_project.json"));
		// Request text reads "METHOD path rest". Splitting into at most three parts at spaces
		// leaves the body as the third part.
		String post = requests.get(requests.size() - 1).text;
		assertTrue(post, post.startsWith("POST /new_project.json "));
		// Each field is wrapped in "&" on both sides so it must match a whole pair. For body
		// "a=1&description=&b=2", the text "&a=1&description=&b=2&" contains "&description=&", but
		// a value like "description=x" would not match.
		for (String field : new String[]{"projectName=HuiCat 二期", "contactPhone=13900001111", "priority=low",
				"timePickerStart=" + text(activity, "timePickerStart"), "description=", "viewmode=3"})
			assertTrue(post + " lacks " + field, ("&" + post.split(" ", 3)[2] + "&").contains("&" + field + "&"));
		// the answer's alert is shown
		Dialog alert = ShadowDialog.getLatestDialog();
		// The alert comes from the post's answer and is shown after the button is enabled again.
		assertTrue(alert.isShowing());
		assertNotNull(findText(alert.getWindow().getDecorView(), "新项目已创建"));
	}

	/** A button with its own params posts them, and the answer enables it again. */
	@Test
	public void buttonWithParamsEnabledByTheAnswer() {
		// The page answer gives submitButton its own action params, project=p1, which must appear
		// in the post.
		answers.put("/page", "{\"submitButton\":{\"action\":{\"params\":{\"project\":\"p1\"}}}}");
		Activity activity = open("edit_newProject", BASE + "/page");
		// The page answer binds no timePickerStart, so the test waits for the page request itself
		// before clicking.
		waitForRequest("GET /page");
		HCButton submit = find(activity, "submitButton");
		submit.performClick();
		assertFalse(submit.isEnabled());
		waitUntil(submit::isEnabled);
		// waitForRequest returns the matching request's text, so the body can be checked for the
		// param.
		assertTrue(waitForRequest("POST /new_project.json").contains("project=p1"));
	}

	/** A timePicker field opens the wheel dialog; confirming writes the picked time into it. */
	@Test
	public void timePickerSetsField() {
		Activity activity = waitForData(open("edit_newProject", null), "timePickerStart");
		TextView field = find(activity, "timePickerStart");
		field.performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Year, month, day and hour are set directly. Only the minute wheel is moved by a drag.
		pick(dialog.getYearView(), 2027);
		pick(dialog.getMonthView(), 3);
		pick(dialog.getDayView(), 5);
		pick(dialog.getHourView(), 8);
		// the minute wheel is dragged up two items, from 28 to 30
		HCWheelView minute = dialog.getMinuteView();
		pick(minute, 28);
		// Each item is TEXT_SIZE * 2 high, so a drag of minus two item heights moves the wheel up
		// two items: 28 becomes 30.
		drag(minute, -2 * minute.TEXT_SIZE * 2);

		findText(dialog.getWindow().getDecorView(), "完成").performClick();
		// The field takes the picked time as "yyyy-MM-dd HH:mm".
		assertEquals("2027-03-05 08:30", field.getText().toString());
		assertFalse(dialog.isShowing());

		// a picked day past the end of the next picked month becomes its last day
		field.performClick();
		// The same dialog keeps year 2027, which is not a leap year. Day 31 in month 1 is clamped
		// to 28 when month 2 is picked.
		pick(dialog.getMonthView(), 1);
		pick(dialog.getDayView(), 31);
		pick(dialog.getMonthView(), 2);
		findText(dialog.getWindow().getDecorView(), "完成").performClick();
		// Only the date is checked, because the time part is left from the earlier pick.
		assertTrue(field.getText().toString().startsWith("2027-02-28 "));
	}

	/** Away from GMT, confirming the picker keeps the field's time. */
	@Test
	public void timePickerKeepsTheTimeAwayFromGmt() {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is changed for the whole JVM, so it is restored in finally even when an
		// assertion fails.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			Activity activity = open("edit_newProject", BASE + "/project_edit.json");
			waitForRequest("GET /project_edit.json");
			TextView field = find(activity, "timePickerStart");
			// The field shows the data's time. Confirming without changes must give it back
			// unchanged, not shifted by the zone's offset.
			assertEquals("2025-03-01 09:00", field.getText().toString());
			field.performClick();
			findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "完成").performClick();
			assertEquals("2025-03-01 09:00", field.getText().toString());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** The add-contact button opens the picker; the picked contact's number fills the field. */
	@Test
	public void contactPickFillsField() {
		// Registers Contacts under the contacts authority, so the screen's contact queries reach
		// it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Activity activity = waitForData(open("edit_newProject", null), "timePickerStart");
		HCEditText phone = find(activity, "contactPhone");
		// Tapping the right-end drawable of the phone field starts the contact picker for result
		// with request code 1.
		tapRightEnd(phone);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1, pick.requestCode);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The result points at contact 7. Its number is then looked up and written into the field.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		assertEquals("13912345678", phone.getText().toString());
	}

	/** The clear button shows with text, empties the field and tells its listener; a phone action dials. */
	@Test
	public void clearButtonAndPhoneCall() {
		Activity activity = waitForData(open("edit_newProject", null), "timePickerStart");
		HCEditText name = find(activity, "projectName");
		// Index 2 of the compound drawables is the right one. It is absent while the text is empty
		// and appears once there is text.
		assertNull(name.getCompoundDrawables()[2]);
		name.setText("草稿");
		assertNotNull(name.getCompoundDrawables()[2]);
		List<String> cleared = new ArrayList<String>();
		name.setListener(new HCEditText.EditTextRightBtnListener() {
			public void didClearText() {
				cleared.add("cleared");
			}

			public void addContact(Object tag) {
				cleared.add("contact");
			}
		});
		// The tap on the right end clears the text, calls didClearText only, and hides the
		// drawable again.
		tapRightEnd(name);
		assertEquals("", name.getText().toString());
		assertEquals("[cleared]", cleared.toString());
		assertNull(name.getCompoundDrawables()[2]);

		find(activity, "callService").performClick();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4008001234", call.getDataString());
	}

	private static void pick(HCWheelView wheel, int value) {
		// Wheel items are taken as consecutive integers, so the index is the value minus the first
		// item. For example, if the first month item is 1, picking 3 gives index 2.
		wheel.setCurrentItem(value - Integer.parseInt(wheel.getAdapter().getItem(0)));
	}

	/** Contacts provider of the test: contact 7 is 张三 with one number. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// The contact row fills two columns in order, so it fits a projection of id and name.
			// The phone query needs "7" as its first selection argument.
			if (uri.getPath().startsWith("/contacts/7"))
				cursor.addRow(new Object[]{"7", "张三"});
			else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && "7".equals(args[0]))
				cursor.addRow(new Object[]{"13912345678"});
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
