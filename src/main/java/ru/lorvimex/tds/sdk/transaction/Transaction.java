/*
 * Runs one challenge flow for a single transaction on Android, from creating the authentication
 * request data to the final outcome. The constructor fixes the transaction id and an ephemeral EC
 * key pair, and getAuthenticationRequestParameters exposes the public half. doChallenge then
 * checks the challenge parameters and verifies the signed ACS content against the DS CA
 * certificate. It derives the ECDH secret, builds the message factory and image downloader, and
 * runs the first CReq/CRes exchange. Each response either reports completion through the callback
 * or is checked and opens a challenge screen, which calls runChallenge to run the next exchange on
 * an executor. Counters, the pinned uiType and the closed flag are shared across steps, and
 * close() makes the instance unusable.
 */
package ru.lorvimex.tds.sdk.transaction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.shaded.json.JSONObject;
import com.nimbusds.jose.util.JSONObjectUtils;

import java.security.KeyPair;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.SecretKey;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.challenge.ChallengeDataCallback;
import ru.lorvimex.tds.sdk.crypto.Crypto;
import ru.lorvimex.tds.sdk.crypto.TransactionCertificates;
import ru.lorvimex.tds.sdk.model.CReq;
import ru.lorvimex.tds.sdk.model.CRes;
import ru.lorvimex.tds.sdk.model.ChallengeCancellation;
import ru.lorvimex.tds.sdk.model.ChallengeCompletionIndicator;
import ru.lorvimex.tds.sdk.model.ChallengeNoEntry;
import ru.lorvimex.tds.sdk.model.ErrorMessage;
import ru.lorvimex.tds.sdk.model.ImageUrls;
import ru.lorvimex.tds.sdk.model.MessageExtension;
import ru.lorvimex.tds.sdk.model.ResendChallengeIndicator;
import ru.lorvimex.tds.sdk.model.TransactionStatus;
import ru.lorvimex.tds.sdk.ui.activity.HtmlChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.MultiSelectChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.OutOfBandChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.SingleSelectChallengeActivity;
import ru.lorvimex.tds.sdk.ui.activity.TextChallengeActivity;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;

import api.AuthenticationParameters;
import api.ChallengeCallback;
import api.ChallengeParameters;
import api.InvalidInputException;
import api.LogEntryLevels;
import api.SdkRuntimeException;
import api.Transactional;

import network.Transport;

import unnamed.AcsClient;
import unnamed.AcsCommunicationException;
import unnamed.AcsErrorException;
import unnamed.ErrorCode;
import unnamed.ErrorDetails;
import unnamed.ImageDownloader;
import unnamed.LogLevels;
import unnamed.Logger;
import unnamed.MessageFactory;
import unnamed.ProgressDialogView;
import unnamed.ProtocolErrorEvent;
import unnamed.ProtocolException;
import unnamed.RuntimeErrorEvent;
import unnamed.TimeoutTimer;
import unnamed.TransactionRegistry;
import unnamed.TransactionStatusEvent;
import unnamed.TransactionStore;
import unnamed.UiType;

/**
 * One instance serves one transaction. It acts both as the public transaction API and as the
 * callback that challenge screens use to submit data or cancel. While a challenge screen is open,
 * the instance is listed in TransactionRegistry under sdkTransactionId.
 */
public final class Transaction implements Transactional, ChallengeDataCallback {
    
    /**
     * Created by getProgressView. doChallenge reads its dismissed flag to decide whether to show a
     * new dialog, and its shownAt time to decide how long to delay dismissal.
     */
    public ProgressDialogView progressDialog;

    /**
     * Static, so it is shared by every Transaction instance. It is overwritten on each non-HTML
     * data-entry CReq, and the value written can be null, for example on the initial request.
     */
    public static String lastDataEntry;
    
    /**
     * sdkTransactionId is a fresh random UUID per instance. It is the key for the registry, the
     * closing broadcast, the callback events and the intent extras.
     */
    public final String messageVersion, sdkAppId, requestorUrl, sdkReferenceNumber, sdkTransactionId;
    
    /**
     * The public half goes out in the authentication parameters. The private half is combined with
     * the ACS ephemeral public key in doChallenge to derive ecdhSecret.
     */
    public final KeyPair ephemeralKeyPair;
    
    public final SdkUiCustomization uiCustomization;
    
    public final Context context;
    
    public final AcsClient acsClient;
    
    public final TransactionCertificates certificates;
    
    /**
     * Passed to both acsClient and imageDownloader, so both work against the same store.
     */
    public final TransactionStore transactionStore;

    /**
     * Flipped to true exactly once, in close(). From then on checkClosed rejects every guarded
     * entry point.
     */
    public final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Null until doChallenge has passed all its validation. processChallengeRequest, handleTimeout
     * and sendCancelToAcs all depend on doChallenge having reached that point.
     */
    public MessageFactory messageFactory;
    
    /**
     * Started in doChallenge before input validation and cancelled in close().
     */
    public TimeoutTimer timeoutTimer;

    /**
     * Set by doChallenge. Every later outcome is reported through it: completed, protocolError,
     * runtimeError, cancelled or timedout.
     */
    public ChallengeCallback callback;
    
    /**
     * acsUrl comes from the verified signed content. The two transaction ids come from the
     * unsigned challenge parameters.
     */
    public String acsUrl, acsTransactionId, threeDsServerTransactionId;
    
    /**
     * Passed with every exchange and post to the ACS, so no CReq can be sent before doChallenge
     * derives it.
     */
    public SecretKey ecdhSecret;
    
    /**
     * Written into each CReq as three zero-padded digits, then incremented, both here and in
     * sendCancelToAcs. For example, the first CReq carries "000" and the second "001".
     */
    public int sdkCounter = 0;
    
    /**
     * A byte incremented after every exchange attempt, failed ones included. It is only passed to
     * Logger.logResponse.
     */
    public byte responseCounter;
    
    /**
     * Built in doChallenge from the activity's cache directory and screen density. close() shuts
     * down its executor and client.
     */
    public ImageDownloader imageDownloader;
    
    /**
     * Null until the first CRes that opens a screen. processChallengeRequest treats null as
     * "initial request", and each later CRes must be compatible with the pinned type.
     */
    public UiType uiType;
    
