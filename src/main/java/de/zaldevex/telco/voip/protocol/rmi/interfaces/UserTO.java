/*
 * Serializable transfer object for one user, passed by value through the RMI interfaces. It holds
 * identity and login values, SIM and device identifiers, contact details, home and last positions,
 * a licence period, a priority, emergency contacts and a set of right codes. An instance is built
 * empty and filled through setters, taken from a ClientDescriptor, or copied from another
 * instance. Several fields use sentinel values in place of flags: NaN for an unset home
 * coordinate, -1 for an unchanged auto configuration, and a null right-code set until the first
 * code is added. clearPrivacy blanks the password and SIM fields in place.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

public class UserTO implements Serializable
{
	/**
	 * Fixed version tag checked on deserialization; a stream written with a different value is
	 * rejected.
	 */
	private static final long serialVersionUID = 6308119411380741601L;

	private String alias;

	/**
	 * Stays -1 until a group is set; the ClientDescriptor constructor copies the descriptor's
	 * current group.
	 */
	private int activeGroupId = -1;

	private String imsi = null;
	private String msisdn = null;
	private String email = null;
	/**
	 * NaN marks an unset coordinate. hasHomeLon, hasHomeLat and hasPosition test for it, so 0.0
	 * counts as a real value.
	 */
	private double homeLon = Double.NaN;
	private double homeLat = Double.NaN;
	private String imei = null;

	// -1: not changed, 0: off, 1: on
	private int autoConfig = -1;

	private String password;
	private String password_imsi;

	private int userId;
	/**
	 * Null until addRightCode or addRightCodes creates a TreeSet, which keeps the codes sorted and
	 * free of duplicates. clearRightCodes sets it back to null.
	 */
	private Set<Integer> rightCodes;
	private String username;

	private boolean dayLicence;
	private Date dayLicenceFrom;
	private Date dayLicenceUntil;

	private String firstname;
	private String lastname;
	private String uri;

	/**
	 * Defaults to 0.0, unlike the home coordinates, so no check can tell an unset last position
	 * from one at 0,0.
	 */
	private double lastLongitude;
	private double lastLatitude;
	private boolean currentPositionVisible = false;

	/**
	 * Only setDeactivated writes this field, and only to true; no method sets it back to false.
	 */
	private boolean isDeactivated = false;

	private int userPriority = 0;

	private int subCustomer = 0;

	// emergency call contacts
	private String firstEmergencyContact = "";
	private String secondEmergencyContact = "";

	// last position update
	private double lastPositionUpdateLongitude = 0;
	private double lastPositionUpdateLatitude = 0;
	private int lastPositionUpdateMethod = 0;
	private int lastPositionUpdateAccuracy = 0;

	public UserTO()
	{
	}

	/**
	 * Copies only the group, alias, id and username from the descriptor's fields; every other
	 * field keeps its default. A null cd throws a NullPointerException.
	 */
	public UserTO(final ClientDescriptor cd)
	{
		this.setActiveGroupId(cd.currentGroupId);
		this.setAlias(cd.alias);
		this.setUserId(cd.userId);
		this.setUsername(cd.username);
	}

	/**
	 * Copies most fields, but not rightCodes, password_imsi, dayLicence or the licence dates. In
	 * the copy these keep their defaults of null, null, false and null.
	 */
	public UserTO(final UserTO userTO)
	{
		this.setActiveGroupId(userTO.getActiveGroupId());
		this.setAlias(userTO.getAlias());
		this.setEmail(userTO.getEmail());
		this.setImsi(userTO.getImsi());
		this.setMsisdn(userTO.getMsisdn());
		this.setPassword(userTO.getPassword());
		this.setUserId(userTO.getUserId());
		this.setUsername(userTO.getUsername());
		this.setHomeLon(userTO.getHomeLon());
		this.setHomeLat(userTO.getHomeLat());
		this.setImei(userTO.getImei());
		this.setFirstname(userTO.getFirstname());
		this.setLastname(userTO.getLastname());
		this.setUri(userTO.getUri());

		this.setLastLon(userTO.getLastLon());
		this.setLastLat(userTO.getLastLat());
		this.setCurrentPositionVisible(userTO.isCurrentPositionVisible());

		// Copied only when the source has set it, so an unchanged source leaves the copy at -1
		// instead of turning it into 0 (off).
		if( userTO.isAutoConfigChanged() )
		{
			this.setAutoConfig(userTO.getAutoConfig());
		}

		// setDeactivated takes no argument, so the flag can be carried over only when it is true.
		if(userTO.isDeactivated())
		{
			this.setDeactivated();
		}
		
		this.setUserPriority(userTO.getUserPriority());

		this.setSubCustomer(userTO.getSubCustomer());

		this.setFirstEmergencyContact(userTO.getFirstEmergencyContact());
		this.setSecondEmergencyContact(userTO.getSecondEmergencyContact());
		
		this.setLastPositionUpdateLongitude(userTO.getLastPositionUpdateLongitude());
		this.setLastPositionUpdateLatitude(userTO.getLastPositionUpdateLatitude());
		this.setLastPositionUpdateMethod(userTO.getLastPositionUpdateMethod());
		this.setLastPositionUpdateAccuracy(userTO.getLastPositionUpdateAccuracy());
	}

	public String getAlias()
	{
		return alias;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	public int getActiveGroupId()
	{
		return activeGroupId;
	}

	public void setActiveGroupId(int activeGroupId)
	{
		this.activeGroupId = activeGroupId;
	}

	public String getImsi()
	{
		return imsi;
	}

	public void setImsi(String imsi)
	{
		this.imsi = imsi;
	}

	/** @return the imei */
	public String getImei()
	{
		return imei;
	}

	/** @param imei the imei to set */
	public void setImei(final String imei)
	{
		this.imei = imei;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getPasswordImsi()
	{
		return password_imsi;
	}

	public void setPasswordImsi(String passwordImsi)
	{
		this.password_imsi = passwordImsi;
	}

	public int getUserId()
	{
		return userId;
	}

	public void setUserId(int userId)
	{
		this.userId = userId;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	/**
	 * Never returns null. It returns an empty set while nothing has been added, and otherwise a
	 * read-only view that reflects later additions.
	 */
	public Set<Integer> getRightCodes()
	{
		return (rightCodes == null) ? Collections.<Integer>emptySet()
									: Collections.unmodifiableSet(rightCodes);
	}

	public void clearRightCodes()
	{
		this.rightCodes = null ;
	}
	/**
	 * Example: adding 5, then 3, then 5 yields the set [3, 5].
	 */
	public void addRightCode(final int code)
	{
		if( this.rightCodes == null )
		{
			this.rightCodes = new TreeSet<>() ;
		}
		this.rightCodes.add(Integer.valueOf(code));
	}
	/**
	 * Creates the set first if needed. A null rights argument makes addAll throw a
	 * NullPointerException after the empty set has been created.
	 */
	public void addRightCodes(final Set<Integer> rights)
	{
		if( this.rightCodes == null )
		{
			this.rightCodes = new TreeSet<>() ;
		}
		this.rightCodes.addAll(rights);
	}

	/**
	 * Shows the alias when present, otherwise the username, which may itself be null.
	 */
	@Override
	public String toString()
	{
		return alias == null ? username : alias;
	}

	/** @return the dayLicence */
	public boolean isDayLicence()
	{
		return dayLicence;
	}

	/** @param dayLicence the dayLicence to set */
	public void setDayLicence(boolean dayLicence)
	{
		this.dayLicence = dayLicence;
	}

	/**
	 * Blanks imsi, password and password_imsi to empty strings and clears the day licence flag.
	 * Email, msisdn, imei and the licence dates are left as they are.
	 */
	public void clearPrivacy()
	{
		imsi = "";
		password = "";
		password_imsi = "";
		dayLicence = false;
	}

	public Date getDayLicenceFrom()
	{
		return dayLicenceFrom;
	}

	public void setDayLicenceFrom(Date dayLicenceFrom)
	{
		this.dayLicenceFrom = dayLicenceFrom;
	}

	public Date getDayLicenceUntil()
	{
		return dayLicenceUntil;
	}

	public void setDayLicenceUntil(Date dayLicenceUntil)
	{
		this.dayLicenceUntil = dayLicenceUntil;
	}

	public String getEmail()
	{
		return email;
	}
	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getMsisdn()
	{
		return msisdn;
	}

	public void setMsisdn(String msisdn)
	{
		this.msisdn = msisdn;
	}

	public double getHomeLon()
	{
		return homeLon;
	}

	public boolean hasHomeLon()
	{
		return !Double.isNaN(homeLon);
	}

	public void setHomeLon(final double homeLon)
	{
		this.homeLon = homeLon;
	}

	public double getHomeLat()
	{
		return homeLat;
	}

	public boolean hasHomeLat()
	{
		return !Double.isNaN(homeLat);
	}

	public void setHomeLat(final double homeLat)
	{
		this.homeLat = homeLat;
	}

	/**
	 * Stores 1 or 0, so after any call isAutoConfigChanged returns true.
	 */
	public void setAutoConfig(boolean value)
	{
		this.autoConfig = value ? 1 : 0;
	}

	/**
	 * Returns false both for off and for never set; isAutoConfigChanged tells the two apart.
	 */
	public boolean getAutoConfig()
	{
		return autoConfig == 1;
	}

	public boolean isAutoConfigChanged()
	{
		return autoConfig != -1;
	}

	/**
	 * True only when both home coordinates are set. Example: homeLat 52.5 with homeLon still NaN
	 * gives false.
	 */
	public boolean hasPosition()
	{
		return this.hasHomeLat() && this.hasHomeLon();
	}

	public void setFirstname(String firstname)
	{
		this.firstname = firstname;
	}
	public String getFirstname()
	{
		return firstname;
	}
	public void setLastname(String lastname)
	{
		this.lastname = lastname;
	}
	public String getLastname()
	{
		return lastname;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}
	public String getUri()
	{
		return uri;
	}

	public void setLastLon(double lastLon)
	{
		this.lastLongitude = lastLon;
	}
	public double getLastLon()
	{
		return lastLongitude;
	}

	public void setLastLat(double lastLat)
	{
		this.lastLatitude = lastLat;
	}
	public double getLastLat()
	{
		return lastLatitude;
	}

	public boolean isCurrentPositionVisible()
	{
		return currentPositionVisible;
	}

	public void setCurrentPositionVisible(final boolean aCurrentPositionVisible)
	{
		this.currentPositionVisible = aCurrentPositionVisible;
	}

	public void setDeactivated()
	{
		this.isDeactivated = true;
	}
	public boolean isDeactivated()
	{
		return isDeactivated;
	}

	public int getUserPriority()
	{
		return userPriority;
	}

	public void setUserPriority(int userPriority)
	{
		this.userPriority = userPriority;
	}

	public int getSubCustomer()
	{
		return subCustomer;
	}

	public void setSubCustomer(int aSubCustomer)
	{
		this.subCustomer = aSubCustomer;
	}

	/**
	 * Contacts default to empty strings, but these setters can store null.
	 */
	public void setFirstEmergencyContact(String firstEmergencyContact)
	{
		this.firstEmergencyContact = firstEmergencyContact;
	}
	public String getFirstEmergencyContact()
	{
		return this.firstEmergencyContact;
	}

	public void setSecondEmergencyContact(String secondEmergencyContact)
	{
		this.secondEmergencyContact = secondEmergencyContact;
	}
	public String getSecondEmergencyContact()
	{
		return this.secondEmergencyContact;
	}

	public double getLastPositionUpdateLatitude()
	{
		return this.lastPositionUpdateLatitude;
	}

	public void setLastPositionUpdateLatitude(double lastPositionUpdateLatitude)
	{
		this.lastPositionUpdateLatitude = lastPositionUpdateLatitude;
	}

	public double getLastPositionUpdateLongitude()
	{
		return this.lastPositionUpdateLongitude;
	}

	public void setLastPositionUpdateLongitude(double lastPositionUpdateLongitude)
	{
		this.lastPositionUpdateLongitude = lastPositionUpdateLongitude;
	}

	public int getLastPositionUpdateMethod()
	{
		return this.lastPositionUpdateMethod;
	}

	public void setLastPositionUpdateMethod(int lastPositionUpdateMethod)
	{
		this.lastPositionUpdateMethod = lastPositionUpdateMethod;
	}

	public int getLastPositionUpdateAccuracy()
	{
		return this.lastPositionUpdateAccuracy;
	}

	public void setLastPositionUpdateAccuracy(int lastPositionUpdateAccuracy)
	{
		this.lastPositionUpdateAccuracy = lastPositionUpdateAccuracy;
	}
}
