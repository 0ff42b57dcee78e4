/*
 * Declares the contract for a monitor that reports media playback, data loading and app status
 * events, plus the codes those reports carry. Most coded enums pair each constant with a fixed int
 * from getValue. In several of them that int is not the ordinal, so code that serialises or looks
 * up a constant must use getValue. Report methods return Status and come in overload families that
 * differ by a trailing timestampMillis, a leading streamHandle or a trailing dwlListId. A
 * Parcelable holds one profile lookup result and is handed back through OnProfileGetListener.
 */
package com.lannebex.vdc;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;
import java.util.TreeMap;

/**
 * As members of an interface, every nested enum, class and interface below is implicitly public
 * and static, so callers reach them as Monitor.StartCause and so on without an implementing
 * instance.
 */
public interface Monitor {
	// ========================================
	// TV INSIGHTS SDK ENUMS
	// ========================================

	enum Status {
		/**
		 * Status is what the report methods return. Unlike the enums that follow, it has no
		 * getValue, so a constant is identified only by name() or ordinal().
		 */
		OK,
		NO_COMMS,
		ERROR
	}

	/**
	 * For every constant here the code is the ordinal minus one. For example, REMOTE_USER_INPUT
	 * has ordinal 8 and value 7, and UNKNOWN has ordinal 0 and value -1. Send getValue, not
	 * ordinal(), because the two differ by one throughout.
	 */
	enum StartCause {
		UNKNOWN(-1),                        // Unknown cause
		INT_AUTO_VIEWING(0),                // Automatic start during viewing
		INT_AUTO_RECORDING(1),              // Automatic start during recording
		INT_AUTO_STARTUP(2),                // Automatic start of a default or last viewed channel
		INT_AUTO_SERVICE(3),                // Automatic start of an operator push service
		INT_AUTO_APPLICATION(4),            // Automatic start by an application
		INT_AUTO_OTHER(5),                  // Automatic start by another service or function (e.g. App prefetch)

		INT_AUTO_RETRY(6),                  // Automated retry such as ECM with a different key or other issue resolution

		REMOTE_USER_INPUT(7),               // Remote control triggered channel change
		REMOTE_USER_UPDOWN(8),              // Remote control triggered up/down in channel list
		REMOTE_USER_FAVOURITE(9),           // Remote control triggered favourite channel in list
		REMOTE_USER_CHANNEL(10),            // Remote control triggered channel selection from main menu
		REMOTE_USER_BANNER(11),             // Remote control triggered channel selection from banner
		REMOTE_USER_GUIDE(12),              // Remote control triggered channel selection from guide
		REMOTE_USER_OTHER(13),              // Remote control triggered other means

		APP_USER_INPUT(14),                 // Application triggered by user from remote control triggered channel change
		APP_USER_UPDOWN(15),                // Application triggered by user from up/down in channel list
		APP_USER_FAVOURITE(16),             // Application triggered by user from favourite channel in list
		APP_USER_CHANNEL(17),               // Application triggered by user from channel selection from main menu
		APP_USER_BANNER(18),                // Application triggered by user from channel selection from banner
		APP_USER_GUIDE(19),                 // Application triggered by user from channel selection from guide
		APP_USER_OTHER(20),                 // Application triggered by user from another means

		PANEL_USER_INPUT(21),               // Panel triggered by user from remote control triggered channel change
		PANEL_USER_UPDOWN(22),              // Panel triggered by user from up/down in channel list
		DEVICE_AUTO_OTHER(23);              // Device automatically triggered from another means (shutdown/pause etc)

		/**
		 * Holds the int code set by the constructor; it is final, so each constant's code is fixed
		 * for the life of the class.
		 */
		private final int value;

		StartCause(final int newValue) {
			value = newValue;
		}

		/**
		 * Returns the code as declared, including -1 for UNKNOWN, so consumers must accept a
		 * negative result.
		 */
		public int getValue() {
			return value;
		}
	}

	/**
	 * Coded the same way as StartCause, with UNKNOWN at -1 and each later constant one above the
	 * one before it. For example, TERMINATED_BY_START has ordinal 6 and value 5.
	 */
	enum EndCause {
		UNKNOWN(-1),                        // Unknown cause
		UPDOWN(0),                          // User used up or down command on the remote control
		CALL(1),                            // A call was received so the stream was shut down
		END_OF_ASSET(2),                    // The asset ended naturally, so the stream shut down
		TERMINATED_BY_USER(3),              // The user terminated the stream (i.e. exit button)
		TERMINATED_BY_APP(4),               // The platform software terminated the stream (i.e. another playback is started. app caused the stop)
		TERMINATED_BY_START(5);             // A new start request beat this in the queue

		private final int value;

		EndCause(final int newValue) {
			value = newValue;
		}

		/**
		 * Returns the declared code. Constructing an EndCause from an int therefore means
		 * searching values() for a matching getValue rather than indexing by the int.
		 */
		public int getValue() {
			return value;
		}
	}

	/**
	 * Here value equals ordinal for every constant, and UNKNOWN is the highest code, 10, rather
	 * than -1 as in StartCause or EndCause.
	 */
	enum PlaybackErrorType {
		PLAYER_SPECIFIC_CODE(0),
		FRAME_ERROR(1),
		FRAME_LOSS(2),
		UNDERFLOW(3),                       // Player reported buffer is getting low
		OVERFLOW(4),
		NO_ECM_SECTION(5),
		NO_EMM_SECTION(6),
		CONTROL_WORD_ERROR(7),
		KEY_FAILURE(8),
		DESCRAMBLER_ERROR(9),
		UNKNOWN(10);                        // Used when the customer has a code but does not know what it means

