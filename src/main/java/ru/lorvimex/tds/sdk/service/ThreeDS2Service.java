/*
 * Entry point of the SDK: initialize sets the locale, builds and configures a JSON mapper, runs
 * the device security checks and serializes the device data once for later reuse.
 * createTransaction encrypts that stored JSON with the public key from the directory server's
 * certificates and hands it to a new Transaction, together with the mapper and the UI settings.
 * The inited flag guards the lifecycle: the checked methods throw until initialize succeeds, and
 * cleanup clears the flag so initialize can run again. A CertificatesProvider must be set before
 * any transaction is created.
 */
package ru.lorvimex.tds.sdk.service;

import android.content.Context;

import d5.DeserializationFeature;
import d5.ObjectMapper;

import java.security.Key;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.lorvimex.tds.sdk.crypto.CertificatesProvider;
import ru.lorvimex.tds.sdk.crypto.Crypto;
import ru.lorvimex.tds.sdk.crypto.TransactionCertificates;
import ru.lorvimex.tds.sdk.devicedata.DeviceDataCollector;
import ru.lorvimex.tds.sdk.model.DeviceInfo;
import ru.lorvimex.tds.sdk.model.MessageVersion;
import ru.lorvimex.tds.sdk.security.SdkSecurityChecker;
import ru.lorvimex.tds.sdk.transaction.Transaction;
import ru.lorvimex.tds.sdk.ui.customization.SdkUiCustomization;

import com.fasterxml.jackson.core.JsonProcessingException;

import t4.AlreadyInitializedException;
import t4.BaseUiCustomization;
import t4.InvalidInputException;
import t4.LogEntryLevels;
import t4.NotInitializedException;
import t4.ParameterStore;
import t4.SdkRuntimeException;
import t4.SecurityWarning;
import t4.ThreeDs2ServiceApi;

import unnamed.Logger;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * SDK's implementation of
 * {@link ThreeDs2ServiceApi}, the entry point to the SDK.
 */
public final class ThreeDS2Service implements ThreeDs2ServiceApi {


    /**
     * Set to true at the start of initialize, and reset by a failed initialize and by cleanup.
     */
    public final AtomicBoolean inited = new AtomicBoolean(false);

    /**
     * Created in {@link #initialize(Context, ParameterStore, String, SdkUiCustomization, LogEntryLevels) initialize()}.
     */
    public String deviceDataJson;
    public SdkUiCustomization uiCustomization;
    public ObjectMapper objectMapper;
    public ParameterStore configParameters;
    public Context applicationContext;
    public CertificatesProvider certificatesProvider;
    public Locale locale;
    public SdkSecurityChecker sdkSecurityChecker;


    /**
     * @see #initialize(Context, ParameterStore, String, BaseUiCustomization, LogEntryLevels)
     */
    public void initialize(
            final Context applicationContext,
            final ParameterStore configParameters,
            final String locale,
            final SdkUiCustomization uiCustomization,
            final LogEntryLevels logEntryLevels) throws InvalidInputException, AlreadyInitializedException, SdkRuntimeException {

        // compareAndSet makes the check and the set one atomic step, so of two concurrent or
        // repeated calls only the first proceeds and the other gets AlreadyInitializedException.
        if (!inited.compareAndSet(false, true)) {
            throw new AlreadyInitializedException("Already initialized");
        }

        // A two-letter value is taken as the language alone, for example en gives Locale(en); null
        // or any other length falls back to the device default.
        if (locale != null && locale.length() == 2) { // Language code only
            this.locale = new Locale(locale);
        } else if (locale != null && locale.length() == 5 && (locale.contains("_") || locale.contains("-"))) { // Language code plus country code
            // Hyphens become underscores first so both separators split the same way, for example
            // en-US gives parts en and US and so Locale(en, US).
            final String[] parts = locale.replace("-", "_").split("_");
            this.locale = new Locale(parts[0], parts[1]);
        } else { // Default
            this.locale = Locale.getDefault();
        }

        // The mapper is configured here, before any use, because the device data collector and
        // every Transaction share it.
        objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
        objectMapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, true);
        objectMapper.configure(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY, true);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.D(JsonInclude.Include.NON_NULL);

        this.applicationContext = applicationContext;
        this.uiCustomization = uiCustomization;
        this.configParameters = configParameters;

