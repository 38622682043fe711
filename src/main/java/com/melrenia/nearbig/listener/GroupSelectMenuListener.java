/*
 * Callback reporting a selected group's ID and name together with an Android Account.
 */
package com.melrenia.nearbig.listener;

import android.accounts.Account;

public interface GroupSelectMenuListener {
	public void menuSelected(long groupID,String groupName,Account account);
}
