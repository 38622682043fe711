package com.melrenia.nearbig.auth;

/**
 * Marks the screens of the authentication flow. They pass the account as the "_phoneInfo" extra
 * (AccountInfo) and tell their step by "_viewMode": 0 new user, 1 e-mail log-in, 4 number change,
 * 19 e-mail registration asked later, 20/21 terms only, 51 certification for a caller.
 */
public interface AuthDefines {
}
