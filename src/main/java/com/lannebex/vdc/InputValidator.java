/*
 * Checks the arguments of each monitoring call and returns true only when every check passes. Each
 * method chains Contract checks with &&, so evaluation stops at the first failing check and the
 * later checks are skipped. Parameters that take part in no check, such as timeMs in
 * playbackProgress or recordingId and localMetadata in playbackRequest, are accepted as given.
 */
package com.lannebex.vdc;

import java.util.Map;

class InputValidator {
    private final static String TAG = "InputValidator";

    static boolean applicationStatus(
            Monitor.AreaType areaType,
            Monitor.AppStatus appStatus,
            int reportCode) {
        // The first argument of each check is the name under which Contract reports the field.
        // Some of these names differ from the parameter name.
        return Contract.checkNotNull("areaType", areaType) &&
               Contract.checkNotNull("appStatus", appStatus) &&
               Contract.checkPositive("reportCode", reportCode);
    }

    static boolean playbackProgress(
            long timeMs,
            long expectedPlayTime,
            long indicatedAudioRate,
            long observedAudioRate,
            long indicatedVideoRate,
            long observedVideoRate,
            Monitor.StreamType streamType,
            long nominal,
            long observed) {
        // timeMs is not checked here. All rates and the nominal and observed values must pass the
        // unsigned-int check, and streamType must be set.
        return Contract.checkUIntApplicable("expectedPlayTime", expectedPlayTime) &&
               Contract.checkUIntApplicable("indicatedAudioRate", indicatedAudioRate) &&
               Contract.checkUIntApplicable("observedAudioRate", observedAudioRate) &&
               Contract.checkUIntApplicable("indicatedVideoRate", indicatedVideoRate) &&
               Contract.checkUIntApplicable("observedVideoRate", observedVideoRate) &&
               Contract.checkNotNull("streamType", streamType) &&
               Contract.checkUIntApplicable("nominal", nominal) &&
               Contract.checkUIntApplicable("observed", observed);
    }

    static boolean dataLoadStarting(
            Monitor.IdentifiedType identifiedType,
            String identifier,
            Monitor.MediaType mediaType,
            String recordingId,
            Map<Monitor.GenericAttributeKey,String> genericAttributes) {
        // recordingId is not checked. The attribute map goes straight to key validation without
        // the separate null check that genericAttributesChange makes.
        return Contract.checkNotNull("identifiedType", identifiedType) &&
               Contract.checkNotEmpty("identifier", identifier) &&
               Contract.checkNotNull("mediaType", mediaType) &&
               Contract.genericAttributesKeysValidated(genericAttributes);
    }

    @Deprecated
    static boolean dataStarting(
            String url,
            Monitor.DeliveryType deliveryType){
        // Validates only the URL and the delivery type, and reports the delivery type under the
        // name "method".
        return Contract.checkNotEmpty("url", url) &&
                Contract.checkNotNull("method", deliveryType);
    }

    static boolean dataLoadError(
            Monitor.LoadErrorType errorType,
            long reason) {
        // The error type is reported under the name "type", and the reason must pass the
        // unsigned-int check.
        return Contract.checkNotNull("type", errorType) &&
               Contract.checkUIntApplicable("reason", reason);
    }

    static boolean contentReadyToPlay(
            long secondsUntilExpiry) {
        // Reported under expiryTimeSecs rather than under the parameter name.
        return Contract.checkUIntApplicable("expiryTimeSecs", secondsUntilExpiry);
    }

    static boolean playbackRequest(
            Monitor.IdentifiedType identifiedType,
            String identifier,
            Monitor.DeliveryType deliveryType,
            Monitor.MediaType mediaType,
            Monitor.StreamType streamType,
            Monitor.StartCause startCause,
            String recordingId,
            String consumptionMethod,
            Map<Monitor.GenericAttributeKey,String> genericAttributes,
            Map<String,String> localMetadata) {
        // The null check on mediaType runs before mediaType.getValue(), and && short-circuits, so
        // a null media type fails the check instead of throwing. IDLE is rejected as a requested
        // media type, and consumptionMethod takes part in no check.
        return Contract.checkNotNull("identifiedType", identifiedType) &&
               Contract.checkNotEmpty("identifier", identifier) &&
               Contract.checkNotNull("method", deliveryType) &&
               Contract.checkNotNull("mediaType", mediaType) &&
               Contract.checkNot("mediaType", mediaType.getValue(), Monitor.MediaType.IDLE.getValue()) &&
               Contract.checkNotNull("streamType", streamType) &&
               Contract.checkNotNull("startCause", startCause) &&
               Contract.genericAttributesKeysValidated(genericAttributes);
    }

