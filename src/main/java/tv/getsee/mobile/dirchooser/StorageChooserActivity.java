/*
 * Lets the user pick one storage root from Utils.getStorageList as radio buttons and returns it to
 * the caller. onCreate builds one button per list entry, labelling the first internal memory and
 * the rest external, pre-checks the one matching the initial directory, and wires confirm and
 * cancel. Confirm maps the checked button's position back to the list entry and returns it under
 * RESULT_SELECTED_DIR with RESULT_OK, echoing any "callback" extra. Cancel and the home item
 * return RESULT_CANCELED.
 */
package tv.getsee.mobile.dirchooser;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import tv.getsee.mobile.R;
import tv.getsee.mobile.Utils;

public class StorageChooserActivity extends Activity {
	public static final String FTAG = "dt";
	public static final String EXTRA_INITIAL_DIRECTORY = "initial_directory";
	public static final String EXTRA_NEW_DIR_NAME = "directory_name";
	/**
	 * Key under which the chosen storage path is put in the result intent.
	 */
	public static final String RESULT_SELECTED_DIR = "selected_dir";
	public static final int RESULT_CODE_DIR_SELECTED = 1;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupActionBar();
		setContentView(R.layout.activity_storage_select);

		getIntent().getStringExtra(EXTRA_NEW_DIR_NAME);
		String initialDir = getIntent().getStringExtra(EXTRA_INITIAL_DIRECTORY);


        // The permission request is asked on first creation only. A recreated activity, e.g.
        // after a rotation, builds its radio buttons and button listeners again.
        if (savedInstanceState == null) {
            checkPermissions();
        }
        // Button order matches list order: the group's child at position i stands for
        // storageList.get(i).
        final ArrayList<String> storageList = Utils.getStorageList(getApplicationContext());
        initUI(storageList, initialDir);
        Button buttonConfirm = (Button)findViewById(R.id.btnConfirm);
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
                // initUI always checks one button, and a radio group cannot be unchecked by the
                // user, so a checked id is expected here.
                int radioButtonID = radioGroup.getCheckedRadioButtonId();
                View radioButton = radioGroup.findViewById(radioButtonID);
                // The position of the checked button is the list index, so the third button yields
                // storageList.get(2).
                int idx = radioGroup.indexOfChild(radioButton);
                String storage = storageList.get(idx);
                onSelectDirectory(storage);

            }
        });

        Button buttonCancel = (Button)findViewById(R.id.btnCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelChooser();
            }
        });
	}

    private void initUI(ArrayList<String> storeList, String initialDir) {

        // indexOf gives -1 when initialDir is null or not listed; any value below 1 checks the
        // internal button.
        int selectedValue = storeList.indexOf(initialDir);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

        // Stands for entry 0 of the list and is added even when the list is empty.
        RadioButton internal_btn = new RadioButton(this);
        internal_btn.setText("Внутренняя память");
        radioGroup.addView(internal_btn);
        if(selectedValue < 1) {
            int internalId = internal_btn.getId();
            radioGroup.check(internalId);
        }

        // Starts at 1 because entry 0 is the internal button; only the second external entry
        // onward gets a number, so a three-entry list shows internal, external, external 2.
        for(int i = 1; i < storeList.size(); i++) {
            RadioButton externalBtn = new RadioButton(this);
            if(i > 1) {
                externalBtn.setText("Внешняя память "+i);
            } else {
                externalBtn.setText("Внешняя память");
            }
            radioGroup.addView(externalBtn);
            if(selectedValue == i) {
                radioGroup.check(externalBtn.getId());
            }
        }

    }

    private void checkPermissions() {
        // Runtime permission requests exist only from API 23; only permissions not yet granted are
        // asked for, in one request, and nothing is asked when both are granted.
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> perms = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                perms.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!perms.isEmpty()) {
                ActivityCompat.requestPermissions(this, perms.toArray(new String[perms.size()]), 69);
            }
        }
    }

	void setupActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		if (item.getItemId() == android.R.id.home) {
			// The Up arrow cancels exactly like the cancel button.
			setResult(RESULT_CANCELED);
			finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

    public void onSelectDirectory(@NonNull String dir) {
		Intent intent = new Intent();
		intent.putExtra(RESULT_SELECTED_DIR, dir);

		// getLongExtra returns the -1 default when the caller set no callback, so the extra is
		// copied only when present; a caller passing -1 itself would not get it back.
		Long callbackId = getIntent().getLongExtra("callback", -1L);
		if (callbackId != -1L) {
			intent.putExtra("callback", callbackId);
		}

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

	public void onCancelChooser() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
