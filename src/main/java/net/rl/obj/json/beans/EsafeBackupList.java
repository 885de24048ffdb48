/*
 * Bean holding EsafeEntry backups; getBackups returns null until setBackups or addBackup supplies
 * a list.
 */
package net.rl.obj.json.beans;

import java.util.Vector;

public class EsafeBackupList {
	private Vector<EsafeEntry> backups;

	public Vector<EsafeEntry> getBackups() {
		return backups;
	}

	public void setBackups(Vector<EsafeEntry> backups) {
		this.backups = backups;
	}
	
	public void addBackup(EsafeEntry backup) {
		// The list is created on first add.
		if(this.backups == null) {
			this.backups = new Vector<EsafeEntry>();
		}
		this.backups.add(backup);
	}
}
