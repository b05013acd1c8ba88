package fr.quavedor.enigmes;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * Lists every enigma by title with its difficulty. A tap sends the enigma's id back to
 * MainActivity as the long extra "id".
 */
public class ListEnigmaActivity extends ActionBarActivity {

	DatabaseHelper dbh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_enigma);

		// La BDD a déjà été mise en place par MainActivity, on l'ouvre.
		dbh = new DatabaseHelper(this);
		dbh.openDataBase();

		Cursor cursor = dbh.fetchAllEnigmas();
		String[] from = { "title", "difficulty" };
		int[] to = { android.R.id.text1, android.R.id.text2 };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_2, cursor, from, to, 0);

		ListView lv = (ListView) findViewById(R.id.lv_enigmas);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// L'id de la ligne est le "_id" de l'énigme choisie.
				Intent result = new Intent();
				result.putExtra("id", id);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		dbh.close();
		super.onDestroy();
	}
}
