package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.PrimitiveReader;
import com.elvirix.obfuscated.PrimitiveWriter;

import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTPayload;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTVersion;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Login sent by the client. The payload starts with a fixed head: version, platform, capabilities,
 * client type and flags. Optional fields follow, each one present only when its FLAG_* bit is set.
 * The password has no flag and is always sent. setPayload and writePayload must keep the same
 * field order.
 */
public class PTTLoginRequest extends PTTPrebuiltPacket {

	  /**
     * The customer string for this packet.
     */
	private String customer;

    /**
     * The username for this packet.
     */
	private String username;

    /**
     * The loginId of the account for this packet.
     */
	private String loginId;

    /**
     * The password for this packet.
     */
	private String password;

    /**
     * Major version number
     */
	private int versionMajor;

    /**
     * Minor version number
     */
	private int versionMinor;

    /**
     * Build number.
     */
	private int versionBuild;

	/**
	 * Built from the three version numbers in the constructor and in setPayload. The three number
	 * setters change only the int fields and leave this object as it is.
	 */
	private PTTVersion clientVersion;

    /**
     * Status definitions version to use.
     */
	private int statusDefVersion;

    /**
     * Status identifier of the status prefered for the login.
     */
	private int favoredStatusId;

    /**
     * Platform of this client. Platform has to be set, if none was found, set as PTTPlatform.PLATTFORM_UNKNOWN.
     */
	private PTTPlatform platform = PTTPlatform.PLATTFORM_UNKNOWN;

    /**
     * Capabilities bitfield, see CAPABILITY_* variables.
     */
	private long capabilities = 0;

    /**
     * The Type of the client. Set as UNKNOWN_CLIENT if the real type is unknown.
     */
	private PTTClientType clientType = PTTClientType.UNKNOWN_CLIENT;

    /**
     * Last Timestamp which this client received.
     */
	private long lastTimestamp = 0;

    /**
     * Id of the client which shall be kicked.
     */
	private long kickClientId = -1;

    /**
     * Bitfield of the fields set for transmission, see FLAG_* variables.
     */
	private int flags;

    /**
     * Informations about the device type.
     */
	private String deviceTypeInfo;

	/** Flag bitmask for including the customer field. */
	public static final int FLAG_CUSTOMER = 0x01;

	/** Flag bitmask for including the username field. */
	public static final int FLAG_USERNAME = 0x02;

	/** Flag bitmask for including the id field. */
	public static final int FLAG_ID = 0x04;

	/** Flag bitmask for including all status field. */
	public static final int FLAG_STATUS = 0x08;

	/** Flag bitmask for including the time stamp field */
	public static final int FLAG_LASTTIMESTAMP = 0x10;

	/**
	 * Flag bitmask for including the kickClientId field.
	 */
	public static final int FLAG_KICK_CLIENT_ID = 0x20;

	/** Flag bitmask for including the device type info field */
	public static final int FLAG_DEVICE_TYPE_INFORMATION = 0x40;

	/**
	 * Empty request for decoding. flags start at 0, so only the fixed head and the password are
	 * written until fields or flags are set.
	 */
	public PTTLoginRequest() {
	}

    /**
     * Constructor for the login request packet.
     *
     * @param customer Customer name for login.
     * @param username Username for login.
     * @param password Password for login.
     * @param loginId LoginID for the login.
     * @param favoredStatusId Status identifier preferred for the login.
     * @param statusDefVersion Version of the statusDefinitions to use.
     */
	public PTTLoginRequest(String customer, String username, String password,
			String loginId, int favoredStatusId, int statusDefVersion) {
		// Requests built with this constructor report version 7.2.1 until the version setters
		// change it.
		versionMajor = 7;
		versionMinor = 2;
		versionBuild = 1;
		clientVersion = new PTTVersion(versionMajor, versionMinor, versionBuild);
		// A null or empty string leaves both the flag and the field unset, so that field is left
		// out of the payload.
		if (customer != null && customer.length() > 0) {
			setFlag(FLAG_CUSTOMER);
			this.customer = customer;
		}
		if (username != null && username.length() > 0) {
			setFlag(FLAG_USERNAME);
			this.username = username;
		}
		if (loginId != null && loginId.length() > 0) {
			setFlag(FLAG_ID);
			this.loginId = loginId;
		}
		// The password has no flag bit and is always written, whatever its value.
		setPassword(password);
		// FLAG_STATUS is always set here, so this constructor always sends both status values.
		setFlag(FLAG_STATUS);
		setFavoredStatusId(favoredStatusId);
		setStatusDefVersion(statusDefVersion);
	}

