/*
 * Base activity for NFC card reading. onCreate builds an NfcReader and registers this activity for
 * its error events. Card bundles are unpacked into number and expiry strings for the subclass. An
 * NFC error opens a dialog that either goes to settings or closes the activity. Tag, start, state
 * and exception events are ignored.
 */
package ru.tinkoff.core.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public abstract class BaseNfcActivity extends Activity implements NfcListeners.NfcCardListener, NfcListeners.NfcErrorListener {

	protected NfcReader nfcReader;

	public abstract String getErrorTitle();
	public abstract String getErrorMessage();


	@Override
	public void onCardBundleReceived(Bundle bundle) {
		// A missing key gives null, so subclasses must accept null for either value.
		onCardDataReceived(bundle.getString("card_number"), bundle.getString("expire_date"));
	}

	public abstract void onCardDataReceived(String cardNumber, String cardDate);

	@Override
	public void onNfcTagEvent(NfcTagEvent tagEvent) {

	}

	@Override
	public void onNfcStarted() {

	}

	@Override
	public void onNfcStateEvent(NfcStateEvent nfcState) {

	}

	@Override
	public void onNfcError() {
		showNfcErrorDialog();
	}

	@Override
	public void onNfcException(Exception e) {

	}

	private void showNfcErrorDialog() {
		new AlertDialog.Builder(this).setTitle(
				getErrorTitle()).setMessage(
				getErrorMessage()).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// OK opens the settings screen and leaves the activity open.
				NfcSettingsLauncher.openSettings(BaseNfcActivity.this, 0);
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Cancel ends the activity, since reading cannot go on.
				finish();
			}
		}).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// nfcReader stays null until here, so subclasses must call super.onCreate before using it.
		nfcReader = new NfcReader(this, this);
		nfcReader.setErrorListener(this);
	}
}