        try {

            // The checks must run before calcDeviceDataJson, because their warnings are copied
            // into the SW list of the device data.
            sdkSecurityChecker = new SdkSecurityChecker();
            sdkSecurityChecker.checkSecurity(applicationContext);
            this.deviceDataJson = calcDeviceDataJson();

            Logger.log(LogEntryLevels.Level.DEBUG, deviceDataJson, "ThreeDS2Service", "initialize", 109, null);

        } catch (Exception e) {
            // Resetting the flag lets the caller retry initialize after a failed check or
            // serialization.
            inited.set(false);
            Logger.log(LogEntryLevels.Level.ERROR, null, "ThreeDS2Service", "initialize", 112, e);
            throw new SdkRuntimeException(e);
        }
    }


    private String calcDeviceDataJson() throws JsonProcessingException {

        final String sdkAppId = configParameters.getParamValue("common", "sdkAppId");

        final DeviceDataCollector deviceDataCollector = new DeviceDataCollector(objectMapper, applicationContext, sdkAppId, "", locale);
        deviceDataCollector.collect();

        final List<String> securityWarnings = new ArrayList<>();

        // getWarnings passes checkInitialized here only because inited was already set at the
        // start of initialize. Only each warning's message goes into the device data; the kind and
        // severity are just logged.
        for (SecurityWarning securityWarning : getWarnings()) {
            securityWarnings.add(securityWarning.getMessage());
            Logger.log(LogEntryLevels.Level.WARNING, "warning: /" + securityWarning.getKind() + securityWarning.getMessage() + "/" + securityWarning.getSeverity(), "ThreeDS2Service", "calcDeviceDataJson", 134, null);
        }

        // The maps are wrapped as read-only views before serialization.
        final DeviceInfo deviceData = new DeviceInfo(
                Collections.unmodifiableMap(deviceDataCollector.getData()),
                Collections.unmodifiableMap(deviceDataCollector.getNotAvailableData()),
                securityWarnings);

        return objectMapper.writeValueAsString(deviceData);
    }


    /**
     * Throws NotInitializedException while the flag is false, that is before initialize, after
     * cleanup or after a failed initialize.
     */
    private void checkInitialized() {

        if (!inited.get()) {
            throw new NotInitializedException("You must call initialize first.");
        }
    }


    private String encryptDeviceData(
            final TransactionCertificates transactionCertificates,
            final String directoryServerId) throws SdkRuntimeException {

        // The key type decides the encryption call: an RSA key encrypts the JSON directly, an EC
        // key also takes the directory server id, and any other type is logged and rejected.
        final Key publicKey = transactionCertificates.getDeviceInfoCertificate().getPublicKey();

        if (publicKey instanceof RSAPublicKey) {

            return Crypto.jweEncrypt(deviceDataJson, (RSAPublicKey) publicKey);

        } else if (publicKey instanceof ECPublicKey) {

            return Crypto.jweEncrypt(deviceDataJson, (ECPublicKey) publicKey, directoryServerId);

        } else {

            final String message = "Unable to create transaction: key for '" + directoryServerId + "' has unknown format";

            Logger.log(LogEntryLevels.Level.ERROR, message + " (" + publicKey.getAlgorithm() + "). Must be either RSAPublicKey (RSA) of ECPublicKey (EC).", "ThreeDS2Service", "encryptDeviceData", 157, null);

            throw new SdkRuntimeException(message);
        }
    }


    @Override
    public void cleanup(final Context context) throws NotInitializedException {

        checkInitialized();

        // Only the flag, the device data JSON and the mapper are cleared; the other fields keep
        // their values.
        inited.set(false);
        deviceDataJson = null;
        objectMapper = null;
    }


    @Override
    public Transaction createTransaction(
            final String directoryServerId,
            final String messageVersion) throws InvalidInputException, NotInitializedException, SdkRuntimeException {

        checkInitialized();

        // The version must equal 2.1.0 or 2.2.0 exactly; null or any other string, such as 2.1, is
        // rejected.
        if (!MessageVersion.V2_1_0.toString().equals(messageVersion) && !MessageVersion.V2_2_0.toString().equals(messageVersion)) {
            throw new InvalidInputException("Message version " + messageVersion + " not supported");
        }

        final String sdkAppId = configParameters.getParamValue("common", "sdkAppId");

        // The same certificates serve both the device data encryption and the new Transaction.
        final TransactionCertificates certs = certificatesProvider.getCerts(directoryServerId);

        return new Transaction(
                messageVersion,
                encryptDeviceData(certs, directoryServerId),
                sdkAppId,
                uiCustomization,
                objectMapper,
                certs,
                applicationContext);
    }


    public CertificatesProvider getCertificatesProvider() {
        return certificatesProvider;
    }


    public String getSDKVersion() throws NotInitializedException, SdkRuntimeException {

        checkInitialized();

        return "";
    }


    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<SecurityWarning> getWarnings() throws NotInitializedException {

        checkInitialized();

        // Returns the checker's own list through a raw cast, not a copy, so later changes to it
        // show through.
        return (List<SecurityWarning>) (List) sdkSecurityChecker.warnings;
    }


    @Override
    public void initialize(
            final Context context,
            final ParameterStore parameterStore,
            final String locale,
            final BaseUiCustomization uiCustomization,
            final LogEntryLevels logLevels) throws InvalidInputException, AlreadyInitializedException, SdkRuntimeException {

        // The cast runs before initialization starts, so any other BaseUiCustomization subtype
        // fails with ClassCastException.
        initialize(context, parameterStore, locale, (SdkUiCustomization) uiCustomization, logLevels);
    }


    public void setCertificatesProvider(final CertificatesProvider certificatesProvider) {
        this.certificatesProvider = certificatesProvider;
    }
}
