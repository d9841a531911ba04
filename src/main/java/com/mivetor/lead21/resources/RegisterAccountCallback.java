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

    public void registerAccount(UserSession paramUserSession)
    {
        // A null session sends no message.
        if (paramUserSession != null)
        {
            // The application holds the new session before the handler is told.
            LeadApplication.getInstance().setUserSession(paramUserSession);
            android.os.Message localMessage = registerActivity.handler.obtainMessage(1);
            localMessage.getData().putBoolean("RESULT", true);
            localMessage.sendToTarget();
            UserSession localUserSession = registerActivity.database.loadAccount();
            // Stored user data survives only when the saved session has a sessionId, expireTime -1
            // and the same uid; any other case wipes it before the new session is saved.
            if ((localUserSession == null) || (TextUtils.isEmpty(localUserSession.sessionId)) || (localUserSession.expireTime != -1L) || (!paramUserSession.uid.equals(localUserSession.uid))) {
                registerActivity.database.clearUserData();
            }

            registerActivity.database.saveUserSession(paramUserSession);
        }
    }

    public void onException(TwitterException paramTwitterException, TwitterMethod paramTwitterMethod)
    {
        super.onException(paramTwitterException, paramTwitterMethod);
        android.os.Message localMessage = registerActivity.handler.obtainMessage(1);
        localMessage.getData().putBoolean("RESULT", false);
        localMessage.getData().putInt("ERROR_CODE", paramTwitterException.getStatusCode());
        localMessage.sendToTarget();
    }
}
