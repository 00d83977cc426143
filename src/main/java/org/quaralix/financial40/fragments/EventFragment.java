/*
 * Shows one event with its location, its presenters and a register or cancel button, and hosts the
 * dialog that signs up for the event. The event and any registration are saved in instance state.
 * Without saved state, the event is loaded in a background request using the id from the
 * arguments, and the registration is read from the registration cache keyed by that event id. The
 * button label follows whether registration is non-null. Cancelling deletes the registration on
 * the server and then from the cache. Registering happens in RegisterDialogFragment, which caches
 * the new record with id set to the event id; after the dialog is dismissed, the fragment rereads
 * the cache.
 */
package org.quaralix.financial40.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.quaralix.financial40.R;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.managers.CachedDataSource;
import org.quaralix.financial40.managers.DataSource;
import org.quaralix.financial40.models.Fin40Author;
import org.quaralix.financial40.models.Fin40Event;
import org.quaralix.financial40.models.Fin40EventRegistration;
import org.quaralix.financial40.models.Fin40Response;
import org.quaralix.financial40.utils.DebugModeLogger;
import org.quaralix.financial40.views.widgets.ByLine;
import org.quaralix.financial40.views.widgets.ImageOverlay;

public class EventFragment extends Fin40Fragment implements View.OnClickListener, Fin40Activity.ToolbarIconListener {
	public static final String KEY_EVENT = "event_json";
	public static final String KEY_REGISTRATION = "reg_json";
	public static final String KEY_EVENT_ID = "event_id";
	/**
	 * The event and registration are restored and saved together, so a recreated fragment redraws
	 * without a request.
	 */
	protected Fin40Event event;
	protected Fin40EventRegistration registration;
	protected Button regButton;
	protected View location;

	@Override
	protected void restoreInstanceState(Bundle bundle) {
		event = getObject(bundle, KEY_EVENT, Fin40Event.class);
		registration = getObject(bundle, KEY_REGISTRATION, Fin40EventRegistration.class);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		putObject(bundle, KEY_EVENT, event);
		putObject(bundle, KEY_REGISTRATION, registration);
	}

	@Override
	protected void findData() {
		if (event != null) {
			drawEvent();
		} else {
			makeDataSourceRequest(new DataSourceRequest() {
				@Override
				public void doRequest() {
					// The id comes from the arguments that showEvent sets; if the key is absent,
					// getLong returns 0.
					event = getDataSource(Fin40Event.class).get(getArguments().getLong(KEY_EVENT_ID));
					if (event != null) {
						// The registration is taken only from the cache source; if there is none,
						// registration keeps its current value.
						DataSource cacheSource = getDataSource(Fin40EventRegistration.class).cacheSource;
						if (cacheSource != null) {
							registration = (Fin40EventRegistration) cacheSource.get(event.id);
						}
					}
				}
				@Override
				public void afterRequest() {
					if (event == null) {
						abortFragment("Event not found");
					} else {
						drawEvent();
					}
				}
			});
		}
	}

	@Override
	protected Fin40Fragment getBackupFragment() {
		return new EventsFragment();
	}

	protected void drawEvent() {
		layoutRoot.removeAllViews();
		LayoutInflater inflater = getLayoutInflater(null);
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_event, layoutRoot, true).findViewById(R.id.event_layout);

		ImageOverlay overlay = (ImageOverlay) layout.findViewById(R.id.event_title_overlay);
		overlay.setTitleText(event.title);
		overlay.setSubtitleText(event.subtitle);

		TextView body = (TextView) layout.findViewById(R.id.event_desc);
		body.setMovementMethod(LinkMovementMethod.getInstance());
		// The description is treated as HTML, and LinkMovementMethod makes its links tappable.
		body.setText(Html.fromHtml(event.description));

		location = layout.findViewById(R.id.event_location);
		// viewId chooses which TextView shows the location title: the plain name when there is no
		// address, the link when there is one. Only the link case attaches the click listener that
		// onClick checks against location.
		int viewId = 0;
		if (event.location != null && event.location.title != null) {
			viewId = R.id.event_location_name;
			if (event.location.address != null) {
				viewId = R.id.event_location_link;
				location.setOnClickListener(this);
			}
			TextView textView = (TextView) location.findViewById(viewId);
			textView.setText(event.location.title);
			textView.setVisibility(View.VISIBLE);
		} else {
			location.setVisibility(View.GONE);
		}

		if (event.presenters != null) {
			int count = 0;
			for (Fin40Author presenter : event.presenters) {
				// Each presenter view is inflated without attaching, then added explicitly, so
				// presenters appear in list order after the description.
				View presentView = inflater.inflate(R.layout.event_presenter, layout, false);
				ByLine byline = (ByLine) presentView.findViewById(R.id.present_byline);
				Picasso.with(activity).load(presenter.mediaUrl()).into(byline.imageView);
				byline.titleView.setText(presenter.title);
				byline.nameView.setText(presenter.name);

				body = (TextView) presentView.findViewById(R.id.present_bio);
				body.setText(presenter.bio);
				// every second presenter gets the alternate byline alignment
				if (count != 0) {
					byline.setAlignment(ByLine.ALIGN_RIGHT);
				}
				// count alternates 0, 1, 0, so the first, third and fifth presenters keep the
				// default alignment.
				count = (count + 1) % 2;
				layout.addView(presentView);
			}
		}

