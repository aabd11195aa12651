package com.sysabex.service.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sysabex.service.R;
import com.sysabex.service.UberService;
import com.sysabex.service.adapters.FileExplorerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Browses from the app directory. Tapping a directory opens it; tapping a file reports it and
 * closes the dialog.
 */
public class FileChooseDialog extends Dialog implements View.OnClickListener {

	private OnFileSelectedListener mFileListener;
	private File mCurrentDir;
	private TextView mDirTextView;
	private FileExplorerAdapter mFileAdapter;

	@Override
	public void onClick(View v) {
		// A tap on main_layout dismisses without any selection.
		if (v.getId() == R.id.main_layout)
			dismiss();
	}

	public FileChooseDialog(Context context, WindowManager windowManager,
			OnFileSelectedListener fileListener) {
		super(context, windowManager);
		mFileListener = fileListener;
	}

	@Override
	protected void setLayout() {
		LayoutInflater li = LayoutInflater.from(getContext());
		li.inflate(R.layout.file_chooser, this);
	}

	@Override
	protected void setup() {
		try {
			mCurrentDir = new File(UberService.instance().getAppDir());
			findViewById(R.id.main_layout).setOnClickListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Stays null if the app directory lookup threw, leaving the list unwired.
		if (mCurrentDir != null) {
			mDirTextView = (TextView) findViewById(R.id.current_dir);
			findViewById(R.id.back).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FileChooseDialog.this.browseUp();
				}
			});
			mFileAdapter = new FileExplorerAdapter();
			((ListView) findViewById(R.id.files_list)).setAdapter(mFileAdapter);
			((ListView) findViewById(R.id.files_list)).setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
							File file = (File) mFileAdapter.getItem(position);
							if (file != null)
								if (file.isDirectory())
									FileChooseDialog.this.browseTo(file);
								else {
									// The listener runs before closeFileChooser clears the
									// references.
									FileChooseDialog.this.mFileListener
											.onFileSelected(file);
									closeFileChooser();
								}
						}
					});
			this.browseTo(mCurrentDir);
		}
	}

	private void closeFileChooser() {
		mCurrentDir = null;
		mDirTextView = null;
		mFileAdapter = null;
		mFileListener = null;
		dismiss();
	}

	private boolean browseTo(File directory) {
		// A non-directory leaves the current directory and list unchanged.
		if (!directory.isDirectory())
			return false;

		mCurrentDir = directory;
		mDirTextView.setText(mCurrentDir.getAbsolutePath());

		File[] files = mCurrentDir.listFiles();

		// listFiles gives null for an unreadable directory; both null and empty show an empty
		// list.
		if (files != null && files.length > 0)
			mFileAdapter.setItems(Arrays.asList(files));
		else
			mFileAdapter.setItems(new ArrayList<File>());

		mFileAdapter.notifyDataSetChanged();
		return true;
	}

	private void browseUp() {
		// Stops at the filesystem root, whose parent is null.
		if (mCurrentDir.getParentFile() != null)
			browseTo(mCurrentDir.getParentFile());
	}

	public interface OnFileSelectedListener {
		void onFileSelected(File file);
	}
}