    /**
     * Makes no network calls. Key generation can throw the declared SdkRuntimeException, which
     * aborts construction.
     */
    public Transaction(final String messageVersion, final String sdkAppId, final String requestorUrl, final SdkUiCustomization sdkUiCustomization, final Transport transport, final TransactionCertificates transactionCertificates, final Context context) throws SdkRuntimeException {
        this.messageVersion = messageVersion;
        this.sdkAppId = sdkAppId;
        this.requestorUrl = requestorUrl;
        // This constant is sent in the authentication parameters and is also an input to the ECDH
        // secret derivation, so changing it changes the derived key.
        this.sdkReferenceNumber = "3DS_LOA_SDK_EXAMPLE_020100_00000";
        this.sdkTransactionId = UUID.randomUUID().toString();
        this.ephemeralKeyPair = Crypto.generateEphemeralKeyPairEc();
        this.responseCounter = 0;
        this.uiCustomization = sdkUiCustomization;
        this.context = context;
        this.certificates = transactionCertificates;
        this.transactionStore = new TransactionStore();
        // The client shares transactionStore with the image downloader created later.
        this.acsClient = new AcsClient(this.transactionStore, transport);
    }
    
    @Override
    public AuthenticationParameters getAuthenticationRequestParameters() throws SdkRuntimeException {
        // Rejects the call once the transaction is closed, before any key conversion.
        checkClosed();

        final lc.c_2 jwkSdkEphemPubKey = Crypto.convertKeyPairEcToJwk(ephemeralKeyPair);
        
        try {
            // Built from the transaction id, app id, a value taken from the converted ephemeral
            // public key, the requestor URL, the reference number and the version. Any failure
            // here is logged and rethrown as SdkRuntimeException with a fixed message.
            return new AuthenticationRequestParameters(
                    this.sdkTransactionId,
                    this.sdkAppId,
                    jwkSdkEphemPubKey.o().b(),
                    this.requestorUrl,
                    this.sdkReferenceNumber,
                    this.messageVersion);
        } catch (Exception ex) {
            Logger.log(LogEntryLevels.Level.ERROR, "Unable to create AReq params", "Transaction", "getAuthenticationRequestParameters", 179, ex);
            throw new SdkRuntimeException("Unable to create AReq params");
        }
    }

