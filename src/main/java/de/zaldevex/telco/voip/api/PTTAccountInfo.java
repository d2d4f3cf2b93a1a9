/*
 * Holds an account's connect data, login data and verification status, all guarded by this
 * object's monitor. Each change calls notifyAll, so threads waiting in waitForData check again.
 * waitForData blocks until both data are set and the status is not failed, then returns them with
 * the status.
 */
package de.zaldevex.telco.voip.api;

class PTTAccountInfo 
{
	/*
	 * Account status values
	 */
	public static final int ACCOUNT_UNVERIFIED=0;
	public static final int ACCOUNT_OK=1;
	public static final int ACCOUNT_FAILED=2;	
	
	
	/*
	 * Account runtime information
	 */

	private PTTConnectData connectData=null;
	private PTTLoginData loginData=null;
	private int status=ACCOUNT_UNVERIFIED;

	/**
	 * get ConnectData from account
	 */

	synchronized PTTConnectData getConnectData() {
		return connectData;
	}

	synchronized PTTLoginData getLoginData() {
		return loginData;
	}


	public synchronized void setAccount(PTTConnectData connectData,
			PTTLoginData loginData) {
		// A null connectData keeps the previous value, but loginData is replaced even with null.
		if (connectData != null)
			this.connectData = connectData;
		this.loginData = loginData;
		status = ACCOUNT_UNVERIFIED;
		notifyAll();
	}

	public synchronized void reverify() {
		status = ACCOUNT_UNVERIFIED;
		notifyAll();
	}

	public synchronized void setStatus(PTTConnectData connectData,
			PTTLoginData loginData, int status) {
		// Compares by identity, so a status reported for data that setAccount has since replaced
		// is ignored.
		if ((this.connectData == connectData) && (this.loginData == loginData)) {
			this.status = status;
			notifyAll();
		}
	}
	

	public synchronized Object[] waitForData() throws InterruptedException {
		while (connectData == null || loginData == null
				|| status == ACCOUNT_FAILED)
			wait();
		// Array order is connect data, login data, then the status as an Integer.
		return new Object[] { connectData, loginData, new Integer(status) };
	}	

}