    /**
     * Sets information about the client.
     *
     * @param platform Platform where this client runs.
     * @param capabilities The capabilities the client has.
     * @param clientType Information about the client type. meant for the server.
     * @param deviceTypeInfo Information about the clients device type.
     */
	public void setClientInfo(PTTPlatform platform, int capabilities,
			PTTClientType clientType, String deviceTypeInfo) {
		// A null platform or client type falls back to the UNKNOWN value, because writePayload
		// calls getId on both.
		this.platform = platform;
		if (this.platform == null)
			this.platform = PTTPlatform.PLATTFORM_UNKNOWN;
		// The int argument is widened into the long field, and a negative int is sign-extended,
		// e.g. -1 becomes all 64 bits set.
		this.capabilities = capabilities;
		this.clientType = clientType;
		if (this.clientType == null)
			this.clientType = PTTClientType.UNKNOWN_CLIENT;
		this.deviceTypeInfo = deviceTypeInfo;
		// The device type flag follows whether the string is present, so a null string is never
		// written along this path.
		if (this.deviceTypeInfo == null)
			unsetFlag(FLAG_DEVICE_TYPE_INFORMATION);
		else
			setFlag(FLAG_DEVICE_TYPE_INFORMATION);
		this.invalidatePayload();
	}

    /**
     * Sets the Packet payload.
     *
     * @param payload Payload to be set.
     * @throws IOException
     */
	public void setPayload(PTTPayload payload) throws IOException {
		// Read order: three SInt32 version numbers, platform id, SInt64 capabilities, client type
		// id and UInt32 flags. After that come the optional fields in flag order, with the
		// password between the ID and the status pair.
		versionMajor = PrimitiveReader.readSInt32(payload);
		versionMinor = PrimitiveReader.readSInt32(payload);
		versionBuild = PrimitiveReader.readSInt32(payload);
		clientVersion = new PTTVersion(versionMajor, versionMinor, versionBuild);
		platform = PTTPlatform.findById(PrimitiveReader
				.readSInt32(payload));
		capabilities = PrimitiveReader.readSInt64(payload);
		clientType = PTTClientType.findById(PrimitiveReader
				.readSInt32(payload));
		// flags must be read before the optional fields, because they decide which of those fields
		// are present.
		flags = PrimitiveReader.readUInt32(payload);
		if (hasFlag(FLAG_CUSTOMER))
			customer = PrimitiveReader.readString(payload);
		if (hasFlag(FLAG_USERNAME))
			username = PrimitiveReader.readString(payload);
		if (hasFlag(FLAG_ID))
			loginId = PrimitiveReader.readString(payload);
		// The password carries no flag and is always read at this position.
		setPassword(PrimitiveReader.readString(payload));
		if (hasFlag(FLAG_STATUS)) {
			// statusDefVersion comes before favoredStatusId, the same order writePayload uses.
			setStatusDefVersion(PrimitiveReader.readSInt32(payload));
			setFavoredStatusId(PrimitiveReader.readSInt32(payload));
		}
		if (hasFlag(FLAG_LASTTIMESTAMP))
			lastTimestamp = PrimitiveReader.readSInt64(payload);
		// A field whose flag is clear keeps its earlier value; kickClientId, for example, stays at
		// -1.
		if (hasFlag(FLAG_KICK_CLIENT_ID))
			kickClientId = PrimitiveReader.readSInt64(payload);
		if (hasFlag(FLAG_DEVICE_TYPE_INFORMATION))
			deviceTypeInfo = PrimitiveReader.readString(payload);
		this.invalidatePayload();
	}

	/**
	 * Writes fields in the order setPayload reads them. Optional fields appear only when their bit
	 * is set in flags.
	 */
	public void writePayload(OutputStream os) throws IOException {
		PrimitiveWriter.writeSInt32(os, versionMajor);
		PrimitiveWriter.writeSInt32(os, versionMinor);
		PrimitiveWriter.writeSInt32(os, versionBuild);

		// platform and clientType must not be null here. setClientInfo replaces null with the
		// UNKNOWN values, but setPlatform and setClientType store null as given.
		PrimitiveWriter.writeSInt32(os, platform.getId()); // Platform
		PrimitiveWriter.writeSInt64(os, capabilities); // Capabilities
		PrimitiveWriter.writeSInt32(os, clientType.getId()); // Client type
		// flags go out before the optional fields, so the reader knows which of them follow.
		PrimitiveWriter.writeUInt32(os, flags); // Flags
		if (hasFlag(FLAG_CUSTOMER))
			PrimitiveWriter.writeString(os, customer); // Customer
		if (hasFlag(FLAG_USERNAME))
			PrimitiveWriter.writeString(os, username); // Username
		if (hasFlag(FLAG_ID))
			PrimitiveWriter.writeString(os, loginId); // LoginId
		PrimitiveWriter.writeString(os, getPassword()); // Password
		if (hasFlag(FLAG_STATUS)) {
			PrimitiveWriter.writeSInt32(os, getStatusDefVersion()); // StatusDefinitions version
			PrimitiveWriter.writeSInt32(os, getFavoredStatusId()); // FavoredStatus
		}
		if (hasFlag(FLAG_LASTTIMESTAMP))
			PrimitiveWriter.writeInt64(os, lastTimestamp);
		if (hasFlag(FLAG_KICK_CLIENT_ID))
			PrimitiveWriter.writeSInt64(os, kickClientId);
		if (hasFlag(FLAG_DEVICE_TYPE_INFORMATION))
			PrimitiveWriter.writeString(os, deviceTypeInfo);
	}