    /**
     * Validation order matters. A null callback closes the instance without a broadcast and
     * throws. Every later failure closes with a broadcast, reports runtimeError and rethrows. On
     * success the first exchange runs synchronously on the calling thread.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void doChallenge(final Activity challengeActivity, final ChallengeParameters challengeParameters, final ChallengeCallback challengeCallback, final int timeout) throws InvalidInputException, SdkRuntimeException {
        
        Logger.log(LogEntryLevels.Level.INFO, "Starting challenge for transaction " + this.sdkTransactionId, "Transaction", "doChallenge", 190, null);
        
        checkClosed();
        
        // Checked first because every later failure path reports through the callback.
        if (challengeCallback == null) {
            Logger.log(LogEntryLevels.Level.ERROR, "Callback for challenge flow cannot be null", "Transaction", "doChallenge", 194, null);
            close();
            throw new InvalidInputException("Callback for challenge flow cannot be null");
        }

        this.callback = challengeCallback;

        // Started before the remaining checks. A failed check then goes through
        // notifyTransactionClosed, which cancels the timer through close().
        startTimeoutTimer(timeout, challengeCallback);

        // A new dialog is shown only when there is none or the previous one was dismissed. It is
        // posted to the UI thread because ProgressDialog must be created there.
        if (challengeActivity != null && (progressDialog == null || progressDialog.dismissed)) {
            challengeActivity.runOnUiThread(() -> showProgressView(challengeActivity));
        }

        try {
            if (challengeActivity == null) {
                throw new InvalidInputException("Activity cannot be null");
            }
            checkChallengeParameters(challengeParameters);
            // The timeout is in minutes, and the minimum is 5. A value of 4 is rejected; 5 is
            // accepted.
            if (timeout < 5) {
                Logger.log(LogEntryLevels.Level.ERROR, "Timeout parameter cannot be less than 5 minutes", "Transaction", "checkTimeoutParam", 601, null);
                throw new InvalidInputException("Timeout parameter cannot be less than 5 minutes");
            }
        } catch (final InvalidInputException ex) {
            Logger.log(LogEntryLevels.Level.ERROR, ex.getMessage(), "Transaction", "doChallenge", 213, ex);
            notifyTransactionClosed();
            challengeCallback.runtimeError(new RuntimeErrorEvent(ErrorCode.REQUIRED_DATA_MISSING, ex.getMessage()));
            throw ex;
        }

        final String acsSignedContent = challengeParameters.getAcsSignedContent();
        Logger.log(LogEntryLevels.Level.DEBUG, "ACS signed content: " + acsSignedContent, "Transaction", "doChallenge", 222, null);

        // ---------------------------
        // CHECK ACS SIGNED CONTENT JWS
        // ---------------------------

        final String acsContent;
        try {
            // The JWS is verified against the DS CA certificate. A failure here is reported as
            // RECEIVED_MESSAGE_INVALID, not REQUIRED_DATA_MISSING.
            acsContent = Crypto.parseJws(acsSignedContent, this.certificates.getDsCaCertificate());
            Logger.log(LogEntryLevels.Level.DEBUG, "ACS content: " + acsContent, "Transaction", "doChallenge", 227, null);
        } catch (final SdkRuntimeException ex) {
            Logger.log(LogEntryLevels.Level.ERROR, null, "Transaction", "doChallenge", 229, ex);
            notifyTransactionClosed();
            challengeCallback.runtimeError(new RuntimeErrorEvent(ErrorCode.RECEIVED_MESSAGE_INVALID, "JWS parse error"));
            throw ex;
        }
        
        // Each failure inside this block becomes an InvalidInputException, so the outer catch
        // reports all of them the same way: close with a broadcast, REQUIRED_DATA_MISSING,
        // rethrow.
        try {
            JSONObject acsContentJO;
            try {
                acsContentJO = new JSONObject(JSONObjectUtils.parse(acsContent));
            } catch (final ParseException ex) {
                Logger.log(LogEntryLevels.Level.ERROR, "acsContent is invalid", "Transaction", "doChallenge", 242, ex);
                throw new InvalidInputException("acsContent is invalid");
            }
            acsUrl = (String) acsContentJO.get("acsURL");
            if (acsUrl == null) {
                Logger.log(LogEntryLevels.Level.ERROR, "acsUrl is missing", "Transaction", "doChallenge", 248, null);
                throw new InvalidInputException("acsUrl is missing");
            }

            // The ACS ephemeral key must be present as a JSON object in JWK form, which
            // ECKey.parse turns into an EC public key.
            final JSONObject ephcPubKeyJO = (JSONObject) acsContentJO.get("acsEphemPubKey");
            if (ephcPubKeyJO == null) {
                Logger.log(LogEntryLevels.Level.ERROR, "No acsEphemPubKey was found", "Transaction", "doChallenge", 265, null);
                throw new InvalidInputException("No acsEphemPubKey was found");
            }

            ECPublicKey ephemeralPublicKey;
            try {
                final ECKey eckey = ECKey.parse(ephcPubKeyJO);
                ephemeralPublicKey = eckey.toECPublicKey();
            } catch (final ParseException | JOSEException ex) {
                Logger.log(LogEntryLevels.Level.ERROR, "Unable to extract ACS public key", "Transaction", "doChallenge", 260, ex);
                throw new InvalidInputException("Unable to extract ACS public key");
            }

            try {
                // The shared secret depends on the ACS ephemeral public key, this transaction's
                // private key and sdkReferenceNumber. All three must match on the ACS side.
                ecdhSecret = Crypto.generateECDHSecret(ephemeralPublicKey,
                        (ECPrivateKey) this.ephemeralKeyPair.getPrivate(), this.sdkReferenceNumber);
            } catch (final SdkRuntimeException ex) {
                Logger.log(LogEntryLevels.Level.ERROR, null, "Transaction", "doChallenge", 273, ex);
                throw new InvalidInputException(ex.getMessage());
            }

            // These ids are only null-checked, in checkChallengeParameters; they are not taken
            // from the signed content.
            acsTransactionId = challengeParameters.getAcsTransactionID();
            threeDsServerTransactionId = challengeParameters.get3DSServerTransactionID();
        } catch (final InvalidInputException ex) {
            Logger.log(LogEntryLevels.Level.ERROR, null, "Transaction", "doChallenge", 279, ex);
            notifyTransactionClosed();
            challengeCallback.runtimeError(new RuntimeErrorEvent(ErrorCode.REQUIRED_DATA_MISSING, ex.getMessage()));
            throw ex;
        }

        // The factory stamps the three transaction ids and the message version onto every CReq and
        // error message it creates.
        this.messageFactory = new MessageFactory(threeDsServerTransactionId, acsTransactionId, sdkTransactionId, messageVersion);

        this.imageDownloader = new ImageDownloader(
                challengeActivity.getCacheDir().getPath(),
                challengeActivity.getResources().getDisplayMetrics().densityDpi,
                transactionStore);

        // CALL ACS TO GET RES MESSAGE
        processChallengeRequest(challengeActivity, null, ResendChallengeIndicator.NO, false, null);

        // Если creq/cres успешно выполнился за меньшее время, чем отведено на progressDialog - дожидаемся.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Dismissal is posted to the main looper because the first exchange may have finished on a
        // thread that cannot touch the dialog.
        final Runnable runnable = progressDialog::dismiss;
        final long delta = System.currentTimeMillis() - (progressDialog.shownAt);
        // Keeps the dialog visible for at least 2000 ms. If it was shown 600 ms ago, dismissal
        // waits 1400 ms; if it was shown 2500 ms ago, dismissal is immediate.
        handler.postDelayed(runnable, (delta < 2000L ? 2000L - Math.abs(delta) : 0));
    }

    /**
     * Checks run in order and the first failure wins. Only null is rejected, so empty strings
     * pass.
     */
    public final void checkChallengeParameters(final ChallengeParameters cp) throws InvalidInputException {
        if (cp == null) {
            Logger.log(LogEntryLevels.Level.ERROR, "Challenge parameters cannot be null", "Transaction", "checkChallengeParametersParam", 578, null);
            throw new InvalidInputException("Challenge parameters cannot be null");
        }
        if (cp.getAcsTransactionID() == null) {
            Logger.log(LogEntryLevels.Level.ERROR, "ACS transaction id cannot be null", "Transaction", "checkChallengeParametersParam", 582, null);
            throw new InvalidInputException("ACS transaction id cannot be null");
        }
        if (cp.get3DSServerTransactionID() == null) {
            Logger.log(LogEntryLevels.Level.ERROR, "3DS server transaction id cannot be null", "Transaction", "checkChallengeParametersParam", 586, null);
            throw new InvalidInputException("3DS server transaction id cannot be null");
        }
        if (cp.getAcsRefNumber() == null) {
            Logger.log(LogEntryLevels.Level.ERROR, "ACS reference number cannot be null", "Transaction", "checkChallengeParametersParam", 590, null);
            throw new InvalidInputException("ACS reference number cannot be null");
        }
        if (cp.getAcsSignedContent() == null) {
            Logger.log(LogEntryLevels.Level.ERROR, "ACS content cannot be null", "Transaction", "checkChallengeParametersParam", 594, null);
            throw new InvalidInputException("ACS content cannot be null");
        }
    }
    
    /**
     * Guards the public entry points. It is also called inside close(), so closing twice throws.
     */
    public final void checkClosed() throws SdkRuntimeException {
        if (closed.get()) {
            Logger.log(LogEntryLevels.Level.ERROR, "Transaction closed", "Transaction", "checkClosed", 608, null);
            throw new SdkRuntimeException("Transaction closed");
        }
    }
    
