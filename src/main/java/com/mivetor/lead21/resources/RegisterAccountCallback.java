/*
 * Finishes registration. A returned session becomes the application's session, the handler gets
 * code 1 with RESULT, and the session is saved, after the old user's data is cleared if needed.
 */
package com.mivetor.lead21.resources;

import android.text.TextUtils;

import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.UserSession;

class RegisterAccountCallback extends TwitterAdapter {
    final RegisterActivity registerActivity;

    RegisterAccountCallback(final RegisterActivity registerActivity){
        this.registerActivity = registerActivity;
    }

    public void registerAccount(UserSession session)
    {
        // A null session sends no message and changes nothing.
        if (session != null)
        {
            LeadApplication.getInstance().setUserSession(session);
            android.os.Message message = registerActivity.handler.obtainMessage(1);
            message.getData().putBoolean("RESULT", true);
            message.sendToTarget();
            UserSession storedSession = registerActivity.database.loadAccount();
            // Stored data is kept only if a stored session exists with a non-empty sessionId, an
            // expireTime of -1 and the same uid; any other case clears user data first.
            if ((storedSession == null) || (TextUtils.isEmpty(storedSession.sessionId)) || (storedSession.expireTime != -1L) || (!session.uid.equals(storedSession.uid))) {
                registerActivity.database.clearUserData();
            }

            registerActivity.database.saveUserSession(session);
        }
    }

    public void onException(TwitterException e, TwitterMethod method)
    {
        // Failures report the status code as ERROR_CODE after the adapter's own handling.
        super.onException(e, method);
        android.os.Message message = registerActivity.handler.obtainMessage(1);
        message.getData().putBoolean("RESULT", false);
        message.getData().putInt("ERROR_CODE", e.getStatusCode());
        message.sendToTarget();
    }
}
