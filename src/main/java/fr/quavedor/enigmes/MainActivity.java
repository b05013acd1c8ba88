/*
 * Shows one puzzle at a time, with Next picking one at random, Previous stepping back through
 * those seen, and a button flipping to the solution. onCreate copies or refreshes the database
 * file before opening it read-only. It then shows the saved puzzle or a random one. enigmaHistory
 * keeps the puzzles shown, in order. Which side is on screen is read from the solution button's
 * label, and viewEnigma flips back to the puzzle before any change of puzzle.
 */
package fr.quavedor.enigmes;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.eqdekmkrkblmywap.AdController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ActionBarActivity {

	DatabaseHelper dbh;
	// La liste des énigmes dans l'ordre de consultation.
	private List<Enigma> enigmaHistory = new ArrayList<Enigma>();
	private Enigma currentEnigma = null;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// createDataBase must run before openDataBase, because opening is read-only and finds the
		// file only once it has been copied from the assets.
		dbh = new DatabaseHelper(this);

		// On initialise la BDD si besoin
		try {
			dbh.createDataBase();
		} catch (IOException e) {
			throw new Error("Unable to create database");
		}

		// On ouvre la BDD
		try {
			dbh.openDataBase();
		} catch (SQLException sqle) {

			throw sqle;

		}

		// On initialise l'interface.
		if (savedInstanceState != null) {
			// getLong gives 0 when the key is absent, and 0 means no saved puzzle. A restored
			// history holds only this puzzle, so Previous cannot go further back.
			Long id = savedInstanceState.getLong("enigma_id");
			if (id == 0) {
				showNextEnigma(null);
			} else {
				currentEnigma = dbh.getEnigmaById(id);
				enigmaHistory.add(currentEnigma);
				showEnigma();
			}
		} else {
			showNextEnigma(null);
		}

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		int width, height;
		try {
			// getSize may be missing on older devices
			display.getSize(size);
			width= size.x;
			height = size.y;
		} catch(NoSuchMethodError e) {
			// Fallback for older devices
			width = display.getWidth();
			height = display.getHeight();
		}

		// Les publicités ne sont affichées que sur les écrans assez grands
		if ((width + height) > 700) {
			AdController adController = new AdController(this, "685176465");
			adController.loadAd();
			
			//	Ajout d'un marge entre le bas de l'écran et le premier bouton
			LinearLayout ll = (LinearLayout) findViewById(R.id.ll_buttons);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll
					.getLayoutParams();
			// setMargins takes pixels, so the gap is 60 pixels whatever the screen density.
			params.setMargins(0, 0, 0, 60);
			ll.setLayoutParams(params);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelected = true;
		int id = item.getItemId();

		if (id == R.id.sendEnigma) {

			// Ouverture de l'activité "SendNewEnigma"
			Intent newIntent = new Intent(this, SendNewEnigma.class);
			this.startActivity(newIntent);

		} else if (id == R.id.listEnigmas) {
			// Ouverture de l'activity "ListEnigmaActivity" avec demande de
			// récupérer une enigme.
			Intent newIntent = new Intent(this, ListEnigmaActivity.class);
			// The chosen row comes back through onActivityResult under this request code, with its
			// id in the "id" extra.
			startActivityForResult(newIntent, PICK_ENIGMA);

		} else {
			isSelected = super.onOptionsItemSelected(item);
		}

		return isSelected;
	}

	static final int PICK_ENIGMA = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.v("debug", "onActivityResult");
		if (requestCode == PICK_ENIGMA) {
			if (resultCode == RESULT_OK) {
				Log.v("debug", "onActivityResult : result ok");
				// A missing extra gives id 0. When no row matches, the result is null and the
				// screen and history stay as they were.
				Enigma enigma = dbh.getEnigmaById(data.getLongExtra("id", 0));
				if (enigma != null) {
					// A puzzle already in the history keeps its place, so Previous then steps back
					// from that position.
					if (!enigmaHistory.contains(enigma))
						enigmaHistory.add(enigma);
					currentEnigma = enigma;
					viewEnigma();
					showEnigma();
				}
			}
		}
	}

	public void showNextEnigma(View v) {
		viewEnigma();
		// When all draws fail, pickRandomEnigma retries with an empty list and may return a puzzle
		// already seen. The history then restarts, so the puzzle is not listed twice.
		Enigma nextEnigma = dbh.pickRandomEnigma(enigmaHistory);
		if (enigmaHistory.contains(nextEnigma)) {
			enigmaHistory = new ArrayList<Enigma>();
		}
		enigmaHistory.add(nextEnigma);
		currentEnigma = nextEnigma;
		showEnigma();
	}

	public void showPreviousEnigma(View v) {
		viewEnigma();
		// indexOf matches by id. With history [A, B, C] and C shown, idx is 2 and B is shown,
		// while at index 0 nothing changes. Entries are never removed, so Next appends after C.
		int idx = enigmaHistory.indexOf(currentEnigma);
		if (idx != 0) {
			currentEnigma = enigmaHistory.get(idx - 1);
			showEnigma();
		}
	}

	private void showEnigma() {
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(currentEnigma.title);
		TextView tv_enigma = (TextView) findViewById(R.id.tv_enigma);
		tv_enigma.setText(currentEnigma.enigma);
	}

	public void showSolution(View v) {
		TextView tv_enigma = (TextView) findViewById(R.id.tv_enigma);
		ScrollView sv = (ScrollView) findViewById(R.id.sv);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_content);
		// Scrolls to the top so the swapped text is seen from its start.
		sv.scrollTo(0, 0);
		Button button_solution = (Button) findViewById(R.id.button_solution);
		// The label is the only record of the side shown: while it reads the solution string the
		// puzzle is on screen, so a tap reveals the solution.
		if (button_solution.getText().equals(this.getString(R.string.solution))) {
			tv_enigma.setText(currentEnigma.solution);
			button_solution.setText(this.getString(R.string.enigme));
			rl.setBackgroundResource(R.drawable.layout_rounded_bg_solution);
		} else {
			tv_enigma.setText(currentEnigma.enigma);
			button_solution.setText(this.getString(R.string.solution));
			rl.setBackgroundResource(R.drawable.layout_rounded_bg_enigma);
		}
	}

	public void viewEnigma() {
		Button button_solution = (Button) findViewById(R.id.button_solution);
		// The enigme label means the solution is showing, so showSolution flips back to the
		// puzzle.
		if (button_solution.getText().equals(this.getString(R.string.enigme)))
			showSolution(null);
	}

	@Override
	protected void onDestroy() {
		dbh.close();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putLong("enigma_id", currentEnigma.id);
		super.onSaveInstanceState(savedInstanceState);
	}
}
