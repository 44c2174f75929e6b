/*
 * Builds and shows simple alert dialogs and toast messages. Every dialog overload ends in the
 * seven-argument displayDialog, which fills an AlertDialog.Builder. The text variants first wrap
 * the message in a new TextView and use it as the dialog's content view. Overloads without a title
 * pass 0, and single-listener overloads pass a null negative text, so only an OK button appears.
 * Any missing listener is replaced by one that just dismisses the dialog.
 */
package ru.almedor.api.util;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class UIUtil {

	/**
	 * Shows the text with OK and Cancel buttons and no title, because a title id of 0 is skipped
	 * later.
	 */
	public static void displayTextDialog(Context context, int textResId,
			OnClickListener positiveButtonListener, OnClickListener nagativeButtonListener) {
		displayTextDialog(context, 0, textResId, positiveButtonListener, nagativeButtonListener);
	}

	public static void displayTextDialog(Context context, int textResId,
			OnClickListener positiveButtonListener) {
		displayTextDialog(context, 0, textResId, positiveButtonListener);
	}

	/**
	 * Wraps the string resource in a fresh TextView and hands it on, so each call builds its own
	 * view.
	 */
	public static void displayTextDialog(Context context, int titleResId, int textResId,
			OnClickListener positiveButtonListener, OnClickListener nagativeButtonListener) {
		TextView view = new TextView(context);
		view.setText(textResId);
		displayDialog(context, titleResId, view, positiveButtonListener, nagativeButtonListener);
	}

	public static void displayTextDialog(Context context, int titleResId, int textResId,
			OnClickListener positiveButtonListener) {
		TextView view = new TextView(context);
		view.setText(textResId);
		displayDialog(context, titleResId, view, positiveButtonListener);
	}

	public static void displayTextDialog(Context context, int titleResId, String text,
			OnClickListener positiveButtonListener, OnClickListener nagativeButtonListener) {
		TextView view = new TextView(context);
		view.setText(text);
		displayDialog(context, titleResId, view, positiveButtonListener, nagativeButtonListener);
	}

	public static void displayTextDialog(Context context, int titleResId, String text,
			OnClickListener positiveButtonListener) {
		TextView view = new TextView(context);
		view.setText(text);
		displayDialog(context, titleResId, view, positiveButtonListener);
	}

	public static void displayDialog(Context context, View view,
			OnClickListener positiveButtonListener, OnClickListener nagativeButtonListener) {
		displayDialog(context, 0, view, android.R.string.ok, positiveButtonListener,
				android.R.string.cancel, nagativeButtonListener);
	}

	public static void displayDialog(Context context, View view, OnClickListener positiveListener){
		displayDialog(context, 0, view, android.R.string.ok, positiveListener, null, null);
	}

	public static void displayDialog(Context context, int titleResId, View view,
			OnClickListener positiveButtonListener, OnClickListener nagativeButtonListener) {
		displayDialog(context, titleResId, view, android.R.string.ok, positiveButtonListener,
				android.R.string.cancel, nagativeButtonListener);
	}

	public static void displayDialog(Context context, int titleResId, View view,
			OnClickListener positiveListener) {
		displayDialog(context, titleResId, view, android.R.string.ok, positiveListener, null, null);
	}

	/**
	 * The title is set only for a positive id, so 0 or a negative value leaves the dialog
	 * untitled. A null button text id leaves that button out, which is how the single-listener
	 * overloads show only OK. A text id given with a null listener still gets a button, through
	 * verifyListener.
	 */
	public static void displayDialog(Context context, int titleResId, View view,
			Integer positiveTextResId, OnClickListener positiveButtonListener,
			Integer nagativeTextResId, OnClickListener nagativeButtonListener) {
		Builder dialogBuilder = new Builder(context);
		if (titleResId > 0) {
			dialogBuilder.setTitle(titleResId);
		}
		dialogBuilder.setView(view);
		if (positiveTextResId != null) {
			dialogBuilder.setPositiveButton(positiveTextResId,
					verifyListener(positiveButtonListener));
		}
		if (nagativeTextResId != null) {
			dialogBuilder.setNegativeButton(nagativeTextResId,
					verifyListener(nagativeButtonListener));
		}
		// show() both creates and displays the dialog; nothing is returned, so callers keep no
		// handle to dismiss it.
		dialogBuilder.show();
	}

	private static OnClickListener verifyListener(OnClickListener listener) {
		if (listener != null) {
			return listener;
		} else {
			return new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
		}
	}

	/**
	 * Shows a short-duration toast; the int overloads take a string resource id instead of literal
	 * text.
	 */
	public static void shortMessage(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void shortMessage(Context context, int stringId) {
		Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();
	}

	public static void longMessage(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static void longMessage(Context context, int stringId) {
		Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
	}
}