		// The button is added after the presenters, so it always sits last in the layout.
		regButton = (Button) inflater.inflate(R.layout.event_register_button, layout, false);
		regButton.setOnClickListener(this);
		// When there is no registration, the button keeps the text from its layout.
		if (registration != null) {
			regButton.setText("Cancel Registration");
		}
		layout.addView(regButton);
	}

	public static void showEvent(Fin40Activity activity, long eventID) {
		Bundle args = new Bundle();
		args.putLong(KEY_EVENT_ID, eventID);
		Fin40Fragment frag = new EventFragment();
		frag.setArguments(args);
		activity.showFragment(frag, "Event_" + eventID);
	}

	@Override
	public void onClick(View view) {
		if (view == location && event.location.address != null) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// A geo:0,0?q= URI with the URL-encoded address asks a maps app to search for it.
				// Java always supports UTF-8, so the catch block only logs.
				intent.setData(Uri.parse("geo:0,0?q=" + URLEncoder.encode(event.location.address, "UTF-8")));
				// Checking resolveActivity first means nothing is started when no app can handle
				// geo URIs.
				if (intent.resolveActivity(activity.getPackageManager()) != null) {
					startActivity(intent);
				}
			} catch (UnsupportedEncodingException e) {
				DebugModeLogger.stacktrace(e);
			}
		} else if (view.equals(regButton)) {
			// The button stays disabled until the request's afterRequest or the dialog's dismiss
			// handler enables it again.
			regButton.setEnabled(false);
			if (registration != null) {
				regButton.setText("Canceling...");
				makeDataSourceRequest(new DataSourceRequest() {
					// error is also the final message: the default failure text, the server's
					// message, or the success text.
					String error = "There was an error processing your request. Please try again.";
					@Override
					public void doRequest() {

						CachedDataSource regSource = getDataSource(Fin40EventRegistration.class);
						regSource.primarySource.setEndpointClass(Fin40Event.class);
						// The server delete gets a fresh record that holds only the registration
						// id, in both id and registrationID. The cached record is not used here
						// because its id holds the event id.
						Fin40EventRegistration fakeReg = new Fin40EventRegistration();
						fakeReg.id = registration.registrationID;
						fakeReg.registrationID = registration.registrationID;
						Fin40Response response = regSource.primarySource.delete(fakeReg);
						if (response != null) {
							// A response is a success only when its status equals "success"
							// exactly. On success the cached copy is removed and registration is
							// cleared, so afterRequest shows "Register". A null response keeps the
							// default error text.
							if (!"success".equals(response.status)) {
								if (response.message != null && !response.message.isEmpty()) {
									error = response.message;
								}
							} else {
								regSource.delete(registration);
								error = "Your registration has been canceled";
								registration = null;
							}
						}
					}

					@Override
					public void afterRequest() {
						super.afterRequest();
						regButton.setText(registration == null ? "Register" : "Cancel Registration");
						regButton.setEnabled(true);
						activity.showMessage(error);
					}
				});
			} else {
				RegisterDialogFragment regDiag = new RegisterDialogFragment();
				// The dialog gets this fragment's arguments so it can read KEY_EVENT_ID.
				regDiag.setArguments(getArguments());
				regDiag.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface di) {
						// After any dismissal, whether the user registered or cancelled, the cache
						// is read again and the button is relabelled and re-enabled from the
						// result.
						makeDataSourceRequest(new DataSourceRequest() {
							@Override
							public void doRequest() {
								DataSource cacheSource = getDataSource(Fin40EventRegistration.class).cacheSource;
								if (cacheSource != null) {
									registration = (Fin40EventRegistration) cacheSource.get(event.id);
								}
							}

							@Override
							public void afterRequest() {
								regButton.setText(registration == null ? "Register" : "Cancel Registration");
								regButton.setEnabled(true);
							}
						});
					}
				});
				regDiag.show(activity.getFragmentManager(), "Register_" + event.id);
			}
		}
	}

	@Override
	public int getToolbarIconColor() {
		return getResources().getColor(R.color.dark_gray);
	}

	@Override
	public void onToolbarIconClicked() {
		// Sharing hands the current event to the activity.
		activity.shareContent(event);
	}

	@Override
	public String getMenuTitle() {
		return "Events";
	}

	@Override
	public int getToolbarIcon() {
		return R.string.icon_share;
	}

	/**
	 * Collects a name and an email, checks them, and submits the registration on a background
	 * thread. The dialog stays open while input is wrong or the request fails.
	 */
	public static class RegisterDialogFragment extends DialogFragment implements View.OnClickListener {
		private EditText nameView, emailView;
		private TextView errorView;
		private CheckBox rememberBox;
		/**
		 * The listener is set by EventFragment and fires from onDismiss. Because setRetainInstance
		 * keeps this instance across configuration changes, the field survives them.
		 */
		private DialogInterface.OnDismissListener dismissListener;

		public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
			dismissListener = listener;
		}

		@Override
		public void onDismiss(DialogInterface dialogInterface) {
			super.onDismiss(dialogInterface);
			if (dismissListener != null) {
				dismissListener.onDismiss(dialogInterface);
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		@SuppressWarnings("NullableProblems")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.event_register_form, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Register gets a null listener here and is given this fragment as its listener in
			// onShow. The button's own listener then runs instead of the dialog's click handling,
			// so the dialog does not close on its own and onClick can show errors.
			AlertDialog result = builder.setView(dialogView)
					.setPositiveButton("Register", null)
					.setNegativeButton("Cancel", null)
					.create();
			result.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					AlertDialog diag = (AlertDialog) dialog;
					Button reg = diag.getButton(AlertDialog.BUTTON_POSITIVE);
					reg.setOnClickListener(RegisterDialogFragment.this);
					// These views are looked up only in onShow, so onClick relies on the dialog
					// having been shown first.
					emailView = (EditText) diag.findViewById(R.id.register_email);
					nameView = (EditText) diag.findViewById(R.id.register_name);
					errorView = (TextView) diag.findViewById(R.id.register_error);
					rememberBox = (CheckBox) diag.findViewById(R.id.register_email_remember);
					// Pre-fills the address saved when "remember" was checked.
					String email = ((Fin40Activity) getActivity()).getPrefs().getString(PREF_EMAIL, null);
					if (email != null) {
						emailView.setText(email);
					}
				}
			});
			return result;
		}

		@Override
		public void onSaveInstanceState(Bundle out) {
			super.onSaveInstanceState(out);
		}

		@Override
		public void onClick(final View v) {
			final Fin40EventRegistration registration = new Fin40EventRegistration();
			registration.name = nameView.getText().toString();
			registration.email = emailView.getText().toString();
			registration.eventID = getArguments().getLong(KEY_EVENT_ID);
			// Each error line starts with a newline, and substring(1) drops the first one. With
			// both fields empty, for example, the text is "Please enter your name\nPlease enter
			// your email address".
			StringBuilder errorText = new StringBuilder();
			if (registration.name.isEmpty()) {
				errorText.append("\nPlease enter your name");
			}
			if (registration.email.isEmpty()) {
				errorText.append("\nPlease enter your email address");
			} else if (!Patterns.EMAIL_ADDRESS.matcher(registration.email).matches()) {
				errorText.append("\nPlease enter a valid email address");
			}
			if (errorText.length() > 0) {
				String errorStr = errorText.substring(1);
				errorView.setText(errorStr);
				errorView.setVisibility(View.VISIBLE);
			} else {
				// A checked box saves the email under PREF_EMAIL, which onShow uses to pre-fill
				// the field next time.
				if (rememberBox.isChecked()) {
					((Fin40Activity) getActivity()).getPrefs().edit().putString(PREF_EMAIL, registration.email).commit();
				}

				final View loader = getDialog().findViewById(R.id.register_loading);
				loader.setVisibility(View.VISIBLE);
				// One request at a time: Register is enabled again when this one fails.
				v.setEnabled(false);
				// The put runs off the UI thread, and the loader stays visible while it does.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Fin40Activity activity = (Fin40Activity)getActivity();
						String errorStr = "There was an error registering. Please try again";
						CachedDataSource regSource = Fin40Activity.dataSourceFactory.getForClass(Fin40EventRegistration.class);
						regSource.primarySource.setEndpointClass(Fin40Event.class);
						Fin40Response response = regSource.put(registration);
						if (response != null) {
							if ("Success".equalsIgnoreCase(response.status)) {
								try {
									// On success, response.title is parsed as the registration id
									// and id is set to the event id, so EventFragment's
									// cacheSource.get(event.id) finds the record. If title does
									// not parse, NumberFormatException is caught and the code
									// falls through to the error path with the default text.
									registration.registrationID = Long.parseLong(response.title);
									registration.id = registration.eventID;
									regSource.cache(registration);
									if (activity.canUi()) {
										// Dismissing fires onDismiss, which sets off the parent
										// fragment's cache reread.
										getDialog().dismiss();
									}
									activity.showMessage("You have been registered");
									// Returning here skips the error handling below.
									return;
								}catch (RuntimeException e) {}
							} else if (response.message != null && !response.message.isEmpty()) {
								errorStr = response.message;
							}
						}
						// If the UI can be updated, the error appears in the dialog and Register
						// is enabled again on the UI thread; otherwise the activity shows the
						// message.
						if (activity.canUi()) {
							final String errorMsg = errorStr;
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loader.setVisibility(View.GONE);
									v.setEnabled(true);
									errorView.setText(errorMsg);
									errorView.setVisibility(View.VISIBLE);
								}
							});
						} else {
							activity.showMessage(errorStr);
						}
					}
				}).start();
			}
		}
	}
}
