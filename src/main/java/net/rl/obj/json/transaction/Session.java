package net.rl.obj.json.transaction;

import java.io.Serializable;
import java.util.Date;

/**
 * serialVersionUID stays 1, so field changes must keep the serialized form compatible; the id will
 * not flag a mismatch.
 */
public class Session implements Serializable {
	private static final long serialVersionUID = 1L;
	private long sessionId;
	private String name;
	private String loginNm;
	private Integer companyNo;
	/**
	 * employeeId defaults to -100 and drawerNo to -1 until set. The first constructor overwrites
	 * employeeId.
	 */
	private Integer employeeId = -100;
	private String employeeNm;
	private Integer drawerNo = -1;
	private String terminalCd;
	private String password;
	private String pin = "";
	private Date loginTs;
	private Date accessTs;
	private String sessionHash;
	private String planetWsUri;

	/**
	 * name and employeeNm both get employeeNm. companyNo stays null and pin stays "".
	 */
	public Session(Integer employeeId, String employeeNm, String loginNm, String password) {
		this.name = employeeNm;
		this.employeeId = employeeId;
		this.employeeNm = employeeNm;
		this.loginNm = loginNm;
		this.password = password;
		this.loginTs = new Date();
		// loginTs and accessTs refer to the same Date object, so mutating one changes the other.
		this.accessTs = loginTs;
	}
	
	/**
	 * companyNo comes first here, and the employee id is passed as eid near the end.
	 */
	public Session(Integer companyNo, String employeeNm, String loginNm, String password, Integer eid, String pin) {
		this.name = employeeNm;
		this.companyNo = companyNo;
		this.employeeNm = employeeNm;
		this.loginNm = loginNm;
		this.password = password;
		this.employeeId = eid;
		this.pin = pin;
		this.loginTs = new Date();
		this.accessTs = loginTs;
	}
	
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the loginNm
	 */
	public String getLoginNm() {
		return loginNm;
	}

	/**
	 * @param loginNm the loginNm to set
	 */
	public void setLoginNm(String loginNm) {
		this.loginNm = loginNm;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the loginTs
	 */
	public Date getLoginTs() {
		return loginTs;
	}

	/**
	 * @param loginTs the loginTs to set
	 */
	public void setLoginTs(Date loginTs) {
		// Stores the given reference, so later changes to that Date show up here.
		this.loginTs = loginTs;
	}

	/**
	 * @return the accessTs
	 */
	public Date getAccessTs() {
		return accessTs;
	}

	/**
	 * @param accessTs the accessTs to set
	 */
	public void setAccessTs(Date accessTs) {
		this.accessTs = accessTs;
	}
	
	// the given id is not stored
	public void setSessionId(long id){
	}
	
	/**
	 * Always returns 0, because nothing assigns sessionId.
	 */
	public long getSessionId(){
		return this.sessionId;
	}
	
	public String getSessionHash() {
		return sessionHash;
	}

	public void setSessionHash(String sessionHash) {
		this.sessionHash = sessionHash;
	}

	public Integer getEmployeeId() {
		return employeeId;
	}

	public void setEmployeeId(Integer employeeId) {
		this.employeeId = employeeId;
	}

	/**
	 * @return the pin
	 */
	public String getPin() {
		return pin;
	}

	/**
	 * @param pin the pin to set
	 */
	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getEmployeeNm() {
		return employeeNm;
	}

	public void setEmployeeNm(String employeeNm) {
		this.employeeNm = employeeNm;
	}

	public Integer getCompanyNo() {
		return companyNo;
	}

	public void setCompanyNo(Integer companyNo) {
		this.companyNo = companyNo;
	}

	public Integer getDrawerNo() {
		return drawerNo;
	}

	public void setDrawerNo(Integer drawerNo) {
		this.drawerNo = drawerNo;
	}

	public String getTerminalCd() {
		return terminalCd;
	}

	public void setTerminalCd(String terminalCd) {
		this.terminalCd = terminalCd;
	}

	/**
	 * @return the planetWsUri
	 */
	public String getPlanetWsUri() {
		return planetWsUri;
	}

	/**
	 * @param planetWsUri the planetWsUri to set
	 */
	public void setPlanetWsUri(String planetWsUri) {
		this.planetWsUri = planetWsUri;
	}

}
