package se.cytatia.bim;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * Shows a message from anywhere in the app (also from outside an activity) as a dialog: started
 * with ACTION_SHOW_DIALOG and the extras "title" and "message", under a dialog theme. OK closes it.
 */
public class BimGlobalDialogActivity extends AppCompatActivity {

	public static final String ACTION_SHOW_DIALOG = "se.cytatia.bim.BimGlobalDialogActivity.ACTION_SHOW_DIALOG";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		setContentView(R.layout.bim_global_dialog_activity);
		setTitle(intent.getStringExtra("title"));
		((TextView) findViewById(R.id.bim_global_dialog_message)).setText(intent.getStringExtra("message"));
		findViewById(R.id.bim_global_dialog_ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
