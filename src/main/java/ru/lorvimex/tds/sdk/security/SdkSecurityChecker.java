/*
 * Runs three device checks in a fixed order (root, then emulator, then an attached debugger) and
 * appends a warning to a public list for each check that fires. Root and emulator warnings carry
 * HIGH severity and the debugger warning MEDIUM. The list is never cleared, so it must be read
 * after checkSecurity, and each extra call appends the same warnings again.
 */
package ru.lorvimex.tds.sdk.security;

import android.content.Context;
import android.os.Build;
import android.os.Debug;

import java.util.ArrayList;
import java.util.List;

import pc.RootChecker;

import t4.SecurityWarning;

import unnamed.DeviceSecurityWarning;

public class SdkSecurityChecker {


    public final List<DeviceSecurityWarning> warnings = new ArrayList<>();


    /**
     * Check device security
     */
    public void checkSecurity(final Context applicationContext) {

        if (new RootChecker(applicationContext).isJailbroken()) {
            warnings.add(
                    new DeviceSecurityWarning(
                            DeviceSecurityWarning.Kind.DEVICE_JAILBROKEN,
                            "The device is jailbroken",
                            SecurityWarning.Severity.HIGH));
        }

        final boolean isEmulator;
        final String buildFingerPrint = Build.FINGERPRINT;

        // The first bracketed group matches only when all six stock Google emulator properties
        // hold together, while every other term fires on its own, so a fingerprint starting with
        // generic is enough. The QC_Reference_Phone board counts only when the manufacturer is not
        // Xiaomi, since && binds tighter than ||.
        if ((buildFingerPrint.startsWith("google/sdk_gphone_")
                && buildFingerPrint.endsWith(":user/release-keys")
                && Build.MANUFACTURER.equals("Google")
                && Build.PRODUCT.startsWith("sdk_gphone_")
                && Build.BRAND.equals("google")
                && Build.MODEL.startsWith("sdk_gphone_"))
                || buildFingerPrint.startsWith("generic")
                || buildFingerPrint.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || "QC_Reference_Phone".equals(Build.BOARD) && !"Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.HOST.startsWith("Build")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.equals("google_sdk")
                || "1".equals(System.getProperty("ro.kernel.qemu"))) {

            isEmulator = true;
        } else {
            isEmulator = false;
        }

        if (isEmulator) {
            warnings.add(
                    new DeviceSecurityWarning(
                            DeviceSecurityWarning.Kind.RUNNING_IN_EMULATOR,
                            "An emulator has been used to run the application",
                            SecurityWarning.Severity.HIGH));
        }

        // Checked only at call time, so a debugger attached later produces no warning.
        if (Debug.isDebuggerConnected()) {
            warnings.add(
                    new DeviceSecurityWarning(
                            DeviceSecurityWarning.Kind.DEBUGGER_ATTACHED,
                            "The debugger is attached to the application",
                            SecurityWarning.Severity.MEDIUM));
        }
    }
}