    /*
        Transaction completed: closes it and broadcasts the closing.
    */
    public final void notifyTransactionClosed() {
        // close() throws if the transaction is already closed. A second call therefore throws
        // before the broadcast and is not caught here.
        close();
        try {
            // LocalBroadcastManager delivers only within the process. The sdkTransactionId extra
            // lets receivers tell transactions apart. Broadcast errors are only logged.
            final Intent event = new Intent("ru.lorvimex.tds.sdk.transaction.TRANSACTION_CLOSED_ACTION");
            event.putExtra("sdkTransactionId", sdkTransactionId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(event);
            Logger.log(LogEntryLevels.Level.INFO, "LocalBroadcastManager.sendBroadcast", "Transaction", "notifyTransactionClosed", 544, null);
        } catch (final Exception ex) {
            Logger.log(LogEntryLevels.Level.ERROR, null, "Transaction", "notifyTransactionClosed", 546, ex);
        }
    }

    /**
     * Synchronized so that two runChallenge tasks cannot interleave counter updates and exchanges.
     * Each call sends one CReq and then takes one of two paths. On failure it reports to the
     * callback and closes. On success it either completes the transaction or opens the next
     * screen.
     */
    public final synchronized void processChallengeRequest(final Activity challengeActivity, final String challengeDataEntry, final ResendChallengeIndicator resendChallengeIndicator, final boolean oobContinue, final String whitelistingDataEntry) {

        // uiType is pinned by the first screen-opening response, so null means no screen has been
        // shown yet.
        boolean initialRequest = this.uiType == null;

        // -- CReq message
        final CReq cReq = messageFactory.createCReq();

        cReq.setSdkCounterStoA(String.format("%03d", sdkCounter));

        // A resend request from the cardholder produces a CReq with resendChallenge set, with or
        // without a data entry.
        if (challengeDataEntry != null && !challengeDataEntry.isEmpty() || initialRequest || uiType == UiType.OOB
                || resendChallengeIndicator == ResendChallengeIndicator.YES) {
            // This branch runs when the entry is non-empty, on the initial request, for OOB, or on
            // resend; && binds tighter than ||. Otherwise challengeNoEntry is set, so a TEXT
            // screen submitting "" sends challengeNoEntry. Within the branch, resend wins and the
            // entry is then not sent.
            if (resendChallengeIndicator == ResendChallengeIndicator.YES) {
                cReq.setResendChallenge(resendChallengeIndicator);
            } else {
                // HTML screens send their entry in the HTML data field and leave lastDataEntry
                // untouched.
                if (uiType == UiType.HTML) {
                    cReq.setChallengeHTMLDataEntry(challengeDataEntry);
                } else {
                    lastDataEntry = challengeDataEntry;
                    cReq.setChallengeDataEntry(challengeDataEntry);
                }
            }
        } else {
            cReq.setChallengeNoEntry(ChallengeNoEntry.YES.toString());
        }
        // False is passed as null rather than false.
        cReq.setOobContinue(oobContinue ? true : null);
        if (whitelistingDataEntry != null) {
            cReq.setWhitelistingDataEntry(whitelistingDataEntry);
        }
        // Taken before the exchange, so the later sleepForProgressDialog calls measure from the
        // moment the request started.
        final long timestamp = System.currentTimeMillis();
        CRes cRes = null;
        // Incremented before the exchange, so a failed exchange still uses up its counter value.
        sdkCounter++;
        try {
            final CRes response = acsClient.exchange(acsUrl, cReq, ecdhSecret);
            Logger.logResponse(response, messageVersion, sdkTransactionId, acsTransactionId, threeDsServerTransactionId, responseCounter);
            Logger.log(LogEntryLevels.Level.DEBUG, "", "Transaction", "processCReq", 447, null);
            cRes = response;
        } catch (final AcsCommunicationException ex) {
            Logger.log(LogEntryLevels.Level.ERROR, null, "Transaction", "handleChallengeRuntimeException", 460, ex);
            // On timeout, an error message is sent to the ACS and the callback is notified without
            // delay. Other communication errors wait for the dialog and pass the exception's own
            // code.
            if (ex.errorCode == ErrorCode.TRANSACTION_TIMED_OUT) {
                final ErrorMessage errorMessage = messageFactory.createErrorMessage(ErrorCode.TRANSACTION_TIMED_OUT, "Transaction timed out", "Socket timout");
                acsClient.sendErrorMessage(acsUrl, errorMessage);
                callback.runtimeError(new RuntimeErrorEvent(ErrorCode.TRANSACTION_TIMED_OUT, "ACS server connection timeout"));
            } else {
                sleepForProgressDialog(System.currentTimeMillis());
                callback.runtimeError(new RuntimeErrorEvent(ex.errorCode, ex.getMessage()));
            }
        } catch (final AcsErrorException ex) {
            Logger.log(LogEntryLevels.Level.ERROR, null, "Transaction", "handleChallengeAcsErrorException", 475, ex);
            sleepForProgressDialog(System.currentTimeMillis());
            // The ACS-reported error code and detail are passed on unchanged in a protocolError.
            // Nothing is sent back to the ACS.
            final ErrorDetails errorDetails = new ErrorDetails(acsTransactionId, ex.errorCode, ex.getMessage(), ex.errorDetail);
            callback.protocolError(new ProtocolErrorEvent(sdkTransactionId, errorDetails));
        } catch (final ProtocolException ex) {
            // The helper sends an error message to the ACS and reports protocolError. Closing is
            // left to the cRes null check below.
            handleChallengeProtocolException(ex);
        }
        // Incremented on failed attempts too.
        responseCounter++;

        // Every exception path above has already told the callback, so all that is left is to
        // close and broadcast.
        if (cRes == null) {
            notifyTransactionClosed();
            return;
        }

        try {
            // Can throw ProtocolException for a missing or malformed indicator. That lands in the
            // catch below, which reports it and closes.
            if (isChallengeCompleted(cRes)) {
                sleepForProgressDialog(timestamp);
                // transStatus is only required and checked once the challenge is complete.
                final TransactionStatus transactionStatus = getTransactionStatus(cRes);
                callback.completed(new TransactionStatusEvent(sdkTransactionId, transactionStatus));
                notifyTransactionClosed();
            } else {
                // check CRes parameters

                final Intent intent = createChallengeActivityIntent(cRes, challengeActivity);
                // Registered under the same sdkTransactionId that the intent carries. close()
                // removes the entry.
                TransactionRegistry.register(sdkTransactionId, this);
                // no delay after the first request
                if (!initialRequest) {
                    // The first request is skipped here because doChallenge delays dismissing the
                    // dialog itself.
                    sleepForProgressDialog(timestamp);
                }
                Logger.log(LogEntryLevels.Level.DEBUG, "Starting new challenge activity " + intent.getComponent().getClassName(), "Transaction", "doChallengeExchange", 349, null);
                // On later steps this runs on the executor thread, started from the previous
                // screen, which runChallengeSafely then finishes.
                challengeActivity.startActivity(intent);
                Logger.log(LogEntryLevels.Level.DEBUG, "New activity started", "Transaction", "doChallengeExchange", 351, null);
            }
        } catch (final ProtocolException ex) {
            Logger.log(LogEntryLevels.Level.ERROR, null, "Transaction", "doChallengeExchange", 353, ex);
            // A validation failure in the CRes is reported like an exchange-level protocol error,
            // and the transaction is then closed.
            handleChallengeProtocolException(ex);
            notifyTransactionClosed();
        } catch (final Exception ex) {
            Logger.log(LogEntryLevels.Level.ERROR, null, "Transaction", "doChallengeExchange", 357, ex);
            // Any other failure, such as a runtime error while building the intent, is sent to the
            // ACS and reported as RECEIVED_MESSAGE_INVALID.
            final ErrorMessage errorMessage = messageFactory.createErrorMessage(ErrorCode.RECEIVED_MESSAGE_INVALID, "Unknown error", ex.getMessage());
            acsClient.sendErrorMessage(acsUrl, errorMessage);
            callback.runtimeError(new RuntimeErrorEvent(ErrorCode.RECEIVED_MESSAGE_INVALID, "Unknown error: " + ex.getMessage()));
            notifyTransactionClosed();
        }
    }

    /**
     * Gets logo paths, checks acsUiType and the fields each UI type needs, then the optional
     * fields and message extensions, and builds the intent for the matching screen. The first call
     * pins uiType even if a later check in the same call throws.
     */
    public final Intent createChallengeActivityIntent(final CRes cRes, final Activity challengeActivity) throws ProtocolException {
        // check and possibly download issuer's images
        if (cRes.getPsImage() != null) {
            imageDownloader.download(imageDownloader.selectUrl(cRes.getPsImage()), cRes.getSdkTransID(), ImageDownloader.ImageType.PS_LOGO);
        }
        if (cRes.getIssuerImage() != null) {
            imageDownloader.download(imageDownloader.selectUrl(cRes.getIssuerImage()), cRes.getSdkTransID(), ImageDownloader.ImageType.ISSUER_LOGO);
        }
        final ImageUrls issuerImage = cRes.getIssuerImage();
        AsyncTask issuerImageTask = null;
        if (issuerImage != null) {
            issuerImageTask = imageDownloader.download(imageDownloader.selectUrl(cRes.getIssuerImage()), cRes.getSdkTransID(), ImageDownloader.ImageType.ISSUER_LOGO);
        }
        String issuerImagePath = null;
        if (issuerImageTask != null) {
            try {
                // Waits up to 15 seconds. Any failure, including timeout or interruption, leaves
                // the path null and the screen gets no issuer logo. Both logos together can block
                // for up to 30 seconds.
                issuerImagePath = (String) issuerImageTask.get(15L, TimeUnit.SECONDS);
            } catch (final Exception ex) {
                Logger.log(LogEntryLevels.Level.ERROR, "Error downloading issuerImage for transaction " + cRes.getSdkTransID() + ": " + ex.getMessage(), "ImageDownloader", "getIssuerImagePath", 95, ex);
                issuerImagePath = null;
            }
        }
        AsyncTask psImageTask = null;
        if (cRes.getPsImage() != null) {
            psImageTask = imageDownloader.download(imageDownloader.selectUrl(cRes.getPsImage()), cRes.getSdkTransID(), ImageDownloader.ImageType.PS_LOGO);
        }
        String psImagePath = null;
        if (psImageTask != null) {
            try {
                // Same 15-second bound as the issuer logo. A failure leaves psImagePath null.
                psImagePath = (String) psImageTask.get(15L, TimeUnit.SECONDS);
            } catch (final Exception ex) {
                Logger.log(LogEntryLevels.Level.ERROR, "Error downloading psImage for transaction " + cRes.getSdkTransID() + ": " + ex.getMessage(), "ImageDownloader", "getPsImagePath", 82, ex);
            }
        }
        Class<? extends Activity> auxActivity;

        // A missing or empty value is REQUIRED_DATA_MISSING, while a value that cannot be parsed
        // is DATA_FORMAT_INVALID.
        if (cRes.getAcsUiType() == null || cRes.getAcsUiType().isEmpty()) {
            throw new ProtocolException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "acsUiType");
        }

        UiType uiType;
        try {
            // The first response pins the UI type. Later responses must pass isCompatibleWith
            // against it. An unknown string throws IllegalArgumentException, which becomes
            // DATA_FORMAT_INVALID.
            uiType = UiType.fromString(cRes.getAcsUiType());
            if (this.uiType != null) {
                if (!this.uiType.isCompatibleWith(uiType)) {
                    throw new ProtocolException(ErrorCode.DATA_FORMAT_INVALID, "UI type cannot be changed from during challenge process", "acsUiType");
                }
            } else {
                this.uiType = uiType;
            }
        } catch (final IllegalArgumentException ex) {
            throw new ProtocolException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "acsUiType");
        }