		private final int value;

		PlaybackErrorType(final int newValue) {
			value = newValue;
		}

		/**
		 * Returns the declared code. PLAYER_SPECIFIC_CODE is 0, so a zero code is a real constant,
		 * not an unset marker.
		 */
		public int getValue() {
			return value;
		}
	}

	/**
	 * Codes are out of declaration order. UNKNOWN, 0, and IDLE, 4, come after BROADCAST_CHANNEL,
	 * 6, so IDLE has ordinal 6 but value 4, and NETWORK_PVR has ordinal 3 but value 5. Mapping an
	 * int back to a constant must compare getValue and cannot index values().
	 */
	enum MediaType {
		LINEAR_CHANNEL(1),
		ON_DEMAND(2),
		PVR(3),
		NETWORK_PVR(5),
		BROADCAST_CHANNEL(6),

		@Deprecated
		UNKNOWN(0),

		IDLE(4);

		private final int value;

		MediaType(final int newValue) {
			value = newValue;
		}

		/**
		 * Returns the declared code, which for this enum is the only reliable wire value because
		 * ordinals do not follow the code order.
		 */
		public int getValue() {
			return value;
		}
	}

	/**
	 * Codes are -1, 0 and 1 in declaration order, so the value is the ordinal minus one.
	 */
	enum IdentifiedType {
		UNKNOWN(-1),        // Used for when the customer has marked something as having no identity
		REFERENCE(0),       // A simple reference
		URL(1);             // A URL or URI (RFC3986)

		private final int value;

