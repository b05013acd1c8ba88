/*
 * Drives ListEnigmaActivity the way MainActivity uses it, under Robolectric. The menu item makes
 * MainActivity start the list, and the intent it started is replayed into a built
 * ListEnigmaActivity. The list's result code and intent are then handed back through
 * receiveResult, so MainActivity's handling of the reply can be checked. The title and text
 * helpers come from MainActivityTest.
 */
package fr.quavedor.enigmes;

import static fr.quavedor.enigmes.MainActivityTest.text;
import static fr.quavedor.enigmes.MainActivityTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ListEnigmaActivityTest {

	@Test
	public void pickFromTheListShowsThatEnigmaOnTheEnigmaSide() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Button solution = (Button) main.findViewById(R.id.button_solution);
		// The solution is shown before picking so that the last assertion can prove that a pick
		// brings the button back to its solution label.
		solution.performClick();
		shadowOf(main).clickMenuItem(R.id.listEnigmas);
		// This is the intent MainActivity asked to start. Building the list from it and later
		// passing it to receiveResult ties the reply to that request.
		Intent request = shadowOf(main).getNextStartedActivity();
		ListEnigmaActivity list = Robolectric.buildActivity(ListEnigmaActivity.class, request).setup()
				.get();
		ListView lv = (ListView) list.findViewById(R.id.lv_enigmas);

		// Ten rows, the same ids 1 to 10 that MainActivityTest.shown searches.
		assertEquals(10, lv.getCount());
		for (int position = 0; position < lv.getCount(); position++) {
			// With a null convertView, each position gets a freshly bound row, so text1 and text2
			// show what the adapter maps from title and difficulty.
			View row = lv.getAdapter().getView(position, null, lv);
			// The item id is the row's _id, the same value a click sends back as "id".
			Enigma enigma = main.dbh.getEnigmaById(lv.getItemIdAtPosition(position));
			assertEquals(enigma.title, ((TextView) row.findViewById(android.R.id.text1)).getText());
			assertEquals(enigma.difficulty, ((TextView) row.findViewById(android.R.id.text2)).getText());
		}
		// Sorted by title, "La batte et la balle" (id 10) comes second.
		shadowOf(lv).performItemClick(1);

		// The shadow exposes what setResult stored before finish was called.
		ShadowActivity reply = shadowOf(list);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, reply.getResultCode());
		shadowOf(main).receiveResult(request, reply.getResultCode(), reply.getResultIntent());
		Enigma picked = main.dbh.getEnigmaById(10L);
		assertEquals(picked.title, title(main));
		assertEquals(picked.enigma, text(main));
		assertEquals(main.getString(R.string.solution), solution.getText().toString());
	}

	@Test
	public void leavingTheListWithoutAPickChangesNothing() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		String shown = title(main);
		shadowOf(main).clickMenuItem(R.id.listEnigmas);
		Intent request = shadowOf(main).getNextStartedActivity();
		ListEnigmaActivity list = Robolectric.buildActivity(ListEnigmaActivity.class, request).setup()
				.get();

		// Back finishes without setResult, so the result code stays at the activity default,
		// RESULT_CANCELED.
		list.onBackPressed();
		shadowOf(main).receiveResult(request, shadowOf(list).getResultCode(),
				shadowOf(list).getResultIntent());
		assertEquals(shown, title(main));

		// A reply without an "id" reads as 0, which matches no row.
		shadowOf(main).clickMenuItem(R.id.listEnigmas);
		// RESULT_OK this time, but the intent is empty.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent());
		assertEquals(shown, title(main));
	}
}