    static boolean playbackConsumptionMethodChange(
            long timeMs,
            String consumptionMethod) {
        // Only the consumption method string is checked; timeMs is accepted as given.
        return Contract.checkNotEmpty("consumptionMethod", consumptionMethod);
    }

    static boolean playbackStartedVideo(
            long timeMs,
            long playbackWidth,
            long playbackHeight) {
        // The resolution is validated before the timestamp, which must pass the positive check.
        return Contract.playbackResolutionValidated(playbackWidth, playbackHeight) &&
               Contract.checkPositive("timeMs", timeMs);
    }

    static boolean playbackStarted(
            long timeMs,
            Monitor.StartCause startCause,
            int playbackWidth,
            int playbackHeight,
            String audioLanguage) {
        // audioLanguage takes part in no check.
        return Contract.checkNotNull("startCause", startCause) &&
               Contract.playbackResolutionValidated(playbackWidth, playbackHeight) &&
               Contract.checkPositive("timeMs", timeMs);
    }

    static boolean playbackMetadataChange(
            long timeMs,
            Map<String,String> localMetadata) {
        // Only requires the map to be non-null; its entries are not inspected.
        return Contract.checkNotNull("metadata", localMetadata);
    }

    static boolean playbackStopped(
            long timeMs,
            Monitor.EndCause endCause) {
        return Contract.checkNotNull("endCause", endCause) &&
               Contract.checkPositive("timeMs", timeMs);
    }

    static boolean playbackErrorReport(
            int errorReason,
            Monitor.StreamType streamType,
            Monitor.PlaybackErrorType playbackErrorType,
            int count) {
        // errorReason takes part in no check, while count must pass the positive check.
        return Contract.checkNotNull("streamType", streamType) &&
               Contract.checkNotNull("playbackErrorType", playbackErrorType) &&
               Contract.checkPositive("count", count);
    }

    static boolean playbackResolutionChange(
            long timeMs,
            long playbackWidth,
            long playbackHeight) {
        return Contract.playbackResolutionValidated(playbackWidth, playbackHeight) &&
               Contract.checkPositive("timeMs", timeMs);
    }

    @Deprecated
    static boolean metadataIdentity(
            String identity,
            Monitor.MediaType defaultMediaType,
            boolean audioExpected,
            boolean videoExpected) {
        // The identity string is reported as referenceCode, and the two expectation flags are not
        // checked.
        return Contract.checkNotEmpty("referenceCode", identity) &&
               Contract.checkNotNull("type", defaultMediaType);
    }

    static boolean directEvent(
            int eventCode,
            long data0,
            long data1,
            long data2,
            long data3,
            Monitor.Severity severity) {
        // severity takes part in no check. Each of the four data values must pass the unsigned-int
        // check.
        return Contract.checkPositive("code", eventCode) &&
                Contract.checkUIntApplicable("data0", data0 ) &&
                Contract.checkUIntApplicable("data1", data1 ) &&
                Contract.checkUIntApplicable("data2", data2 ) &&
                Contract.checkUIntApplicable("data3", data3 );
    }

    static boolean profileSet(
            String key,
            String value,
            Monitor.ProfileSetType setType,
            Monitor.ProfileDataType dataType,
            Monitor.ProfilePrivacyType privacyType) {
        // The key and the value must both be non-empty, and all three profile enums must be set.
        return Contract.checkNotEmpty("key", key) &&
               Contract.checkNotEmpty("value", value) &&
               Contract.checkNotNull("setType", setType) &&
               Contract.checkNotNull("dataType", dataType) &&
               Contract.checkNotNull("privacyType", privacyType);
    }

    static boolean profileGet(
            String key,
            Monitor.OnProfileGetListener listener) {
        return Contract.checkNotEmpty("key", key) &&
               Contract.checkNotNull("listener", listener);
    }

    static boolean genericAttributesChange(Map<Monitor.GenericAttributeKey, String> genericAttributes) {
        // The null check comes first, so key validation runs only after it passes.
        return Contract.checkNotNull("genericAttributes", genericAttributes) &&
               Contract.genericAttributesKeysValidated(genericAttributes);
    }
}
