/*
 * Tests the SendNewEnigma form against a local HTTP server process started from
 * stubs/SubmissionServer.java. openFilledForm reaches the form through MainActivity's menu and
 * fills its three fields. send clicks the send button, and endOfSending pumps the main looper
 * until a toast appears, whose text tells how the sending ended. The tests cover a full send
 * checked against the server's record, recreation while sending, an empty field, and no server
 * running.
 */
package fr.quavedor.enigmes;

import static fr.quavedor.enigmes.MainActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendNewEnigmaTest {

	/**
	 * Returns the controller rather than the activity, so a test can recreate the form.
	 */
	static ActivityController<SendNewEnigma> openFilledForm(String title, String enigma,
			String solution) {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.sendEnigma);
		ActivityController<SendNewEnigma> controller = Robolectric.buildActivity(SendNewEnigma.class,
				shadowOf(main).getNextStartedActivity()).setup();
		SendNewEnigma form = controller.get();
		((TextView) form.findViewById(R.id.ne_tv_title)).setText(title);
		((TextView) form.findViewById(R.id.ne_tv_enigma)).setText(enigma);
		((TextView) form.findViewById(R.id.ne_tv_solution)).setText(solution);
		return controller;
	}

	/** Starts the submission server stand-in from stubs/, keeping what it gets in target/. */
	static Process startServer() throws IOException {
		// The server appends to this file, so deleting it first leaves only this test's submission
		// to compare.
		new File("target/submissions.txt").delete();
		// Runs the server source with the same JVM in single-file mode, working in target. From
		// there, "../stubs" finds the source, and submissions.txt lands in target.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"../stubs/SubmissionServer.java").directory(new File("target"))
				.redirectErrorStream(true).start();
		// Blocks until the server prints its listening line after start, so no request is sent
		// before the port is open.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		return server;
	}

	/** Sends the form and waits for the message that ends the sending. */
	static String send(SendNewEnigma form) throws InterruptedException {
		click(form, R.string.send);
		return endOfSending();
	}

	/** Waits, at most 10 seconds, for the message that ends the sending. */
	static String endOfSending() throws InterruptedException {
		// 200 rounds of 50 ms give the 10 second bound. Idling the main looper runs the work
		// posted to the main thread, which is where the toast gets shown.
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void aFullFormReachesTheServerAndCloses() throws Exception {
		Process server = startServer();
		try {
			SendNewEnigma form = openFilledForm("Le cœur", "Qu'est-ce qui bat sans être frappé ?",
					"Le cœur !").get();

			assertEquals(form.getString(R.string.contribution_thanks), send(form));
			assertTrue(form.isFinishing());
			// Each field becomes a "name: value" line, and a blank line ends the record. Decoding
			// as UTF-8 keeps œ and è intact.
			assertEquals("title: Le cœur\nenigma: Qu'est-ce qui bat sans être frappé ?\n"
					+ "solution: Le cœur !\n\n", new String(Files.readAllBytes(
					new File("target/submissions.txt").toPath()), StandardCharsets.UTF_8));
		} finally {
			// Destroying and waiting for the process frees port 80 for the next test's server.
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void aFormRecreatedWhileSendingClosesOnceSent() throws Exception {
		Process server = startServer();
		try {
			ActivityController<SendNewEnigma> form = openFilledForm("Le café",
					"Qu'est-ce qui est noir ?", "Le café !");
			click(form.get(), R.string.send);
			// Recreating right after the click checks that the outcome still reaches the new
			// instance: it finishes and the dialog is no longer showing.
			form.recreate();

			assertEquals(form.get().getString(R.string.contribution_thanks), endOfSending());
			assertTrue(form.get().isFinishing());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void anEmptyFieldSendsNothing() throws Exception {
		// Only the enigma field is empty.
		SendNewEnigma form = openFilledForm("Le café", "", "Le café !").get();

		assertEquals(form.getString(R.string.error_field_not_filled), send(form));
		// No dialog was ever created, so sending never started.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(form.isFinishing());
	}

	@Test
	public void serverDownShowsAnErrorAndKeepsTheText() throws Exception {
		SendNewEnigma form = openFilledForm("Le café", "Qu'est-ce qui est noir ?", "Le café !")
				.get();

		// No server is started here, so the send fails, and the form stays open with the typed
		// title intact.
		assertEquals(form.getString(R.string.error_sending), send(form));
		assertFalse(form.isFinishing());
		assertEquals("Le café", ((TextView) form.findViewById(R.id.ne_tv_title)).getText().toString());
	}
}