    /**
     * Check if a field number is set.
     *
     * @param bit Number of the field that shall be checked. see FLAG_*.
     * @return If field is set.
     */
	public boolean hasFlag(int bit) {
		// True only when every bit of the mask is set. With flags 0x05, mask 0x05 gives true and
		// mask 0x06 gives false. A mask of 0 always gives true.
		return (flags & bit) == bit;
	}

    /**
     * Set a certain field.
     *
     * @param bit Field which shall be set.
     */
	public void setFlag(int bit) {
		// Bits outside the argument stay as they were.
		flags |= bit;
		invalidatePayload();
	}

    /**
     * Unsets a certain field.
     *
     * @param bit Field which shall be unset.
     */
	public void unsetFlag(int bit) {
		// Clears only the given bits; flags 0x07 with bit 0x02 gives 0x05.
		flags &= ~bit;
		invalidatePayload();
	}

    /**
     * Returns the timestamp.
     *
     * @return TimeStamp.
     */
	public long getLastTimestamp() {
		return lastTimestamp;
	}

    /**
     * Sets the last timestamp the client recieved.
     *
     * @param lastTimestamp The last timestamp the client recieved.
     */
	public void setLastTimestamp(long lastTimestamp) {
		// Setting a timestamp always adds FLAG_LASTTIMESTAMP. Only unsetFlag removes it again.
		this.setFlag(FLAG_LASTTIMESTAMP);
		this.lastTimestamp = lastTimestamp;
		invalidatePayload();
	}

    /**
     * Return the kickClientId.
     *
     * @return kickClientId
     */
	public long getKickClientId() {
		return kickClientId;
	}

    /**
     * Sets kickClientId. A negative value removes the field from the packet.
     *
     * @param kickClientId Id of the client the server shall kick.
     */
	public void setKickClientId(long kickClientId) {
		// A negative value means there is no client to kick. The default -1 therefore keeps the
		// field out of the packet unless a value of 0 or more is set.
		this.kickClientId = kickClientId;
		if (kickClientId < 0)
			unsetFlag(FLAG_KICK_CLIENT_ID);
		else
			setFlag(FLAG_KICK_CLIENT_ID);
		invalidatePayload();
	}

    /**
     * Returns the platform of the client.
     *
     * @return Platform of the client
     */
	public PTTPlatform getPlatform() {
		return platform;
	}

    /**
     * Returns the capabilities
     *
     * @see PTTLoginRequest#setCapabilities(long)
     * @return capabilities.
     */
	public long getCapabilities() {
		return capabilities;
	}

    /**
     * Returns the clientType.
     *
     * @see PTTLoginRequest#setClientType(de.zaldevex.telco.voip.protocol.PTTClientType)
     * @return clientType.
     */
	public PTTClientType getClientType() {
		return clientType;
	}

    /**
     * Return the deviceTypeInfo
     *
     * @see PTTLoginRequest#setClientInfo(PTTPlatform, int, PTTClientType, String)
     * @return deviceTypeInfo.
     */
	public String getDeviceTypeInfo() {
		return deviceTypeInfo;
	}

    /**
     * Return the customer name.
     *
     * @see PTTLoginRequest#setCustomer(String)
     * @return customer
     */
	public String getCustomer() {
		return customer;
	}

    /**
     * Returns the username.
     *
     * @see PTTLoginRequest#setUsername(String)
     * @return username
     */
	public String getUsername() {
		return username;
	}

    /**
     * Returns the value of versionMajor.
     *
     * @see PTTLoginRequest#setVersionMajor(int)
     * @return versionMajor
     */
	public int getVersionMajor() {
		return versionMajor;
	}

    /**
     * Returns the value of versionMinor.
     *
     * @see PTTLoginRequest#setVersionMinor(int)
     * @return versionMinor
     */
	public int getVersionMinor() {
		return versionMinor;
	}

    /**
     * Returns the value of versionBuild.
     *
     * @see PTTLoginRequest#setVersionBuild(int)
     * @return versionBuild
     */
	public int getVersionBuild() {
		return versionBuild;
	}

    /**
     * Returns the value of clientVersion.
     *
     * @see PTTLoginRequest#setClientVersion(de.zaldevex.telco.voip.protocol.PTTVersion)
     * @return clientVersion
     */
	public PTTVersion getClientVersion() {
		return clientVersion;
	}

