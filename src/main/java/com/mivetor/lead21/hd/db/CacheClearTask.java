/*
 * Packages one clearCache(key) call on an AccountDatabase as a Runnable so it can run later.
 */
package com.mivetor.lead21.hd.db;

class CacheClearTask implements Runnable {
	final AccountDatabase owner;
	final String key;
	
	CacheClearTask(AccountDatabase owner, String key) {
		this.owner = owner;
		this.key = key;
	}
	
	@Override
	public void run() {
		owner.clearCache(key);
	}
	
}