		IdentifiedType(final int newValue) {
			value = newValue;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Value equals ordinal for all three constants. AUDIO_VIDEO is its own code, 2, not a
	 * combination of AUDIO and VIDEO.
	 */
	enum StreamType {
		AUDIO(0),
		VIDEO(1),
		AUDIO_VIDEO(2);

		private final int value;

		StreamType(final int newValue) {
			value = newValue;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Codes run from -1 for UNKNOWN to 2 for FILE in declaration order, so the value is the
	 * ordinal minus one.
	 */
	enum DeliveryType {
		UNKNOWN(-1),        // Used when the delivery type is known to be unknown or is not yet set
		STREAM(0),          // Streaming delivery (i.e. Manifest will expire after some time)
		DOWNLOAD(1),        // Downloading delivery (i.e. Using a download client to copy a large file)
		FILE(2);            // A file (i.e. a file either from storage or from a network (an HTTPS operation))

		private final int value;

		DeliveryType(final int newValue) {
			value = newValue;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Value equals ordinal for every constant. This type is passed as errorType to the
	 * dataLoadError overloads below.
	 */
	enum LoadErrorType {
		SERVER_RESPONSE(0),         // i.e. 404 etc
		NO_CONNECTION(1),           // i.e. Timeout or other connection error
		USER_ABORT(2),
		SYSTEM_RESOURCE(3),         // i.e. No space left on device
		DATA_OVERRUN(4),
		DATA_UNDERRUN(5),
		OTHER(6);

		private final int value;

		LoadErrorType(final int newValue) {
			value = newValue;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Value equals ordinal. It is paired with AreaType in applicationStatus and is a separate type
	 * from Status, although both have an ERROR constant.
	 */
	enum AppStatus {
		ACTIVE(0),          // Used for when the application is active, ready for interaction
		INACTIVE(1),        // Used for when the application is sleeping
		ERROR(2),           // Used for when the application has suffered an error as part of its operation
		NO_CONNECTION(3),   // Used for when the application could not get the network connection it needed
		PREPARING(4);       // Used for when the application is preparing to be active

		private final int value;

		AppStatus(final int newValue) {
			value = newValue;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * The eight named areas hold codes 0 to 7, and GENERIC1 to GENERIC24 follow at 8 to 31, so
	 * GENERICn has code n plus 7. For example, GENERIC24 is 31.
	 */
	enum AreaType {
		EPG(0),
		VOD_PORTAL(1),
		SEARCH(2),
		SETTINGS(3),
		CORE_UI(4),
		LOGIN(5),
		UPGRADE(6),
		ROLLBACK(7),
		GENERIC1(8),
		GENERIC2(9),
		GENERIC3(10),
		GENERIC4(11),
		GENERIC5(12),
		GENERIC6(13),
		GENERIC7(14),
		GENERIC8(15),
		GENERIC9(16),
		GENERIC10(17),
		GENERIC11(18),
		GENERIC12(19),
		GENERIC13(20),
		GENERIC14(21),
		GENERIC15(22),
		GENERIC16(23),
		GENERIC17(24),
		GENERIC18(25),
		GENERIC19(26),
		GENERIC20(27),
		GENERIC21(28),
		GENERIC22(29),
		GENERIC23(30),
		GENERIC24(31);

		private final int value;

		AreaType(final int newValue) {
			value = newValue;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Value equals ordinal. This is the only argument getStreamHandle takes.
	 */
	enum StreamFunction {
		DOWNLOAD_ONLY(0),
		PLAYBACK_ONLY(1),
		DOWNLOAD_AND_PLAYBACK(2);

		private final int value;

		StreamFunction(final int newValue) {
			value = newValue;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Each constant carries two flags that define two alternative sets of required metadata keys.
	 * Set A is PROGRAMME_LABEL and RUNTIME. Set B is RUNTIME, ALBUM, ARTIST, TRACK and
	 * TRACK_NUMBER. Constant names double as the expected map keys.
	 */
	enum MetadataType1 {
		PROGRAMME_LABEL(true, false),
		RUNTIME(true, true),                // Video & object duration in milliseconds.
		COUNTRY_OF_ORIGIN(false, false),
		LANGUAGE(false, false),             // ISO 639 alpha-2 format
		GENRE(false, false),
		SYNOPSIS(false, false),
		PARENTAL_RATING(false, false),
		SERIES_NUMBER(false, false),
		EPISODE_NUMBER(false, false),
		EPISODE_LABEL(false, false),        // Audio & object label only.
		URL(false, false),                  // Audio & object URL only
		ALBUM(false, true),
		ARTIST(false, true),
		TRACK(false, true),
		TRACK_NUMBER(false, true);

		/**
		 * Membership in set A, as read by the first pass of hasMandatoryFields.
		 */
		private final boolean mandatory;
		/**
		 * Membership in set B, as read by the fallback pass of hasMandatoryFields.
		 */
		private final boolean mandatoryB;

		/**
		 * The first argument is stored in the field named mandatory, so isMandatory reports set A.
		 */
		MetadataType1(boolean mandatoryA, boolean mandatoryB) {
			this.mandatory = mandatoryA;
			this.mandatoryB = mandatoryB;
		}

		public boolean isMandatory() {
			return mandatory;
		}

		public boolean isMandatoryB() {
			return mandatoryB;
		}

		/**
		 * Compares key with each constant name ignoring case, so "runtime" and "RunTime" both
		 * return true. A null key returns false, because equalsIgnoreCase(null) is false.
		 */
		public static boolean containKey(String key) {
			boolean result = false;
			for (MetadataType1 item : MetadataType1.values()) {
				if (item.toString().equalsIgnoreCase(key)) {
					result = true;
					break;
				}
			}
			return result;
		}

		/**
		 * Returns true when the map's keys cover all of set A, or else all of set B. Only key
		 * presence counts, so a key mapped to an empty or null value still satisfies the check.
		 */
		public static boolean hasMandatoryFields(Map<String, String> sourceMetadataMap) {
			boolean result = false;
			boolean hasEntries;
			// A null map throws NullPointerException here, before any check runs.
			int size = sourceMetadataMap.size();
			// An empty map leaves result false and skips both passes, so it never counts as
			// complete.
			if (size > 0) {
				hasEntries = true;
			} else {
				hasEntries = false;
			}
			if (hasEntries) {
				result = true;
				// Copying into a tree map with a case-insensitive comparator makes the lookups
				// below match keys in any case. Keys that differ only in case collapse into one
				// entry. A null key in the source throws from the comparator during putAll.
				TreeMap<String, String> metadataMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				metadataMap.putAll(sourceMetadataMap);
				// First pass: it stops at the first set A key that is missing. For example,
				// {"Programme_Label", "runtime"} passes and the method returns true.
				for (MetadataType1 s : MetadataType1.values()) {
					String key = s.toString();
					if (s.isMandatory()) {
						// Because the map compares case-insensitively, either lookup also finds
						// mixed-case keys, so the two calls give the same answer.
						if (!metadataMap.containsKey(key.toLowerCase()) && !metadataMap.containsKey(key.toUpperCase())) {
							result = false;
							break;
						}
					}
				}
				// Fall back to the second set of mandatory fields
				if (!result) {
					// Fallback pass over set B, run only when set A failed. For example,
					// {"RUNTIME", "ALBUM", "ARTIST", "TRACK", "TRACK_NUMBER"} lacks
					// PROGRAMME_LABEL and fails set A, but it passes here.
					result = true;
					for (MetadataType1 s : MetadataType1.values()) {
						String key = s.toString();
						if (s.isMandatoryB()) {
							if (!metadataMap.containsKey(key.toLowerCase()) && !metadataMap.containsKey(key.toUpperCase())) {
								result = false;
								break;
							}
						}
					}
				}
			}
			// The result is true only if one of the two passes left it true.
			return result;
		}
	}

	/**
	 * A single set of required keys, FULL_LABEL and SHORT_LABEL. EPG_DIGITS is an allowed key that
	 * is not required.
	 */
	enum MetadataType2 {
		FULL_LABEL(true),
		SHORT_LABEL(true),
		EPG_DIGITS(false);

		private final boolean mandatory;

		MetadataType2(boolean mandatory) {
			this.mandatory = mandatory;
		}

		public boolean isMandatory() {
			return mandatory;
		}

		/**
		 * This is a case-insensitive name match, as in MetadataType1.containKey. A null or
		 * unrecognised key returns false.
		 */
		public static boolean containKey(String key) {
			boolean result = false;
			for (MetadataType2 item : MetadataType2.values()) {
				if (item.toString().equalsIgnoreCase(key)) {
					result = true;
					break;
				}
			}
			return result;
		}

		/**
		 * Returns true only for a non-empty map containing both FULL_LABEL and SHORT_LABEL. There
		 * is no fallback set, and values are not examined.
		 */
		public static boolean hasMandatoryFields(Map<String, String> sourceMetadataMap) {
			boolean result = false;
			boolean hasEntries;
			// A null map throws NullPointerException here, and an empty map yields false.
			int size = sourceMetadataMap.size();
			if (size > 0) {
				hasEntries = true;
			} else {
				hasEntries = false;
			}
			if (hasEntries) {
				result = true;
				for (MetadataType2 s : MetadataType2.values()) {
					String key = s.toString();
					if (s.isMandatory()) {
						// This lookup uses the caller's map as given, so a key counts only when
						// written all upper case or all lower case. "Full_Label" is not found
						// here, even though containKey accepts it.
						if (!sourceMetadataMap.containsKey(key.toUpperCase()) && !sourceMetadataMap.containsKey(key.toLowerCase())) {
							result = false;
							break;
						}
					}
				}
			}
			return result;
		}
	}

	/**
	 * Each level's id is its level number shifted left 16 bits. For example, WARNING is 4 << 16 =
	 * 0x040000 = 262144. Lower ids mean more severe levels, from EMERGENCY at 0 to DEBUG at
	 * 0x070000, with CLEARANCE after them at 0x080000.
	 */
	enum Severity {
		EMERGENCY(0x000000),            // System is unusable
		ALERT(0x010000),                // Action must be taken immediately
		CRITICAL(0x020000),             // Critical conditions
		ERROR(0x030000),                // Error conditions
		WARNING(0x040000),              // Warning conditions
		NOTICE(0x050000),               // Normal but significant condition
		INFO(0x060000),                 // Informational
		DEBUG(0x070000),                // Debug-level messages
		CLEARANCE(0x080000),

		/**
		 * UNKNOWN uses 0x7FFFFFFF, which is Integer.MAX_VALUE, so it sorts after every defined
		 * level when ids are compared numerically.
		 */
		UNKNOWN(0x7FFFFFFF);            // The event type is unable to be determined

		/**
		 * Equals UNKNOWN.getId(). It is package-private, so only code in this package can use it
		 * to test an id without going through the enum.
		 */
		static final int UNKNOWN_ID = 0x7FFFFFFF;
		private int id;

		Severity(final int newId) {
			id = newId;
		}

		/**
		 * Returns the shifted id, not a level number. Dividing by 0x10000 recovers the level, for
		 * example 0x030000 gives 3 for ERROR.
		 */
		public int getId() {
			return id;
		}
	}

	/**
	 * Carries one profile lookup result across a Parcel: key, value, type, lastModified, appId and
	 * a success flag. It is passed to OnProfileGetListener.onSuccess.
	 */
	class ProfileGetResponseParcelable implements Parcelable {
		/**
		 * Defaults to false and has no public setter, so outside this package it changes only when
		 * read back from a Parcel.
		 */
		boolean success = false;
		ProfileDataType type;
		String key;
		Object value;
		long lastModified;
		String appId;

		/**
		 * Leaves type, key, value and appId null and lastModified 0 until the setters fill them.
		 */
		public ProfileGetResponseParcelable() {
		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them. Reordering either method
		 * without the other shifts every later read onto the wrong bytes.
		 */
		protected ProfileGetResponseParcelable(Parcel in) {
			key = in.readString();
			// readValue can return any type that writeValue accepted on the writing side, so
			// callers of getValue must check the runtime type.
			value = in.readValue(Object.class.getClassLoader());
			int tmpType = in.readInt();
			// -1 restores a null type. Any other int is taken as an index into
			// ProfileDataType.values(), so both sides must share the same constant order.
			type = tmpType == -1 ? null : ProfileDataType.values()[tmpType];
			lastModified = in.readLong();
			appId = in.readString();
			// The success flag travels as one byte, where any non-zero byte reads as true.
			success = in.readByte() != 0;
		}

		/**
		 * Android finds this by the field name CREATOR to rebuild instances and arrays from a
		 * Parcel, so it must stay public static and keep that name.
		 */
		public static final Creator<ProfileGetResponseParcelable> CREATOR = new Creator<ProfileGetResponseParcelable>() {
			@Override
			public ProfileGetResponseParcelable createFromParcel(Parcel in) {
				return new ProfileGetResponseParcelable(in);
			}

			@Override
			public ProfileGetResponseParcelable[] newArray(int size) {
				return new ProfileGetResponseParcelable[size];
			}
		};

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public ProfileDataType getType() {
			return type;
		}

		/**
		 * Takes a constant name, not a ProfileDataType. valueOf is case-sensitive, so "number" or
		 * null throws, and the catch then sets STRING. For example, setType("LIST") stores LIST,
		 * while setType("list") stores STRING.
		 */
		public void setType(String type) {
			try {
				this.type = ProfileDataType.valueOf(type);
			} catch (Exception ignored) {
				this.type = ProfileDataType.STRING;
			}
		}

		public long getLastModified() {
			return lastModified;
		}

		public void setLastModified(long lastModified) {
			this.lastModified = lastModified;
		}

		public String getAppId() {
			return appId;
		}

		public void setAppId(String appId) {
			this.appId = appId;
		}

		@Override
		public int describeContents() {
			// Returns 0 because none of the written fields is a file descriptor.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(key);
			// writeValue accepts only types that Parcel knows how to write and throws a
			// RuntimeException for others, so setValue should be given such a type.
			dest.writeValue(value);
			// Writes the ordinal, not the name. Inserting or reordering ProfileDataType constants
			// changes what an existing int decodes to.
			dest.writeInt(type == null ? -1 : type.ordinal());
			dest.writeLong(lastModified);
			dest.writeString(appId);
			dest.writeByte((byte) (success ? 1 : 0));
		}
	}

	/**
	 * Callback for a profile lookup. onSuccess receives the filled parcelable, while onError
	 * carries no detail, so callers cannot tell failure kinds apart.
	 */
	interface OnProfileGetListener {
		void onSuccess(ProfileGetResponseParcelable profileGetResponseParcelable);

		void onError();
	}

	/**
	 * Keys of the map passed to login. This enum has no int codes, so constants are identified by
	 * name or ordinal only.
	 */
	enum LoginAttribute {
		SUBSCRIBER_ID,
		ENCODE_SUBSCRIBER_ID,
		PLAYER_TYPE,
		PLAYER_VERSION,
		APP_VERSION,
		GD_OPERATOR_CODE,
		MIRIMON_URL,
		@Deprecated
		MIRIMON_SERVER,
		USER_ID,
		ENCODE_USER_ID,
		GDPR_CONSENT,
		APP_ID,
		USER_TYPE,
		DEVICE_ID
	}

	/**
	 * Its ordinals are written into ProfileGetResponseParcelable's Parcel, so inserting a constant
	 * anywhere but the end changes how existing ints decode.
	 */
	enum ProfileDataType {
		NUMBER,
		STRING,
		LIST,
		DATE,
		URL,
		BLOB
	}

	enum ProfileSetType {
		WRITE_ONCE,
		KEEP_HISTORY,
		IGNORE_HISTORY,
		ADD_NUMBER,
		APPEND
	}

	enum ProfilePrivacyType {
		SECRET,
		PRIVATE,
		SHARED,
		PUBLIC
	}

	/**
	 * The enum used to identify a custom contextual data item.
	 */
	enum GenericAttributeKey {
		/**
		 * The key = 0
		 */
		KEY_0(0),

		/**
		 * The key = 1
		 */
		KEY_1(1),

		/**
		 * The key = 2
		 */
		KEY_2(2),

		/**
		 * The key = 3
		 */
		KEY_3(3),

		/**
		 * The key = 4
		 */
		KEY_4(4);

		/**
		 * Here value equals ordinal, 0 to 4. The constants key the attributeMap argument of
		 * genericAttributesChange, dataLoadStarting and playbackRequest.
		 */
		private final int value;

		GenericAttributeKey(final int newValue) {
			value = newValue;
		}

		public int getValue() {
			return value;
		}
	}

	// ========================================
	// TV INSIGHTS SDK SPI METHODS
	// ========================================

	void init(Application application);

	String getUid();

	/**
	 * The no-argument overload passes no LoginAttribute values. The map overload accepts Object
	 * values keyed by LoginAttribute.
	 */
	Status login();

	Status login(final Map<LoginAttribute, Object> params);

	Status logout();

	Status genericAttributesChange(final Map<GenericAttributeKey, String> attributeMap);

	/**
	 * Same as genericAttributesChange but scoped to one stream through an int handle of the kind
	 * getStreamHandle returns.
	 */
	Status genericAttributesChangeWithStreamHandle(final int streamHandle, final Map<GenericAttributeKey, String> attributeMap);

	/**
	 * Returns an int handle for the given StreamFunction. The WithStreamHandle methods take the
	 * same int type as their streamHandle argument.
	 */
	int getStreamHandle(final StreamFunction function);

	/**
	 * Takes back a handle of the kind getStreamHandle returns and returns nothing, so the caller
	 * gets no Status from it.
	 */
	void freeStreamHandle(final int streamHandle);

	/**
	 * Each of dataOverrun and dataUnderrun has two overloads: with and without an explicit
	 * timestampMillis.
	 */
	Status dataOverrun(final DeliveryType deliveryType);

	Status dataOverrun(final DeliveryType deliveryType, final long timestampMillis);

	Status dataUnderrun(final DeliveryType deliveryType);

	Status dataUnderrun(final DeliveryType deliveryType, final long timestampMillis);

	/**
	 * The attributeMap uses GenericAttributeKey keys and String values, and the second overload
	 * adds timestampMillis as the last argument.
	 */
	Status dataLoadStarting(final IdentifiedType identifiedType,
							final String identifier,
							final MediaType mediaType,
							final String filename,
							final Map<GenericAttributeKey, String> attributeMap);

	Status dataLoadStarting(final IdentifiedType identifiedType,
							final String identifier,
							final MediaType mediaType,
							final String filename,
							final Map<GenericAttributeKey, String> attributeMap,
							final long timestampMillis);

	/**
	 * Reports the server by both host name and IP as separate strings.
	 */
	Status dataLoadServer(final String host,
						  final String ip);

	Status dataLoadServer(final String host,
						  final String ip,
						  final long timestampMillis);

	Status dataLoadStartingWithStreamHandle(final IdentifiedType identifiedType,
											final String identifier,
											final int streamHandle,
											final MediaType mediaType,
											final String filename,
											final Map<GenericAttributeKey, String> attributeMap);

	Status dataLoadStartingWithStreamHandle(final IdentifiedType identifiedType,
											final String identifier,
											final int streamHandle,
											final MediaType mediaType,
											final String filename,
											final Map<GenericAttributeKey, String> attributeMap,
											final long timestampMillis);

	Status dataLoadServerWithStreamHandle(final int streamHandle,
										  final String host,
										  final String ip);

	Status dataLoadServerWithStreamHandle(final int streamHandle,
										  final String host,
										  final String ip,
										  final long timestampMillis);

	Status dataLoadCompleteWithStreamHandle(final int streamHandle);

	Status dataLoadCompleteWithStreamHandle(final int streamHandle, final long timestampMillis);

	/**
	 * The no-handle variants of dataLoadComplete take no identifier, so they cannot name which
	 * load finished when several run at once.
	 */
	Status dataLoadComplete();

	Status dataLoadComplete(final long timestampMillis);

	/**
	 * The four-argument overload adds dwlListId after timestampMillis.
	 */
	Status dataLoadErrorWithStreamHandle(final int streamHandle,
										 final LoadErrorType errorType,
										 final long timestampMillis);

	Status dataLoadErrorWithStreamHandle(final int streamHandle,
										 final LoadErrorType errorType,
										 final long timestampMillis,
										 final long dwlListId);

	Status dataLoadError(final LoadErrorType errorType,
						 final long timestampMillis);

	Status dataLoadError(final LoadErrorType errorType,
						 final long timestampMillis,
						 final long dwlListId);

	Status playbackConsumptionMethodChangeWithStreamHandle(final int streamHandle,
														   final long timestampMillis,
														   final String consumptionMethod);

	Status playbackConsumptionMethodChangeWithStreamHandle(final int streamHandle,
														   final long timestampMillis,
														   final String consumptionMethod,
														   final long playlistOffset);

	/**
	 * consumptionMethod is a free String. The overload with three arguments adds dwlListId.
	 */
	Status playbackConsumptionMethodChange(final long timestampMillis,
										   final String consumptionMethod);

	Status playbackConsumptionMethodChange(final long timestampMillis,
										   final String consumptionMethod,
										   final long dwlListId);

	/**
	 * The WithStreamHandle form inserts streamHandle right after identifier, so argument positions
	 * differ from playbackRequest by one. Keys of metadataMap named like MetadataType1 constants
	 * can be checked with MetadataType1.hasMandatoryFields.
	 */
	Status playbackRequestWithStreamHandle(final IdentifiedType identifiedType,
										   final String identifier,
										   final int streamHandle,
										   final DeliveryType deliveryType,
										   final MediaType mediaType,
										   final StreamType streamType,
										   final StartCause startCause,
										   final String consumptionMethod,
										   final String externalParent,
										   final Map<GenericAttributeKey, String> attributeMap,
										   final Map<String, String> metadataMap);

	Status playbackRequestWithStreamHandle(final IdentifiedType identifiedType,
										   final String identifier,
										   final int streamHandle,
										   final DeliveryType deliveryType,
										   final MediaType mediaType,
										   final StreamType streamType,
										   final StartCause startCause,
										   final String consumptionMethod,
										   final String externalParent,
										   final Map<GenericAttributeKey, String> attributeMap,
										   final Map<String, String> metadataMap,
										   final long timestampMillis);

	Status playbackRequest(final IdentifiedType identifiedType,
						   final String identifier,
						   final DeliveryType deliveryType,
						   final MediaType mediaType,
						   final StreamType streamType,
						   final StartCause startCause,
						   final String consumptionMethod,
						   final String externalParent,
						   final Map<GenericAttributeKey, String> attributeMap,
						   final Map<String, String> metadataMap);

	Status playbackRequest(final IdentifiedType identifiedType,
						   final String identifier,
						   final DeliveryType deliveryType,
						   final MediaType mediaType,
						   final StreamType streamType,
						   final StartCause startCause,
						   final String consumptionMethod,
						   final String externalParent,
						   final Map<GenericAttributeKey, String> attributeMap,
						   final Map<String, String> metadataMap,
						   final long timestampMillis);

	/**
	 * Reports video dimensions and codec together with a StartCause, while the Audio and Video
	 * variants below split these and take no StartCause.
	 */
	Status playbackStarted(final long timestampMillis,
						   final StartCause startCause,
						   final int videoWidth,
						   final int videoHeight,
						   final String codecId);

	Status playbackStartedAudioWithStreamHandle(final int streamHandle,
												final long timestampMillis,
												final String codecId);

	Status playbackStartedAudioWithStreamHandle(final int streamHandle,
												final long timestampMillis,
												final String codecId,
												final long dwlListId);

	Status playbackStartedAudio(final long timestampMillis,
								final String codecId);

	Status playbackStartedAudio(final long timestampMillis,
								final String codecId,
								final long dwlListId);

	Status playbackStartedVideoWithStreamHandle(final int streamHandle,
												final long timestampMillis,
												final int videoWidth,
												final int videoHeight);

	Status playbackStartedVideoWithStreamHandle(final int streamHandle,
												final long timestampMillis,
												final int videoWidth,
												final int videoHeight,
												final long dwlListId);

	Status playbackStartedVideo(final long timestampMillis,
								final int videoWidth,
								final int videoHeight);

	Status playbackStartedVideo(final long timestampMillis,
								final int videoWidth,
								final int videoHeight,
								final long dwlListId);

	Status playbackResumedWithStreamHandle(final int streamHandle, final long timestampMillis);

	Status playbackResumedWithStreamHandle(final int streamHandle, final long timestampMillis, final long dwlListId);

	Status playbackResumedAudioWithStreamHandle(final int streamHandle, final long timestampMillis);

	Status playbackResumedAudioWithStreamHandle(final int streamHandle, final long timestampMillis, final long dwlListId);

	Status playbackResumedVideoWithStreamHandle(final int streamHandle, final long timestampMillis);

	Status playbackResumedVideoWithStreamHandle(final int streamHandle, final long timestampMillis, final long dwlListId);

	Status playbackResumed(final long timestampMillis);

	Status playbackResumed(final long timestampMillis, final long dwlListId);

	Status playbackResumedAudio(final long timestampMillis);

	Status playbackResumedAudio(final long timestampMillis, final long dwlListId);

	Status playbackResumedVideo(final long timestampMillis);

	Status playbackResumedVideo(final long timestampMillis, final long dwlListId);

	/**
	 * speed is a float and is passed as given.
	 */
	Status playbackAcceleratedWithStreamHandle(final int streamHandle,
											   final long timestampMillis,
											   final float speed);

	Status playbackAcceleratedWithStreamHandle(final int streamHandle,
											   final long timestampMillis,
											   final float speed,
											   final long dwlListId);

	Status playbackAccelerated(final long timestampMillis,
							   final float speed);

	Status playbackAccelerated(final long timestampMillis,
							   final float speed,
							   final long dwlListId);

	/**
	 * Takes dimensions only, with no timestamp or handle.
	 */
	Status metadataDimensions(final int videoWidth, final int videoHeight);

	Status playbackResolutionChangeWithStreamHandle(final int streamHandle,
													final long timestampMillis,
													final int videoWidth,
													final int videoHeight);

	/**
	 * dwlListId is a boxed Long here, unlike the primitive long in other overloads, so null is
	 * accepted and a long argument is autoboxed.
	 */
	Status playbackResolutionChangeWithStreamHandle(final int streamHandle,
													final long timestampMillis,
													final int videoWidth,
													final int videoHeight,
													final Long dwlListId);

	Status playbackResolutionChange(final long timestampMillis,
									final int videoWidth,
									final int videoHeight);

	Status playbackResolutionChange(final long timestampMillis,
									final int videoWidth,
									final int videoHeight,
									final Long dwlListId);

	Status playbackLanguageChangeWithStreamHandle(final int streamHandle,
												  final long timestampMillis,
												  final String language);

	Status playbackLanguageChangeWithStreamHandle(final int streamHandle,
												  final long timestampMillis,
												  final String language,
												  final long dwlListId);

	Status playbackLanguageChange(final long timestampMillis,
								  final String language);

	Status playbackLanguageChange(final long timestampMillis,
								  final String language,
								  final long dwlListId);

	/**
	 * Unlike most families, metadata change has no dwlListId overload.
	 */
	Status playbackMetadataChangeWithStreamHandle(final int streamHandle,
												  final long timestampMillis,
												  final Map<String, String> metadataMap);

	Status playbackMetadataChange(final long timestampMillis,
								  final Map<String, String> metadataMap);

	/**
	 * A stop request takes no EndCause, while playbackStopped requires one.
	 */
	Status playbackStopRequestedWithStreamHandle(final int streamHandle);

	Status playbackStopRequestedWithStreamHandle(final int streamHandle, final long timestampMillis);

	Status playbackStopRequested();

	Status playbackStopRequested(final long timestampMillis);

	Status playbackStoppedWithStreamHandle(final int streamHandle, final long timestampMillis, final EndCause endCause);

	Status playbackStoppedWithStreamHandle(final int streamHandle, final long timestampMillis, final EndCause endCause, final long dwlListId);

	Status playbackStopped(final long timestampMillis, final EndCause endCause);

	Status playbackStopped(final long timestampMillis, final EndCause endCause, final long dwlListId);

	Status playbackSeekWithStreamHandle(final int streamHandle, final long timestampMillis);

	Status playbackSeekWithStreamHandle(final int streamHandle, final long timestampMillis, final long dwlListId);

	Status playbackSeek(final long timestampMillis);

	Status playbackSeek(final long timestampMillis, final long dwlListId);

	/**
	 * metadataIdentity takes a MediaType plus two boolean flags.
	 */
	@Deprecated
	Status metadataIdentity(final String reference, final MediaType mediaType, final boolean isLive, final boolean isDownloaded);

	@Deprecated
	Status metadataDuration(final long durationMillis);

	@Deprecated
	Status metadataDetails(final String programmeLabel,
						   final String countryOfOrigin,
						   final String language,
						   final String genre,
						   final String synopsis,
						   final String parentalRating,
						   final String seriesNumber,
						   final String episodeNumber);

	@Deprecated
	void metadataInitialise();

	/**
	 * The UNUSED1 to UNUSED7 parameters still occupy fixed positions between playbackPaused and
	 * the optional dwlListId, and UNUSED5 is a StreamType, so callers must pass all seven in
	 * order.
	 */
	Status playbackProgressWithStreamHandle(final int streamHandle,
											final long timestampMillis,
											final long positionMillis,
											final boolean playbackPaused,
											final long UNUSED1,
											final long UNUSED2,
											final long UNUSED3,
											final long UNUSED4,
											final StreamType UNUSED5,
											final long UNUSED6,
											final long UNUSED7);

	Status playbackProgressWithStreamHandle(final int streamHandle,
											final long timestampMillis,
											final long positionMillis,
											final boolean playbackPaused,
											final long UNUSED1,
											final long UNUSED2,
											final long UNUSED3,
											final long UNUSED4,
											final StreamType UNUSED5,
											final long UNUSED6,
											final long UNUSED7,
											final long dwlListId);

	Status playbackProgress(final long timestampMillis,
							final long positionMillis,
							final boolean playbackPaused,
							final long UNUSED1,
							final long UNUSED2,
							final long UNUSED3,
							final long UNUSED4,
							final StreamType UNUSED5,
							final long UNUSED6,
							final long UNUSED7);

	Status playbackProgress(final long timestampMillis,
							final long positionMillis,
							final boolean playbackPaused,
							final long UNUSED1,
							final long UNUSED2,
							final long UNUSED3,
							final long UNUSED4,
							final StreamType UNUSED5,
							final long UNUSED6,
							final long UNUSED7,
							final long dwlListId);

	/**
	 * errorCodeDomain and threshold are plain ints. The WithStreamHandle form puts streamHandle
	 * first, and timestampMillis is last when present.
	 */
	Status playbackErrorReportWithStreamHandle(final int streamHandle,
											   final int errorCodeDomain,
											   final StreamType streamType,
											   final PlaybackErrorType errorType,
											   final int threshold);

	Status playbackErrorReportWithStreamHandle(final int streamHandle,
											   final int errorCodeDomain,
											   final StreamType streamType,
											   final PlaybackErrorType errorType,
											   final int threshold,
											   final long timestampMillis);

	Status playbackErrorReport(final int errorCodeDomain,
							   final StreamType streamType,
							   final PlaybackErrorType errorType,
							   final int threshold);

	Status playbackErrorReport(final int errorCodeDomain,
							   final StreamType streamType,
							   final PlaybackErrorType errorType,
							   final int threshold,
							   final long timestampMillis);

	@Deprecated
	Status statisticsBitrate(final int kilobitsPerSecondVideo, final int kilobitsPerSecondAudio);

	@Deprecated
	Status statisticsFrameErrors(final int amount);

	/**
	 * severityType is a Severity constant. The overload with eight arguments adds dwlListId after
	 * it.
	 */
	Status directEventWithStreamHandle(final int streamHandle,
									   final int dataCategory,
									   final long timestampMillis,
									   final long eventId,
									   final long parameterA,
									   final long parameterB,
									   final Severity severityType);

	Status directEventWithStreamHandle(final int streamHandle,
									   final int dataCategory,
									   final long timestampMillis,
									   final long eventId,
									   final long parameterA,
									   final long parameterB,
									   final Severity severityType,
									   final long dwlListId);

	/**
	 * This overload differs from the deprecated one with six arguments further down only by its
	 * last type, Severity versus long, so the argument type chooses which one is called.
	 */
	Status directEvent(final int dataCategory, final long timestampMillis, final long eventId, final long parameterA, final long parameterB, final Severity severityType);

	Status directEvent(final int dataCategory, final long timestampMillis, final long eventId, final long parameterA, final long parameterB, final Severity severityType, final long dwlListId);

	Status contentReadyToPlayWithStreamHandle(final int streamHandle, final long timestampMillis);

	Status contentReadyToPlayWithStreamHandle(final int streamHandle, final long timestampMillis, final long dwlListId);

	Status contentReadyToPlay(final long timestampMillis);

	Status contentReadyToPlay(final long timestampMillis, final long dwlListId);

	/**
	 * In applicationStatus, timestampMillis comes last, unlike the playback methods where it
	 * follows streamHandle or comes first.
	 */
	Status applicationStatus(final AreaType areaType, final AppStatus appStatus, final int statusCode, final long timestampMillis);

	Status applicationStatus(final AreaType areaType, final AppStatus appStatus, final int statusCode);

	@Deprecated
	Status applicationLogPoint(final int classification,
							   final int context,
							   final int logPoint);

	/**
	 * playbackPaused has four overloads: with or without streamHandle, each with or without
	 * dwlListId.
	 */
	Status playbackPausedWithStreamHandle(final int streamHandle, final long timestampMillis);

	Status playbackPausedWithStreamHandle(final int streamHandle, final long timestampMillis, final long dwlListId);

	Status playbackPaused(final long timestampMillis);

	Status playbackPaused(final long timestampMillis, final long dwlListId);

	/**
	 * This overload has no UNUSED parameters, so a call with three arguments resolves here and not
	 * to the non-deprecated playbackProgress.
	 */
	@Deprecated
	Status playbackProgress(final long timestampMillis,
							final long positionMillis,
							final boolean playbackPaused);

	@Deprecated
	Status dataStarting(final String URN, final DeliveryType deliveryType);

	@Deprecated
	Status dataError(final int errorCodeDomain);

	@Deprecated
	Status dataLoadStarting(final long timestampMillis);

	@Deprecated
	Status dataLoadStarting();

	@Deprecated
	Status playbackStartRequested();

	@Deprecated
	Status playbackError(final int errorCodeDomain);

	/**
	 * A call with five arguments after dataCategory resolves here because the other overloads need
	 * a Severity or a sixth long.
	 */
	@Deprecated
	Status directEvent(final int dataCategory, final long timestampMillis, final long eventID, final long pramOne, final long pramTwo);

	@Deprecated
	Status dataComplete(final DeliveryType dataType);

	@Deprecated
	Status directEvent(final int dataCategory, final long timestampMillis, final long eventID, final long pramOne, final long pramTwo, final long messageOne);

	/**
	 * This deprecated overload ends its list at metadataMap, with no consumptionMethod,
	 * externalParent or attributeMap. Its arity, seven arguments or eight with a timestamp, keeps
	 * it apart from the current playbackRequest overloads, which take ten or eleven.
	 */
	@Deprecated
	Status playbackRequest(final IdentifiedType identifiedType,
						   final String identifier,
						   final DeliveryType deliveryType,
						   final MediaType mediaType,
						   final StreamType streamType,
						   final StartCause startCause,
						   final Map<String, String> metadataMap);

	@Deprecated
	Status playbackRequest(final IdentifiedType identifiedType,
						   final String identifier,
						   final DeliveryType deliveryType,
						   final MediaType mediaType,
						   final StreamType streamType,
						   final StartCause startCause,
						   final Map<String, String> metadataMap,
						   final long timestampMillis);
}