        try {
            uiType = UiType.fromString(cRes.getAcsUiType());
        } catch (final IllegalArgumentException ex) {
            Logger.log(LogEntryLevels.Level.ERROR, "Required message element is invalid", "Transaction", "createChallengeActivityIntent", 379, null);
            throw new ProtocolException(ErrorCode.DATA_FORMAT_INVALID, "Required message element is invalid", "acsUiType");
        }
        Logger.log(LogEntryLevels.Level.INFO, "uiType:" + uiType.name(), "Transaction", "createChallengeActivityIntent", 385, null);

        // check mandatory parameters according to the value of acsUiType parameter
        switch (uiType) {
            case TEXT:
                // With the three single checks that follow, a TEXT response passes only if submit
                // label, header, text and label are all non-empty.
                checkSubmitAuthenticationLabel(cRes);

                if ((cRes.getChallengeInfoHeader() == null || cRes.getChallengeInfoHeader().isEmpty())
                        && (cRes.getChallengeInfoLabel() == null || cRes.getChallengeInfoLabel().isEmpty())
                        && (cRes.getChallengeInfoText() == null || cRes.getChallengeInfoText().isEmpty())) {
                    throw new ProtocolException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "challengeInfoHeader, challengeInfoLabel, challengeInfoText");
                }

