/*
 * Dialog that lists measurement values from a cursor adapter and returns the chosen one to the
 * host activity. The title and option live in the arguments and are read in onCreate. The adapter
 * is set separately through setmAdapter and must be set before the dialog is built. A tap reads
 * the row's value and calls the activity's onSelectItem.
 */
package com.quametia.maxxis.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SimpleCursorAdapter;

public class MedidasDialogFragment extends DialogFragment {
	/**
	 * Cursor column index holding the value sent to the listener; column 0 is not read here.
	 */
	private static final int COLUMN_VALOR = 1;

	public interface MedidasDialogFragmentListener {
		/**
		 * option comes back unchanged, so one activity can tell which of several dialogs made the
		 * selection.
		 */
		public void onSelectItem(DialogFragment dialog, String medida, int option);
	}

	private SimpleCursorAdapter mAdapter;
	private String mTitle;
	private int mOption;

	MedidasDialogFragmentListener mListener;

	public static MedidasDialogFragment newInstance(String title, int option) {
		MedidasDialogFragment f = new MedidasDialogFragment();

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putInt("option", option);
		f.setArguments(args);

		return f;
	}

	public void setmAdapter(SimpleCursorAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitle = getArguments().getString("title");
		mOption = getArguments().getInt("option");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (MedidasDialogFragmentListener) activity;
		} catch (ClassCastException e) {
			// The host activity must implement the listener; otherwise attaching fails with this
			// message.
			throw new ClassCastException(activity.toString() + " must implement MedidasDialogFragmentListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(mTitle).setAdapter(mAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The adapter returns its cursor moved to the tapped row, so reading the column
				// gives that row's value.
				final Cursor item = (Cursor) mAdapter.getItem(which);
				String medida = item.getString(COLUMN_VALOR);
				mListener.onSelectItem(MedidasDialogFragment.this, medida, mOption);
			}
		});

		return builder.create();
	}
}