    /**
     * Return the loginId.
     *
     * @see PTTLoginRequest#setLoginId(String)
     * @return loginId
     */
	public String getLoginId() {
		return loginId;
	}

    /**
     * Sets a new versionMajor.
     *
     * @param versionMajor
     */
	public void setVersionMajor(int versionMajor) {
		this.versionMajor = versionMajor;
		invalidatePayload();
	}

    /**
     * Sets a new versionMinor.
     *
     * @param versionMinor
     */
	public void setVersionMinor(int versionMinor) {
		this.versionMinor = versionMinor;
		invalidatePayload();
	}

    /**
     * Sets a new versionBuild.
     *
     * @param versionBuild
     */
	public void setVersionBuild(int versionBuild) {
		this.versionBuild = versionBuild;
		invalidatePayload();
	}

    /**
     * Sets a new clientVersion.
     *
     * @param clientVersion
     */
	public void setClientVersion(PTTVersion clientVersion) {
		this.clientVersion = clientVersion;
		invalidatePayload();
	}

    /**
     * Sets a new Platform.
     *
     * @param platform
     */
	public void setPlatform(PTTPlatform platform) {
		this.platform = platform;
		invalidatePayload();
	}

    /**
     * Sets new capabilities.
     *
     * @param capabilities
     */
	public void setCapabilities(long capabilities) {
		this.capabilities = capabilities;
		invalidatePayload();
	}

    /**
     * Sets a new clientType.
     *
     * @param clientType
     */
	public void setClientType(PTTClientType clientType) {
		this.clientType = clientType;
		invalidatePayload();
	}

    /**
     * Sets a new customer name.
     *
     * @param customer
     */
	public void setCustomer(String customer) {
		// Changes only the value. Whether it is sent depends on FLAG_CUSTOMER, which only setFlag,
		// unsetFlag and the constructor change.
		this.customer = customer;
		invalidatePayload();
	}

    /**
     * Sets a new username.
     *
     * @param username
     */
	public void setUsername(String username) {
		// Sent only while FLAG_USERNAME is set; this setter leaves the flag alone.
		this.username = username;
		invalidatePayload();
	}

    /**
     * Sets a new loginId.
     *
     * @param loginId
     */
	public void setLoginId(String loginId) {
		// Sent only while FLAG_ID is set; this setter leaves the flag alone.
		this.loginId = loginId;
		invalidatePayload();
	}

    /**
     * Returns the password for this loginrequest.
     *
     * @see PTTLoginRequest#setPassword(String)
     * @return password
     */
	public String getPassword() {
		return password;
	}

    /**
     * Sets the password for this loginrequest.
     *
     * @param password Password to set.
     */
	public void setPassword(String password) {
		this.password = password;
		invalidatePayload();
	}

    /**
     * Returns the statusDefVersion.
     *
     * @see PTTLoginRequest#setStatusDefVersion(int)
     * @return statusDefVersion
     */
	public int getStatusDefVersion() {
		return statusDefVersion;
	}

    /**
     * Sets the statusDefVersion for the client-login-request.
     *
     * @param statusDefVersion Version of the statusDef which shall be used.
     */
	public void setStatusDefVersion(int statusDefVersion) {
		// Sent only while FLAG_STATUS is set, together with favoredStatusId.
		this.statusDefVersion = statusDefVersion;
		invalidatePayload();
	}

    /**
     * Returns the favoredStatusId.
     *
     * @see PTTLoginRequest#setFavoredStatusId(int)
     * @return favoredStatusId
     */
	public int getFavoredStatusId() {
		return favoredStatusId;
	}

    /**
     * Sets the favoredStatusId.
     *
     * @param favoredStatusId Status identifier preferred for the login.
     */
	public void setFavoredStatusId(int favoredStatusId) {
		this.favoredStatusId = favoredStatusId;
		invalidatePayload();
	}

	/** This capability indicates that speex encoding is supported. */
	public static final int CAPABILITY_SPEEX_ENCODER = 1;

	/** This capability indicates that speex decoding is supported. */
	public static final int CAPABILITY_SPEEX_DECODER = 2;

	/** This capability indicates that AMR encoding is supported. */
	public static final int CAPABILITY_AMR_ENCODER = 4;

	/** This capability indicates that AMR decoding is supported. */
	public static final int CAPABILITY_AMR_DECODER = 8;

	/**
	 * This capability indicates that the device supports extended call
	 * abilities.
	 */
	public static final int CAPABILITY_EXTENDED_CALLS = 16;

	/**
	 * This capability indicates that the device supports audio resampling.
	 */
	public static final int CAPABILITY_CALL_RESAMPLING = 32;

	/**
	 * Code 1 identifies the login request.
	 */
	public int getCode() {
		return 1;
	}
}
