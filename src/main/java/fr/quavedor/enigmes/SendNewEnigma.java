/*
 * A form screen sends a new puzzle's title, text and solution to a web server as a UTF-8 form
 * post. The sending runs in a background task that shows a progress dialog. When the screen is
 * recreated, an unfinished task is handed to the new instance and reattached, so its dialog, toast
 * and finish act on the new screen. A send succeeds only when the reply body is exactly "ok". Then
 * a thanks toast shows and the screen closes; otherwise an error toast shows and the form stays.
 */
package fr.quavedor.enigmes;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SendNewEnigma extends ActionBarActivity {
	// The sending under way, handed on to the new screen when this one is recreated.
	private PostEnigmaTask postEnigmaTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_new_enigma);
		// This is null on first creation, and non-null only when the previous instance kept a task
		// that had not finished.
		postEnigmaTask = (PostEnigmaTask) getLastCustomNonConfigurationInstance();
		if (postEnigmaTask != null)
			postEnigmaTask.attach(this);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// A finished task is not handed on, so a recreated screen never reopens a dialog for a
		// send that is over.
		return postEnigmaTask != null
				&& postEnigmaTask.getStatus() != AsyncTask.Status.FINISHED ? postEnigmaTask
				: null;
	}

	@Override
	protected void onDestroy() {
		// Dismisses this screen's dialog so it does not outlive the screen; attach gives a kept
		// task a new dialog.
		if (postEnigmaTask != null && postEnigmaTask.dialog.isShowing())
			postEnigmaTask.dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.send_new_enigma, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public void sendNewEnigma(View v) {
		TextView tv_title;
		TextView tv_enigma;
		TextView tv_solution;

		tv_title = (TextView) findViewById(R.id.ne_tv_title);
		tv_enigma = (TextView) findViewById(R.id.ne_tv_enigma);
		tv_solution = (TextView) findViewById(R.id.ne_tv_solution);
		// All three fields are required, and an empty one gets a toast with nothing sent. Text of
		// only spaces counts as filled.
		if (tv_title.getText().toString().isEmpty()
				|| tv_enigma.getText().toString().isEmpty()
				|| tv_solution.getText().toString().isEmpty()) {
			Context context = getApplicationContext();
			Toast toast = Toast.makeText(context,
					getString(R.string.error_field_not_filled),
					Toast.LENGTH_SHORT);
			toast.show();
		} else {
			// The order must stay the same, because doInBackground reads title, puzzle and
			// solution as args[0], args[1] and args[2].
			String[] parameters = { tv_title.getText().toString(),
					tv_enigma.getText().toString(),
					tv_solution.getText().toString() };
			// Each tap starts a new task and replaces the field, so retention and onDestroy see
			// only the latest one.
			postEnigmaTask = new PostEnigmaTask(this);
			postEnigmaTask.execute(parameters);
		}

	}

	private class PostEnigmaTask extends AsyncTask<String, Void, Void> {

		private Context context;
		private ActionBarActivity activity;
		/**
		 * This is set on the background thread and read in onPostExecute after doInBackground has
		 * returned.
		 */
		private String status = "nok";

		private ProgressDialog dialog;

		public PostEnigmaTask(ActionBarActivity activity) {
			this.activity = activity;
			context = activity;
			dialog = new ProgressDialog(context);
		}

		/** Moves the sending to the screen that replaces a recreated one, with a dialog of its own. */
		void attach(ActionBarActivity activity) {
			// Points the task at the new screen so onPostExecute toasts and finishes it. Running
			// onPreExecute again shows the new dialog.
			this.activity = activity;
			context = activity;
			dialog = new ProgressDialog(context);
			onPreExecute();
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.send_in_progress));
			dialog.show();
		}

		@Override
		protected Void doInBackground(String... args) {
			// Encoding, protocol and I/O failures are only printed; status stays "nok" and
			// onPostExecute reports an error.
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(
						"http://submissions.example/index.php");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						3);
				nameValuePairs.add(new BasicNameValuePair("title", args[0]));
				nameValuePairs.add(new BasicNameValuePair("enigma", args[1]));
				nameValuePairs.add(new BasicNameValuePair("solution", args[2]));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				HttpResponse httpResponse = httpClient.execute(httpPost);
				String response = EntityUtils.toString(
						httpResponse.getEntity(), "UTF-8");
				// The match is exact: a reply of "ok" followed by a newline counts as a failure.
				if (response.equals("ok"))
					status = "ok";
				Log.v("debug", "Server response : " + response);
			} catch (UnsupportedEncodingException ee) {
				ee.printStackTrace();
			} catch (ClientProtocolException cp) {
				cp.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Void v) {
			// The dialog may already be gone, dismissed by onDestroy when the screen was
			// recreated.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if (status.equals("ok")) {
				Toast toast = Toast.makeText(context,
						getString(R.string.contribution_thanks),
						Toast.LENGTH_LONG);
				toast.show();
				// Closes the screen attached last, which after recreation is not the one that
				// started the send.
				activity.finish();
			} else {
				Toast toast = Toast.makeText(context,
						getString(R.string.error_sending), Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}
}
