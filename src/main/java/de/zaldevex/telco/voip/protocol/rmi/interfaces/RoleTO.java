/*
 * Holds one role's permission set: an owning customer, a right code, a name and description, and
 * one boolean flag for each call, chat, session-setup, position, SOS, map and role privilege.
 * Values arrive through the setters. combine then folds further roles into this instance in place.
 * It ORs every flag, so the result grants the union of all merged permissions, and it gathers each
 * merged right code into a list. ROLE_FIELDS names the same 26 values in snake_case, and toString
 * renders every field on one line.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RoleTO {

	
    /**
     * Receives the exceptions that combine catches, and logs them at debug level only.
     */
    private static final Log log = LogFactory.getLog(RoleTO.class);

	/**
	 * Comma-separated snake_case names, one for each field from customerId through
	 * systemSupporter, grouped like the fields below. right_code comes before customer_id here,
	 * and rightCodes and combinedRightCode have no entry.
	 */
	public static String ROLE_FIELDS = "right_code, customer_id, name, description, " +
		"group_call, direct_call, session_call, dispatcher_call, " +
		"group_chat, direct_chat, session_chat, dispatcher_chat, " +
		"session_setup_multiuser, session_setup_autoaccept, session_setup_dispatcher, " +
		"position_visible, receive_group_positions, receive_stored_positions, sos_alert, sos_remote_call, sos_remote_call_invocation, map_restriction, " +
		"is_dispatcher, is_admin, is_system_admin, is_system_supporter";

	/**
	 * Owning customer. combine resets it to 0 as soon as two merged roles belong to different
	 * customers. From then on it stays 0, because a later mismatch sets 0 again and a match with 0
	 * leaves it.
	 */
	private int customerId;
	/**
	 * Code of a single role. The first combine call moves a positive value into rightCodes and
	 * then sets this field to 0.
	 */
	private int rightCode = 0;
	/**
	 * Codes gathered by combine, in merge order. Duplicates are kept, since nothing checks for
	 * them.
	 */
	private List<Integer> rightCodes = new ArrayList<Integer>();
	/**
	 * combine never touches this value; it changes only through setCombinedRightCode.
	 */
	private int combinedRightCode = 0;
	
	private String name = null;
	private String description = null;
	
	private boolean groupCall = false;
	private boolean directCall = false;
	private boolean sessionCall = false;
	private boolean dispatcherCall = false;
	
	private boolean groupChat = false;
	private boolean directChat = false;
	private boolean sessionChat = false;
	private boolean dispatcherChat = false;

	private boolean sessionSetupMultiuser = false;
	private boolean sessionSetupAutoaccept = false;
	private boolean sessionSetupDispatcher = false;

	private boolean positionVisible = false;
	private boolean receiveGroupPositions = false;
	private boolean receiveStoredPositions = false;
	

	private boolean sosAlert = false;
	private boolean sosRemoteCall = false;
	private boolean sosRemoteCallInvocation = false;
	
	private boolean mapRestriction = false;
	
	private boolean dispatcher = false;
	private boolean admin = false;
	private boolean systemAdmin = false;
	private boolean systemSupporter = false;

	/**
	 * Merges roleTO into this role and returns this for chaining. Example: this role has rightCode
	 * 3 and name "A", and roleTO has rightCode 5 and name "B". Afterwards rightCode is 0,
	 * rightCodes is [3, 5] and name is "A, B". Only roleTO's own rightCode is read, not its
	 * rightCodes list, so passing an already combined role, whose rightCode is 0, appends 0.
	 */
	public RoleTO combine(RoleTO roleTO) {
		try {
			// Runs on the first merge only. Afterwards rightCode is 0, so later merges skip this
			// step and the original code is listed once.
			if (this.rightCode > 0) {
				rightCodes.add(this.rightCode);
				this.rightCode = 0;
			}
			// Roles from mixed customers leave the combined role tied to no single customer, shown
			// as 0.
			if (customerId != roleTO.getCustomerId()) {
				customerId = 0;
			}
			rightCodes.add(roleTO.getRightCode());
			// Names are joined in merge order. A null name on either side appears as the text
			// null.
			name = this.name + ", " + roleTO.getName();
			
			description = "Combined Role";
			
			// Each flag is ORed, so a permission granted by any merged role survives and a merge
			// never revokes one.
			groupCall = groupCall || roleTO.mayGroupCall();
			directCall = directCall || roleTO.mayDirectCall();
			sessionCall = sessionCall || roleTO.maySessionCall();
			dispatcherCall = dispatcherCall || roleTO.mayDispatcherCall();
			
			groupChat = groupChat || roleTO.mayGroupChat();
			directChat = directChat || roleTO.mayDirectChat();
			sessionChat = sessionChat || roleTO.maySessionChat();
			dispatcherChat = dispatcherChat || roleTO.mayDispatcherChat();
	
			sessionSetupMultiuser = sessionSetupMultiuser || roleTO.maySessionSetupMultiuser();
			sessionSetupAutoaccept = sessionSetupAutoaccept || roleTO.maySessionSetupAutoaccept();
			sessionSetupDispatcher = sessionSetupDispatcher || roleTO.maySessionSetupDispatcher();
	
			positionVisible = positionVisible || roleTO.isPositionVisible();
			receiveGroupPositions = receiveGroupPositions || roleTO.mayReceiveGroupPositions();
			receiveStoredPositions = receiveStoredPositions || roleTO.mayReceiveStoredPositions();
			
			sosAlert = sosAlert || roleTO.maySosAlert();
			sosRemoteCall = sosRemoteCall || roleTO.hasSosRemoteCall();
			sosRemoteCallInvocation = sosRemoteCallInvocation || roleTO.mayInvokeSosRemoteCall();
			
			mapRestriction = mapRestriction || roleTO.hasMapRestriction();
			
			dispatcher = dispatcher || roleTO.isDispatcher();
			admin = admin || roleTO.isAdmin();
			systemAdmin = systemAdmin || roleTO.isSystemAdmin();
			systemSupporter = systemSupporter || roleTO.isSystemSupporter();
			
		}
		catch(Exception e) {
			log.debug(e);
		}
		return this;
	}
	
	/**
	 * Reads 0 once combine has moved the code into rightCodes.
	 */
	public int getRightCode() {
		return rightCode;
	}
	public void setRightCode(int rightCode) {
		this.rightCode = rightCode;
	}

	/**
	 * Returns the same list object, so changes made by the caller alter this role's codes.
	 */
	public List<Integer> getRightCodes() {
		return rightCodes;
	}

	/**
	 * Replaces the list that combine appends to; the given list object is kept as it is.
	 */
	public void setRightCodes(List<Integer> rightCodes) {
		this.rightCodes = rightCodes;
	}


	public int getCombinedRightCode() {
		return combinedRightCode;
	}

	public void setCombinedRightCode(int combinedRightCode) {
		this.combinedRightCode = combinedRightCode;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * Each permission getter, whether prefixed may, has or is, returns its flag unchanged.
	 */
	public boolean mayGroupCall() {
		return groupCall;
	}
	public void setGroupCall(boolean groupCall) {
		this.groupCall = groupCall;
	}
	public boolean mayDirectCall() {
		return directCall;
	}
	public void setDirectCall(boolean directCall) {
		this.directCall = directCall;
	}
	public boolean maySessionCall() {
		return sessionCall;
	}
	public void setSessionCall(boolean sessionCall) {
		this.sessionCall = sessionCall;
	}
	public boolean mayDispatcherCall() {
		return dispatcherCall;
	}
	public void setDispatcherCall(boolean dispatcherCall) {
		this.dispatcherCall = dispatcherCall;
	}
	public boolean mayGroupChat() {
		return groupChat;
	}
	public void setGroupChat(boolean groupChat) {
		this.groupChat = groupChat;
	}
	public boolean mayDirectChat() {
		return directChat;
	}
	public void setDirectChat(boolean directChat) {
		this.directChat = directChat;
	}
	public boolean maySessionChat() {
		return sessionChat;
	}
	public void setSessionChat(boolean sessionChat) {
		this.sessionChat = sessionChat;
	}
	public boolean mayDispatcherChat() {
		return dispatcherChat;
	}
	public void setDispatcherChat(boolean dispatcherChat) {
		this.dispatcherChat = dispatcherChat;
	}
	public boolean maySessionSetupMultiuser() {
		return sessionSetupMultiuser;
	}
	public void setSessionSetupMultiuser(boolean sessionSetupMultiuser) {
		this.sessionSetupMultiuser = sessionSetupMultiuser;
	}
	public boolean maySessionSetupAutoaccept() {
		return sessionSetupAutoaccept;
	}
	public void setSessionSetupAutoaccept(boolean sessionSetupAutoaccept) {
		this.sessionSetupAutoaccept = sessionSetupAutoaccept;
	}
	public boolean maySessionSetupDispatcher() {
		return sessionSetupDispatcher;
	}
	public void setSessionSetupDispatcher(boolean sessionSetupDispatcher) {
		this.sessionSetupDispatcher = sessionSetupDispatcher;
	}
	public boolean isPositionVisible() {
		return positionVisible;
	}
	public void setPositionVisible(boolean positionVisible) {
		this.positionVisible = positionVisible;
	}
	public boolean mayReceiveGroupPositions() {
		return receiveGroupPositions;
	}
	public void setReceiveGroupPositions(boolean receiveGroupPositions) {
		this.receiveGroupPositions = receiveGroupPositions;
	}
	public boolean mayReceiveStoredPositions() {
		return receiveStoredPositions;
	}
	public void setReceiveStoredPositions(boolean receiveStoredPositions) {
		this.receiveStoredPositions = receiveStoredPositions;
	}
	
	public boolean maySosAlert() {
		return sosAlert;
	}
	public void setSosAlert(boolean sosAlert) {
		this.sosAlert = sosAlert;
	}
	public boolean hasSosRemoteCall() {
		return sosRemoteCall;
	}
	public void setSosRemoteCall(boolean sosRemoteCall) {
		this.sosRemoteCall = sosRemoteCall;
	}
	public boolean mayInvokeSosRemoteCall() {
		return sosRemoteCallInvocation;
	}
	public void setSosRemoteCallInvocation(boolean sosRemoteCallInvocation) {
		this.sosRemoteCallInvocation = sosRemoteCallInvocation;
	}
	public boolean hasMapRestriction() {
		return mapRestriction;
	}
	public void setMapRestriction(boolean mapRestriction) {
		this.mapRestriction = mapRestriction;
	}
	public boolean isDispatcher() {
		return dispatcher;
	}
	public void setDispatcher(boolean dispatcher) {
		this.dispatcher = dispatcher;
	}
	public boolean isAdmin() {
		return admin;
	}
	public void setAdmin(boolean admin) {
		this.admin = admin;
	}
	public boolean isSystemAdmin() {
		return systemAdmin;
	}
	public void setSystemAdmin(boolean systemAdmin) {
		this.systemAdmin = systemAdmin;
	}
	public boolean isSystemSupporter() {
		return systemSupporter;
	}
	public void setSystemSupporter(boolean systemSupporter) {
		this.systemSupporter = systemSupporter;
	}


	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}

	/**
	 * Although private, combine can call it on the roleTO argument, because Java checks access per
	 * class, not per instance.
	 */
	private int getCustomerId() {
		return customerId;
	}
	
	/**
	 * Renders every field on one line, including the rightCodes list.
	 */
	@Override
	public String toString() {
		return "code: " + rightCode + " customer: " + customerId + " code list: " + rightCodes.toString() + " combinedRightCode: " + combinedRightCode +
		" name: " + name +
		" description: " + description +
		" groupCall: " + groupCall +
		" directCall: " + directCall +
		" sessionCall: " + sessionCall +
		" dispatcherCall: " + dispatcherCall +
		" groupChat: " + groupChat +
		" directChat: " + directChat +
		" sessionChat: " + sessionChat +
		" dispatcherChat: " + dispatcherChat +
		" sessionSetupMultiuser: " + sessionSetupMultiuser +
		" sessionSetupAutoaccept: " + sessionSetupAutoaccept +
		" sessionSetupDispatcher: " + sessionSetupDispatcher +
		" positionVisible: " + positionVisible +
		" receiveGroupPositions: " + receiveGroupPositions +
		" receiveStoredPositions: " + receiveStoredPositions +
		" sosAlert: " + sosAlert +
		" sosRemoteCall: " + sosRemoteCall +
		" sosRemoteCallInvocation: " + sosRemoteCallInvocation +
		" mapRestriction: " + mapRestriction +
		" dispatcher: " + dispatcher +
		" admin: " + admin +
		" systemAdmin: " + systemAdmin +
		" systemSupporter: " + systemSupporter;
	}
}
