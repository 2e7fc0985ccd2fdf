/*
 * Binds an account authenticator for the app's single sync account. getAccount builds that account
 * from the fixed name and type. onCreate creates the Authenticator and onBind returns its binder,
 * which relies on onCreate having run first, as the service lifecycle ensures. The authenticator
 * answers addAccount and confirmCredentials with null and throws UnsupportedOperationException
 * from its other operations.
 */
package es.caltafen.android.repository.syncadapter;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Servicio del autenticador de la cuenta de sincronización. La cuenta no tiene credenciales:
 * SyncUtils la añade y el autenticador no crea ni valida ninguna.
 */
public class AuthenticatorService extends Service {

    /**
     * Name and type as declared in authenticator.xml and syncadapter.xml.
     */
    private static final String ACCOUNT_TYPE = "es.caltafen.android";
    /**
     * getAccount creates a new Account on each call. Account equality compares name and type, so
     * every instance stands for the same account.
     */
    private static final String ACCOUNT_NAME = "Recetas";

    private Authenticator mAuthenticator;

    public static Account getAccount() {
        return new Account(ACCOUNT_NAME, ACCOUNT_TYPE);
    }

    @Override
    public void onCreate() {
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {

        Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                String authTokenType, String[] requiredFeatures, Bundle options)
                throws NetworkErrorException {
            // Returning null gives the caller no result bundle; no account is created or stored
            // here.
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                Bundle options) throws NetworkErrorException {
            // No credentials exist, so there is nothing to confirm and no result is returned.
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) throws NetworkErrorException {
            // The account has no tokens, so a token request ends in this exception rather than a
            // result bundle.
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                String authTokenType, Bundle options) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                String[] features) throws NetworkErrorException {
            throw new UnsupportedOperationException();
        }
    }
}