                checkChallengeInfoHeader(cRes);
                checkChallengeInfoText(cRes);
                checkChallengeInfoLabel(cRes);
                auxActivity = TextChallengeActivity.class;
                break;
            case SINGLE_SELECT:
                // Single- and multi-select share the same checks and differ only in the screen
                // class.
                checkSelectChallengeParams(cRes);
                auxActivity = SingleSelectChallengeActivity.class;
                break;
            case MULTI_SELECT:
                checkSelectChallengeParams(cRes);
                auxActivity = MultiSelectChallengeActivity.class;
                break;
            case OOB:
                // For OOB the continue label stands in for the submit label and is later sent to
                // the screen under the submitAuthenticationLabel key.
                if (cRes.getOobContinueLabel() == null || cRes.getOobContinueLabel().isEmpty()) {
                    throw new ProtocolException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "oobContinueLabel");
                }

                checkChallengeInfoHeader(cRes);
                checkChallengeInfoText(cRes);

                if ((cRes.getChallengeInfoHeader() == null || cRes.getChallengeInfoHeader().isEmpty())
                        && (cRes.getChallengeInfoText() == null || cRes.getChallengeInfoText().isEmpty())) {
                    throw new ProtocolException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "challengeInfoHeader, challengeInfoText");
                }
                auxActivity = OutOfBandChallengeActivity.class;
                break;
            case HTML:
                // HTML needs only non-empty acsHTML; no label or info field is checked.
                if (cRes.getAcsHTML() == null || cRes.getAcsHTML().isEmpty()) {
                    throw new ProtocolException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "acsHtml");
                }
                auxActivity = HtmlChallengeActivity.class;
                break;
            // Any UiType value not listed above is rejected as an invalid acsUiType.
            default:
                // uiType not known
                throw new ProtocolException(ErrorCode.DATA_FORMAT_INVALID, "Required message element is invalid", "acsUiType");
        }

        // check format of those parameters whose presence or format is not checked in the previous step
        if (cRes.getChallengeInfoTextIndicator() != null
                && !"Y".equalsIgnoreCase(cRes.getChallengeInfoTextIndicator())
                && !"N".equalsIgnoreCase(cRes.getChallengeInfoTextIndicator())) {
            // When present, the value must be Y or N in any case. "y" passes and "X" fails, while
            // null passes.
            throw new ProtocolException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "challengeInfoTextIndicator");
        }
        // These optional fields may be absent, but a present value made only of whitespace, such
        // as "  ", is rejected.
        if (cRes.getResendInformationLabel() != null && cRes.getResendInformationLabel().trim().isEmpty()) {
            throw new ProtocolException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "resendInformationLabel");
        }
        if (cRes.getAcsHTMLRefresh() != null && cRes.getAcsHTMLRefresh().trim().isEmpty()) {
            throw new ProtocolException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "acsHTMLRefresh");
        }
        if (cRes.getChallengeAddInfo() != null && cRes.getChallengeAddInfo().trim().isEmpty()) {
            throw new ProtocolException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "challengeAddInfo");
        }
        if (cRes.getMessageExtension() != null) {
            final ArrayList<String> criticalExtIds = new ArrayList<>();
            // A present list must have 1 to 10 entries. An empty list or 11 entries fails.
            if (cRes.getMessageExtension().isEmpty() || cRes.getMessageExtension().size() > 10) {
                throw new ProtocolException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "messagExtension");
            }
            for (final MessageExtension ext : cRes.getMessageExtension()) {
                // Ids and names may be at most 64 characters. Each extension must state its
                // criticality.
                if (ext.id.length() > 64) {
                    throw new ProtocolException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "messagExtension.id");
                }
                if (ext.name.length() > 64) {
                    throw new ProtocolException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "messagExtension.name");
                }
                if (ext.criticalityIndicator == null) {
                    throw new ProtocolException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "messagExtension.criticalityIndicator");
                }
                if (ext.criticalityIndicator) {
                    // No extension is recognized here, so every critical one is collected and they
                    // are all rejected together after the loop.
                    criticalExtIds.add(ext.id);   
                }
                int dataLength = 0;
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) ext.data).entrySet()) {
                    // data is cast to a map of strings. Values of 5000 and 3100 characters sum to
                    // 8100, which is over 8059 and fails.
                    dataLength += ((String) entry.getValue()).length();
                }
                if (dataLength > 8059) {
                    throw new ProtocolException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "messagExtension.data");
                }
            }
            if (!criticalExtIds.isEmpty()) {
                // A single error lists every critical extension id, joined by Logger.join.
                throw new ProtocolException(ErrorCode.CRITICAL_EXTENSION_NOT_RECOGNIZED,
                        "Critical message extension not recognized",
                        Logger.join(criticalExtIds));
            }
        }

        // Intent for the challenge Android activity
        final Intent intent = new Intent(challengeActivity, auxActivity);

        // sdkTransactionId is passed so the screen can refer back to this transaction.
        intent.putExtra("sdkTransactionId", sdkTransactionId);
        intent.putExtra("messageVersion", messageVersion);
        intent.putExtra("challengeInfoText", cRes.getChallengeInfoText());
        intent.putExtra("challengeInfoTextIndicator", cRes.getChallengeInfoTextIndicator());
        intent.putExtra("challengeInfoHeader", cRes.getChallengeInfoHeader());
        intent.putExtra("challengeInfoLabel", cRes.getChallengeInfoLabel());
        // OOB screens get the continue label in the same extra that the other types use for the
        // submit label.
        intent.putExtra("submitAuthenticationLabel",
                uiType == UiType.OOB ?
                        cRes.getOobContinueLabel() :
                        cRes.getSubmitAuthenticationLabel());

        if (uiType == UiType.TEXT) {
            // The resend label is passed only for TEXT, and select options only for the two select
            // types.
            intent.putExtra("resendInformationLabel", cRes.getResendInformationLabel());
        } else if (uiType == UiType.SINGLE_SELECT || uiType == UiType.MULTI_SELECT) {
            intent.putParcelableArrayListExtra("challengeSelectInfo", cRes.getChallengeSelectInfo());
        }

        // optional data element - can be null
        intent.putExtra("whyInfoLabel", cRes.getWhyInfoLabel());
        intent.putExtra("whyInfoText", cRes.getWhyInfoText());
        intent.putExtra("whitelistingInfoText", cRes.getWhitelistingInfoText());
        intent.putExtra("expandInfoLabel", cRes.getExpandInfoLabel());
        intent.putExtra("expandInfoText", cRes.getExpandInfoText());

        // other parameters
        intent.putExtra("issuerLogoPath", issuerImagePath);
        intent.putExtra("psLogoPath", psImagePath);
        intent.putExtra("acsHtml", cRes.getAcsHTML());
        intent.putExtra("acsHTMLRefresh", cRes.getAcsHTMLRefresh());
        intent.putExtra("challengeAddInfo", cRes.getChallengeAddInfo());

        // The whole customization object is handed to the screen so it can style itself.
        intent.putExtra("uiCustomization", uiCustomization);
        return intent;
    }

    /**
     * Waits for the dialog, sends the matching error message to the ACS, then reports
     * protocolError with the numeric code. It does not close; callers do that.
     */
    public final void handleChallengeProtocolException(final ProtocolException ex) {
        Logger.log(LogEntryLevels.Level.ERROR, null, "Transaction", "handleChallengeProtocolException", 483, ex);
        sleepForProgressDialog(System.currentTimeMillis());
        final ErrorMessage errorMessage = messageFactory.createErrorMessage(ex.errorCode, ex.getMessage(), ex.errorDetail);
        acsClient.sendErrorMessage(acsUrl, errorMessage);
        final ErrorDetails errorDetails = new ErrorDetails(acsTransactionId, ex.errorCode.code, ex.getMessage(), ex.errorDetail);
        callback.protocolError(new ProtocolErrorEvent(sdkTransactionId, errorDetails));
    }

    @Override
    public void runChallenge(final Activity challengeActivity, final String challengeDataEntry, final ResendChallengeIndicator resendChallengeIndicator, final boolean oobContinue, final String whitelistingDataEntry) {
        // Called by challenge screens. The step runs on LogLevels.executor so the network exchange
        // and sleeps stay off the UI thread, and this method returns at once.
        final Runnable task = () -> runChallengeSafely(challengeActivity, challengeDataEntry, resendChallengeIndicator, oobContinue, whitelistingDataEntry);
        
        LogLevels.executor.execute(task);
    }

    @Override
    public void onCancelled() {
        try {
            // Closing first makes later steps fail checkClosed. If the transaction is already
            // closed, close() throws, so no cancel is sent, the callback is not called, and the
            // error is only logged.
            close();
            // No closing broadcast is sent on this path.
            sendCancelToAcs();
            callback.cancelled();
        } catch (final Exception ex) {
            Logger.log(LogEntryLevels.Level.ERROR, "Error on cancelling transaction", "Transaction", "onCancelled", 620, ex);
        }
    }

    /*
        Важно использовать Thread.sleep для того, чтобы прогресс диалог был виден пользователю.
    */
    public final void sleepForProgressDialog(final long timestamp) {
        // Blocks until at least 2000 ms have passed since timestamp. A request that took 500 ms
        // sleeps 1500 ms; one that took 2500 ms does not sleep. An interrupt ends the sleep early
        // without notice.
        final long finishTime = new Date().getTime();
        final long duration = finishTime - timestamp;
        if (duration < 2000L) {
            Logger.log(LogEntryLevels.Level.INFO, "Sleeping for progressDialog " + duration + " ms", "Transaction", "sleepForProgressDialog", 497, null);
            try {
                Thread.sleep(2000L - Math.abs(duration));
            } catch (final InterruptedException ignored) {
            }
        }
    }

    /*
        Runs one challenge step on a worker thread.

        - Exchanges CReq/CRes messages with the ACS and may start another activity
        for interacting with the cardholder.
        - Reports failures to the callback and finishes the calling activity.

     */
    private void runChallengeSafely(final Activity challengeActivity, final String challengeDataEntry, final ResendChallengeIndicator resendChallengeIndicator, final boolean oobContinue, final String whitelistingDataEntry) {
        try {
            // A closed transaction throws here, and that is reported as PERMANENT_SYSTEM_FAILURE.
            checkClosed();
            processChallengeRequest(challengeActivity, challengeDataEntry, resendChallengeIndicator, oobContinue, whitelistingDataEntry);
        } catch (final Exception ex) {
            // Exceptions that escape processChallengeRequest are reported as
            // PERMANENT_SYSTEM_FAILURE.
            callback.runtimeError(new RuntimeErrorEvent(ErrorCode.PERMANENT_SYSTEM_FAILURE, ex.getMessage()));
        } finally {
            // Always runs, so the submitting screen closes whether a new screen was started, the
            // transaction ended or an error occurred.
            challengeActivity.finish();
        }
    }
    
    public final void startTimeoutTimer(final int timeoutInMinutes, final ChallengeCallback callback) {
        // timer настраивается для того, чтобы если последний запрос в ACS не придет,
        // то timeout выполнится, callback вызовется, транзакция завершится, а процесс не повиснет
        final Runnable onTimeoutAction = () -> handleTimeout(callback);

        // Minutes become milliseconds in int arithmetic: 5 gives 300000. Values above 35791
        // minutes overflow.
        timeoutTimer = new TimeoutTimer(sdkTransactionId, timeoutInMinutes * 60 * 1000, onTimeoutAction);
        timeoutTimer.start();
    }

    private void handleTimeout(final ChallengeCallback challengeCallback) {
        try {
            // Closes and broadcasts first, then sends the timeout error to the ACS and calls
            // timedout. Any exception, including one from a transaction that is already closed,
            // stops the sequence and is only logged.
            notifyTransactionClosed();
            final ErrorMessage errorMessage = messageFactory.createErrorMessage(ErrorCode.TRANSACTION_TIMED_OUT, "Transaction timed out", "Transaction timeout expired");
            acsClient.sendErrorMessage(acsUrl, errorMessage);
            challengeCallback.timedout();
        } catch (final Exception ex) {
            Logger.log(LogEntryLevels.Level.ERROR, "Error executing onTimeout action", "Transaction", "createTransactionTimeoutTimer", 561, ex);
        }
    }

    public final boolean isChallengeCompleted(final CRes cRes) throws ProtocolException {
        // A missing or blank indicator is REQUIRED_DATA_MISSING, an unparseable one is
        // DATA_FORMAT_INVALID, and only YES means completed.
        if (cRes.getChallengeCompletionInd() == null || cRes.getChallengeCompletionInd().trim().isEmpty()) {
            throw new ProtocolException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "challengeCompletionInd");
        }
        final ChallengeCompletionIndicator isCompleted;
        try {
            isCompleted = ChallengeCompletionIndicator.fromString(cRes.getChallengeCompletionInd());
        } catch (final IllegalArgumentException ex) {
            throw new ProtocolException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "challengeCompletionInd");
        }
        return ChallengeCompletionIndicator.YES == isCompleted;
    }

    public final void checkSelectChallengeParams(final CRes cRes) throws ProtocolException {
        checkSubmitAuthenticationLabel(cRes);
        checkChallengeInfoHeader(cRes);
        checkChallengeInfoText(cRes);
        checkChallengeInfoLabel(cRes);
        // Select screens also need a non-empty option list, in addition to the four label and info
        // fields.
        if (cRes.getChallengeSelectInfo() == null || cRes.getChallengeSelectInfo().isEmpty()) {
            throw new ProtocolException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "challengeSelectInfo");
        }
    }

    public final void checkSubmitAuthenticationLabel(final CRes cRes) throws ProtocolException {
        // These checks use isEmpty without trim, so a value of spaces passes, unlike the trimmed
        // checks on transStatus and challengeCompletionInd.
        if (cRes.getSubmitAuthenticationLabel() == null || cRes.getSubmitAuthenticationLabel().isEmpty()) {
            throw new ProtocolException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "submitAuthenticationLabel");
        }
    }

    public final void checkChallengeInfoHeader(final CRes cRes) throws ProtocolException {
        if (cRes.getChallengeInfoHeader() == null || cRes.getChallengeInfoHeader().isEmpty()) {
            throw new ProtocolException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "challengeInfoHeader");
        }
    }

    public final void checkChallengeInfoText(final CRes cRes) throws ProtocolException {
        if (cRes.getChallengeInfoText() == null || cRes.getChallengeInfoText().isEmpty()) {
            throw new ProtocolException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "challengeInfoText");
        }
    }

    public final void checkChallengeInfoLabel(final CRes cRes) throws ProtocolException {
        if (cRes.getChallengeInfoLabel() == null || cRes.getChallengeInfoLabel().isEmpty()) {
            throw new ProtocolException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "challengeInfoLabel");
        }
    }

    public final TransactionStatus getTransactionStatus(final CRes cRes) throws ProtocolException {
        // A missing or blank status is REQUIRED_DATA_MISSING. A value TransactionStatus cannot
        // parse is DATA_FORMAT_INVALID.
        if (cRes.getTransStatus() == null || cRes.getTransStatus().trim().isEmpty()) {
            throw new ProtocolException(ErrorCode.REQUIRED_DATA_MISSING, "Required message element is missing", "transStatus");
        }
        final TransactionStatus transactionStatus;
        try {
            transactionStatus = TransactionStatus.fromString(cRes.getTransStatus());
        } catch (final IllegalArgumentException ex) {
            throw new ProtocolException(ErrorCode.DATA_FORMAT_INVALID, "Data element not in the required format", "transStatus");
        }
        return transactionStatus;
    }

    /*
        Sends a cancel message (CReq) to the ACS after the cardholder cancelled the challenge.
     */
    public final void sendCancelToAcs() {
        try {
            Logger.log(LogEntryLevels.Level.DEBUG, "", "Transaction", "sendCancel2Acs", 641, null);
            // Not guarded by the closed flag, so it still works right after close() in
            // onCancelled. messageFactory and ecdhSecret must already exist.
            final CReq cReq = messageFactory.createCReq();
            // Uses the next counter value like any other CReq, then increments it.
            cReq.setSdkCounterStoA(String.format("%03d", sdkCounter));
            cReq.setChallengeCancel(ChallengeCancellation.BY_CARDHOLDER);
            sdkCounter++;
            // A one-way post; no CRes is read. Any failure, including a missing message factory,
            // is only logged.
            acsClient.post(acsUrl, cReq, ecdhSecret);
        } catch (final Exception ex) {
            Logger.log(LogEntryLevels.Level.ERROR, "Error sending cancel CReq to ACS", "Transaction", "sendCancel2Acs", 649, ex);
        }
    }

    @Override
    public void close() {
        // Calling close twice throws: checkClosed catches the common case, and getAndSet catches
        // two calls racing past it.
        Logger.log(LogEntryLevels.Level.DEBUG, "Closing transaction " + sdkTransactionId, "Transaction", "close", 522, null);
        checkClosed();
         
        // Set before the cleanup below, so a failing cleanup step still leaves the transaction
        // closed. Only one of two racing calls gets past it.
        if (closed.getAndSet(true)) {
            throw new SdkRuntimeException("Transaction closed");
        }
        
        if (imageDownloader != null) {
            try {
                // Errors while shutting down the image downloader are logged and do not stop the
                // timer cancel and unregister below.
                imageDownloader.executor.shutdown();
                imageDownloader.client.close();
            } catch (final Exception ex) {
                Logger.log(LogEntryLevels.Level.ERROR, "Error during closing image downloader", "ImageDownloader", "close", 148, ex);
            }
        }
        if (timeoutTimer != null) {
            // Cancelling stops the pending timeout action from running after the transaction has
            // ended.
            timeoutTimer.cancel();
        }
        // Removes the registry entry made when a screen was opened.
        TransactionRegistry.unregister(sdkTransactionId);
    }

    @Override
    public ProgressDialog getProgressView(final Activity challengeActivity) throws InvalidInputException {
        // Each call builds a new dialog and replaces the progressDialog field, which doChallenge
        // later dismisses.
        checkClosed();
        if (challengeActivity == null) {
            throw new InvalidInputException("Activity cannot be null");
        }
        String hexColor = null;
        // The color is used only when customization, progress bar customization and color are all
        // set; otherwise null is passed.
        if (uiCustomization != null
                && uiCustomization.getProgressBarCustomization() != null
                && uiCustomization.getProgressBarCustomization().getColor() != null) {
            hexColor = this.uiCustomization.getProgressBarCustomization().getColor();
        }
        progressDialog = new ProgressDialogView(challengeActivity, R.style.SdkProgressDialogTheme, hexColor);
        return progressDialog;
    }
    
    private void showProgressView(final Activity challengeActivity) {
        // Runs on the UI thread through runOnUiThread in doChallenge, since the dialog is created
        // and shown here.
        progressDialog = (ProgressDialogView) getProgressView(challengeActivity);
        progressDialog.show();
    }
}
