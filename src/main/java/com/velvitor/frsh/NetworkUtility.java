package com.velvitor.frsh;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's common dialogs (info, yes/no, connection error, retry, feedback popup) and the error
 * report sent to the server. The constructor and sendMail touch no view, so both may run on a
 * background thread; the dialog methods must run on the main thread.
 */
public class NetworkUtility {

	public static final String TAG = NetworkUtility.class.getSimpleName();
	public static final String ERROR_REPORT_URL = "http://foodservice.example/consumerAPP/send/errorReport/";
	public static final String APP_VERSION = "appVersion";
	public static final String ERROR_TEXT = "errorText";

	Context context;

	public NetworkUtility(Context context) {
		this.context = context;
	}

	/**
	 * One-button dialog; OK passes DialogInterface.BUTTON_POSITIVE to the listener.
	 */
	public void customInfoDialogue(String title, String message, DialogInterface.OnClickListener dialogClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title)
				.setMessage(message)
				.setPositiveButton(context.getResources().getString(R.string.ok), dialogClickListener)
				.show();
	}

	/**
	 * Yes/no dialog; the listener receives DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	public void customChooseDialogue(String title, String message, DialogInterface.OnClickListener dialogClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title)
				.setMessage(message)
				.setPositiveButton(context.getResources().getString(R.string.yes), dialogClickListener)
				.setNegativeButton(context.getResources().getString(R.string.no), dialogClickListener)
				.show();
	}

	/**
	 * Generic "could not reach the server" dialog.
	 */
	public void handleException() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.connection_error_title))
				.setMessage(context.getResources().getString(R.string.connection_error))
				.setPositiveButton(context.getResources().getString(R.string.ok), null)
				.show();
	}

	/**
	 * The connection error dialog of the start screen: it cannot be dismissed without Retry, which
	 * runs SplashActivity's loading again.
	 */
	public void handleExceptionWithRetry() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.connection_error_title))
				.setMessage(context.getResources().getString(R.string.connection_error))
				.setCancelable(false)
				.setPositiveButton(context.getResources().getString(R.string.retry), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((SplashActivity) context).retry();
					}
				})
				.show();
	}

	/**
	 * Popup asking for a rating and a comment on the last order, whose items it lists. Send passes
	 * the logged-in mobile number, the trimmed text and the whole stars to
	 * MainActivity.sendFeedback.
	 */
	public void customFeedbackDialogue(String[] lastOrderItems) {
		View layout = LayoutInflater.from(context).inflate(R.layout.dialog_feedback, null);
		TextView itemsText = (TextView) layout.findViewById(R.id.feedbackPopupItems);
		final RatingBar ratingBar = (RatingBar) layout.findViewById(R.id.feedbackPopupRating);
		final EditText feedbackText = (EditText) layout.findViewById(R.id.feedbackPopupText);

		StringBuilder items = new StringBuilder();
		if (lastOrderItems != null) {
			for (int i = 0; i < lastOrderItems.length; i++) {
				if (i != 0) items.append("\n");
				items.append(lastOrderItems[i]);
			}
		}
		itemsText.setText(items.toString());
		itemsText.setTypeface(MainActivity.typeface2);
		feedbackText.setTypeface(MainActivity.typeface2);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.feedback_popup_title))
				.setView(layout)
				.setPositiveButton(context.getResources().getString(R.string.send), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((MainActivity) context).sendFeedback(MainActivity.mobile, feedbackText.getText().toString().trim(), (int) ratingBar.getRating());
					}
				})
				.setNegativeButton(context.getResources().getString(R.string.not_now), null)
				.show();
	}

	/**
	 * Posts {"appVersion": ..., "errorText": ...} to the error report address on a new thread and
	 * returns at once. A failure is only logged.
	 */
	public void sendMail(final String appVersion, final String errorText) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection con = null;
				try {
					JSONObject mRequest = new JSONObject();
					mRequest.put(APP_VERSION, appVersion);
					mRequest.put(ERROR_TEXT, errorText);

					URL url = new URL(ERROR_REPORT_URL);
					con = (HttpURLConnection) url.openConnection();
					con.setDoOutput(true);
					con.setRequestMethod("POST");
					con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					con.setConnectTimeout(6000);
					con.setReadTimeout(10000);

					OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
					wr.write(mRequest.toString());
					wr.flush();
					wr.close();

					int responseCode = con.getResponseCode();
					Log.i(TAG, "ERROR REPORT SENT, RESPONSE " + responseCode);
				} catch (JSONException e) {
					Log.e(TAG, "ERROR REPORT NOT BUILT", e);
				} catch (Exception e) {
					Log.e(TAG, "ERROR REPORT NOT SENT", e);
				} finally {
					if (con != null) con.disconnect();
				}
			}
		}).start();
	}
}
