/*
 * Robolectric tests of MainActivity. Each test builds a fresh activity and reads the screen
 * through the static helpers, which the other test classes also import. shown maps the title on
 * screen back to an Enigma by trying ids 1 to 10 through the activity's dbh. This lets tests
 * compare the text with the database without knowing which enigma was drawn. The tests cover the
 * database copy, the next and previous history, the solution toggle, state kept across recreate,
 * and the ad and button layout.
 */
package fr.quavedor.enigmes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** Clicks the button of the screen that shows this label, as a user does. */
	static void click(Activity activity, int label) {
		// findViewsWithText matches any view whose text contains the label, ignoring case.
		// Non-button views carrying the same text are skipped, and the first button found is the
		// one clicked.
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label),
				View.FIND_VIEWS_WITH_TEXT);
		for (View view : found)
			if (view instanceof Button) {
				view.performClick();
				return;
			}
		// Fails the calling test when no button on screen shows the label.
		throw new AssertionError("no button " + activity.getString(label));
	}

	static String title(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
	}

	/**
	 * tv_enigma shows either the enigma or its solution, depending on the toggle.
	 */
	static String text(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.tv_enigma)).getText().toString();
	}

	/** The enigma of the file whose title is on screen. */
	static Enigma shown(MainActivity activity) {
		// If two enigmas shared a title, the lowest id would be returned.
		for (long id = 1; id <= 10; id++) {
			Enigma enigma = activity.dbh.getEnigmaById(id);
			if (enigma.title.equals(title(activity)))
				return enigma;
		}
		throw new AssertionError("not an enigma of the file: " + title(activity));
	}

	@Test
	public void startCopiesTheDatabaseAndShowsARandomEnigma() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		// The copy is judged by the file existing at the app's database path.
		assertTrue(activity.getDatabasePath("enigmes.sqlite").isFile());
		assertEquals(shown(activity).enigma, text(activity));
	}

	@Test
	public void startCopiesTheFileAgainWhenItsSizeDiffers() throws Exception {
		File db = Robolectric.setupActivity(MainActivity.class).getDatabasePath("enigmes.sqlite");
		// Opening the stream truncates the file to zero bytes, so its size no longer matches. The
		// next start must copy it again, or shown would fail to find the title.
		new FileOutputStream(db).close();

		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		assertEquals(shown(activity).enigma, text(activity));
	}

	@Test
	public void nextShowsUnseenEnigmasAndStartsAgainWhenDrawsRunOut() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// The set counts distinct titles: three after two nexts means neither draw repeated an
		// earlier one.
		Set<String> seen = new HashSet<String>();
		seen.add(title(activity));
		click(activity, R.string.next);
		seen.add(title(activity));
		click(activity, R.string.next);
		seen.add(title(activity));
		assertEquals(3, seen.size());

		// Only 9 of the 10 ids can be drawn, so the history has to start again on the way.
		for (int i = 0; i < 30; i++) {
			click(activity, R.string.next);
			assertEquals(shown(activity).enigma, text(activity));
		}
		int stepsBack = 0;
		// Steps back with previous until the title stops changing, which marks the start of the
		// history, for at most 10 steps.
		for (String before = title(activity); stepsBack < 10; stepsBack++, before = title(activity)) {
			click(activity, R.string.previous);
			if (title(activity).equals(before))
				break;
		}
		// A walk that hits the start within 8 steps shows that the history was restarted during
		// the 30 draws.
		assertTrue(stepsBack < 9);
	}

	@Test
	public void previousWalksBackAndDoesNothingAtTheStart() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		String first = title(activity);

		click(activity, R.string.previous);
		assertEquals(first, title(activity));

		// One next then one previous returns to the first enigma, and a second previous stays
		// there.
		click(activity, R.string.next);
		click(activity, R.string.previous);
		assertEquals(first, title(activity));
		click(activity, R.string.previous);
		assertEquals(first, title(activity));
	}

	@Test
	public void solutionTogglesAndNextComesBackToTheEnigma() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		Button button = (Button) activity.findViewById(R.id.button_solution);
		RelativeLayout content = (RelativeLayout) activity.findViewById(R.id.rl_content);
		Enigma enigma = shown(activity);

		button.performClick();
		assertEquals(enigma.solution, text(activity));
		assertEquals(activity.getString(R.string.enigme), button.getText().toString());
		// getCreatedFromResId tells which drawable resource the background was inflated from.
		assertEquals(R.drawable.layout_rounded_bg_solution,
				shadowOf(content.getBackground()).getCreatedFromResId());

		button.performClick();
		assertEquals(enigma.enigma, text(activity));
		assertEquals(activity.getString(R.string.solution), button.getText().toString());
		assertEquals(R.drawable.layout_rounded_bg_enigma,
				shadowOf(content.getBackground()).getCreatedFromResId());

		// The solution is left showing, so the following next must bring back both the enigma text
		// and the solution label.
		button.performClick();
		click(activity, R.string.next);
		assertEquals(shown(activity).enigma, text(activity));
		assertEquals(activity.getString(R.string.solution), button.getText().toString());
	}

	@Test
	public void recreateKeepsTheEnigma() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
				.setup();
		// Id 3 is never drawn at random, so only the saved state can bring it back.
		shadowOf(controller.get()).clickMenuItem(R.id.listEnigmas);
		// Feeds a list reply with id 3 directly, without running ListEnigmaActivity.
		shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivity(),
				MainActivity.RESULT_OK, new Intent().putExtra("id", 3L));
		String title = title(controller.get());

		// recreate destroys the activity and builds a new one from the saved instance state.
		controller.recreate();

		assertEquals(title, title(controller.get()));
	}

	@Test
	public void largeScreenLoadsAnAdAndLiftsTheButtons() {
		// Clearing the log first means only this activity's loadAd call is counted.
		ShadowLog.clear();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		assertEquals(1, ShadowLog.getLogsForTag("AdController").size());
		LinearLayout buttons = (LinearLayout) activity.findViewById(R.id.ll_buttons);
		// The margin is read in pixels, as the layout params hold it.
		assertEquals(60, ((LinearLayout.LayoutParams) buttons.getLayoutParams()).bottomMargin);
	}
}
