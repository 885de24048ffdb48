/*
 * Declares scheduling of XML and TseTar backups and loading of backup lists by date or of
 * individual files; each method declares throws Exception.
 */
package net.rl.obj.json.transaction;

import java.util.Date;

import net.rl.obj.json.beans.EsafeBackupList;

public interface IBackupScheduler {
	public void scheduleXMLBackup() throws Exception;
	/**
	 * Unlike the XML variant, this is scoped to one company number.
	 */
	public void scheduleTseTarBackup(String companyNumber) throws Exception;
	public EsafeBackupList loadBackupList(Date date) throws Exception;
	/**
	 * These loaders return nothing, so any result must go through the given IResponder.
	 */
	public void loadBackupFile(IResponder responder, String file) throws Exception;
	public EsafeBackupList loadEsafeTseTarList(Date date) throws Exception;
	public EsafeBackupList loadLocalTseTarList(Date date) throws Exception;
	public void loadEsafeTseTarFile(IResponder responder, String fileName) throws Exception;
	public void loadTseTarFile() throws Exception;
	public void loadLocalTseTarFile(IResponder responder, String tseNo, String fileName) throws Exception;
}
