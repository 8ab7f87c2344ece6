/*
 * Builds its screen in code: a path label, a confirm button and a list of the current folder's
 * subfolders. open replaces the current folder and refills the list. The confirm button returns
 * whatever folder is current when it is pressed.
 */
package tv.getsee.mobile.dirchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Browses folders from "initial_directory": an entry opens a folder, ".." goes up. The result is
 * the one StorageChooserActivity gives: RESULT_OK with "selected_dir" and the "callback" echo.
 */
public class DirectoryChooserActivity extends Activity {

	private File current;
	private TextView path;
	private ArrayAdapter<String> entries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		path = new TextView(this);
		layout.addView(path);
		Button confirm = new Button(this);
		confirm.setText("Выбрать");
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Returns the folder shown now, not a list entry.
				intent.putExtra(StorageChooserActivity.RESULT_SELECTED_DIR, current.getAbsolutePath());
				long callbackId = getIntent().getLongExtra("callback", -1L);
				// -1 marks a missing "callback" extra, so the id is copied only when the caller
				// gave one.
				if (callbackId != -1L) {
					intent.putExtra("callback", callbackId);
				}
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		layout.addView(confirm);
		ListView list = new ListView(this);
		entries = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(entries);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = entries.getItem(position);
				// ".." can only be the added parent entry, since a folder cannot be named "..".
				open("..".equals(name) ? current.getParentFile() : new File(current, name));
			}
		});
		layout.addView(list);
		setContentView(layout);
		// The initial folder extra must be present, because a null path makes the File constructor
		// throw.
		open(new File(getIntent().getStringExtra(StorageChooserActivity.EXTRA_INITIAL_DIRECTORY)));
	}

	private void open(File dir) {
		current = dir;
		path.setText(dir.getAbsolutePath());
		List<String> names = new ArrayList<String>();
		File[] children = dir.listFiles();
		// For an unreadable folder or a non-folder, listFiles gives null, and the folder is shown
		// as empty.
		for (File child : children == null ? new File[0] : children) {
			if (child.isDirectory()) {
				names.add(child.getName());
			}
		}
		// Names are sorted before ".." is put at index 0, so ".." stays first. A root has no
		// parent and gets no "..".
		Collections.sort(names);
		if (dir.getParentFile() != null) {
			names.add(0, "..");
		}
		entries.clear();
		entries.addAll(names);
	}
}
