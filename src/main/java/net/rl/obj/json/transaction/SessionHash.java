package net.rl.obj.json.transaction;

import java.io.Serializable;

public class SessionHash implements Serializable {
	/**
	 * Changing this value makes previously serialized instances fail to deserialize, so keep it
	 * while field changes stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String sessionHash;
	private String wsUri;

	/**
	 * @return the sessionHash
	 */
	public String getSessionHash() {
		return sessionHash;
	}

	/**
	 * @param sessionHash the sessionHash to set
	 */
	public void setSessionHash(String sessionHash) {
		this.sessionHash = sessionHash;
	}
	/**
	 * @return the wsUri
	 */
	public String getWsUri() {
		return wsUri;
	}
	/**
	 * @param wsUri the wsUri to set
	 */
	public void setWsUri(String wsUri) {
		this.wsUri = wsUri;
	}

}
