package com.zendavel.qnapauthenticator.main;

/**
 * Stateless policy deciding how to handle an externally invoked launch
 * intent that carries OTP-related content.
 */
final class ExternalIntentGuard
{
    private ExternalIntentGuard() {
    }

    /** Outcome classification for a launch intent. */
    enum Action {
        /** Proceed with normal processing. */
        ALLOW,
        /** Reject without notifying the user. */
        REJECT_SILENT,
        /** Reject; used for an external intent with the "otpauth" scheme. */
        REJECT_NOTIFY
    }

    /**
     * Classifies a launch intent:
     *   1. not external                          -> ALLOW
     *   2. "otpauth" scheme                      -> REJECT_NOTIFY
     *   3. QR code, manual OTP or import content -> REJECT_SILENT
     *   4. anything else                         -> ALLOW
     */
    static Action resolveOtpAction(boolean isExternal,
                                   String scheme,
                                   boolean hasQrCodeContent,
                                   boolean hasManualOtp,
                                   boolean hasImportAction)
    {
        // Order matters: the scheme check comes before the content flags. An external "otpauth"
        // intent that also carries QR content gets REJECT_NOTIFY, not REJECT_SILENT.
        if (!isExternal) return Action.ALLOW;
        // A null scheme fails this check and falls through to the content flags.
        if ("otpauth".equals(scheme)) return Action.REJECT_NOTIFY;
        if (hasQrCodeContent || hasManualOtp || hasImportAction) return Action.REJECT_SILENT;
        return Action.ALLOW;
    }
}
