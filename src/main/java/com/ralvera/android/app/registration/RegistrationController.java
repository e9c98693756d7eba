/*
 * Holds the state of one registration or Facebook sign-in and turns it into requests to the
 * external API. Callers first set a server URI. They then either call register, which requests an
 * invite and, on success, stores the email, URI and a fresh random password, or they set a
 * Facebook token and password for loginWithFacebookToken. confirmRegistration(String) sends the
 * stored email and password with the received code, and createNewAccount swaps the
 * AccountController's current account for a new one. The four Optional fields are the shared
 * state; reset clears all of them, and each request method returns an already failed future when
 * the fields it needs are absent.
 */
package com.ralvera.android.app.registration;

import android.content.Context;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralvera.android.app.WiperApplication;
import com.ralvera.android.app.account.AccountController;
import com.ralvera.android.app.account.WiperAccount;
import com.ralvera.android.ui.fragment.onboarding.RegisterFragment;
import com.ralvera.MainThreadExecutor;
import com.ralvera.client.WiperClientConfig;
import com.ralvera.client.WiperExtApiClient;
import com.ralvera.core.connection.UserProfile;
import com.ralvera.core.protocol.request.account.Login;
import com.ralvera.core.protocol.request.account.RequestInvite;
import com.ralvera.AccountId;
import com.ralvera.utils.CodeStyle;
import com.ralvera.GeneralUtils;

import java.net.URI;
import java.security.SecureRandom;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistrationController {
    
    private static final Logger log = LoggerFactory.getLogger(RegistrationController.class);
    /**
     * Passed both to the fake user profile and to the client config in getClient, so the two
     * always use the same setting.
     */
    public static final boolean VERIFY_CRT = true;
    public static final int PASSWORD_LENGTH = 64;
    private final AccountController accountController;
    /**
     * Each piece of state starts absent; the setters go through Optional.fromNullable, so passing
     * null clears a field instead of storing null.
     */
    private Optional<URI> registrationUri = Optional.absent();
    private Optional<String> registrationPassword = Optional.absent();
    private Optional<String> registrationEmail = Optional.absent();
    private Optional<String> registrationFacebookToken = Optional.absent();
    
    
    public RegistrationController(Context context) {
        this.accountController = new AccountController(context);
    }
    
    public RegistrationController(AccountController accountController) {
        this.accountController = accountController;
    }

    public RegistrationController setRegistrationUri(URI registrationUri) {
        this.registrationUri = Optional.fromNullable(registrationUri);
        return this;
    }

    public RegistrationController setRegistrationEmail(String registrationEmail) {
        this.registrationEmail = Optional.fromNullable(registrationEmail);
        return this;
    }

    public RegistrationController setRegistrationPassword(String registrationPassword) {
        this.registrationPassword = Optional.fromNullable(registrationPassword);
        return this;
    }
    
    public RegistrationController setRegistrationFacebookToken(String registrationToken){
    	registrationFacebookToken = Optional.fromNullable(registrationToken);
    	return this;
    }

    public RegistrationController reset() {
        registrationUri = Optional.absent();
        registrationEmail = Optional.absent();
        registrationPassword = Optional.absent();
        registrationFacebookToken = Optional.absent();
        return this;
    }
    
    /**
     * Needs URI, password and Facebook token all present; if any is absent no request is made and
     * the returned future has already failed with an IllegalStateException.
     */
    public ListenableFuture<Login.Result> loginWithFacebookToken(){
    	ListenableFuture<Login.Result> loginFacebookFuture;
    	if(!registrationUri.isPresent() || !registrationPassword.isPresent() || !registrationFacebookToken.isPresent()){
    		IllegalStateException ex = new IllegalStateException("Registration server URI cannot be null");
            loginFacebookFuture = Futures.immediateFailedFuture(ex);
    	}else{
    		final WiperExtApiClient extApiClient = getClient(registrationUri.get());
    		loginFacebookFuture = extApiClient.loginWithFacebookToken(registrationFacebookToken.get(), registrationPassword.get());
    	}
    	
    	return loginFacebookFuture;
    }
    
    
    /**
     * The email is trimmed for the invite request, and the same trimmed value is what gets stored
     * for confirmRegistration.
     */
    public ListenableFuture<Void> register(final String email, final String phone){
        final ListenableFuture<Void> registerFuture;
        if (!registrationUri.isPresent()) {
            IllegalStateException ex = new IllegalStateException("Registration server URI cannot be null");
            registerFuture = Futures.immediateFailedFuture(ex);
        } else {
            final URI serverUri = registrationUri.get();
            final WiperExtApiClient extApiClient = getClient(serverUri);
            ListenableFuture<RequestInvite.Result> inviteFuture = extApiClient.requestInvite(StringUtils.trim(email));
            // The stored fields change only inside this transform, which runs on the GUI task
            // executor, so a failed invite leaves the earlier email, URI and password untouched
            // and the returned future fails with the same cause.
            registerFuture = Futures.transform(inviteFuture, new Function<RequestInvite.Result, Void>() {
                @Override
                public Void apply(RequestInvite.Result result){
                    setRegistrationEmail(StringUtils.trim(email))
                    .setRegistrationUri(serverUri)
                    .setRegistrationPassword(generatePassword());
                    
                    return GeneralUtils.nullVoid;
                }
            }, WiperApplication.getInstance().getGuiTaskExecutor());
        }
        return registerFuture;
    }
    
    
    /**
     * Works from the state left by a successful register call; if URI, email or password is absent
     * nothing is sent and the future fails with CodeStyle.stubException().
     */
    public ListenableFuture<Login.Result> confirmRegistration(String code){
    	ListenableFuture<Login.Result> future;
        if(registrationUri.isPresent() && registrationEmail.isPresent() && registrationPassword.isPresent()){
        	future = confirmRegistration(registrationUri.get(), registrationEmail.get(), registrationPassword.get(), code);
        }else{
        	future = Futures.immediateFailedFuture(CodeStyle.stubException());
        }
        return future;
    }
    
    
    /**
     * The phone is not a parameter; it is read from RegisterFragment's static getter at call time,
     * so it must have been recorded there before confirming. The password is sent as the new
     * password.
     */
    public ListenableFuture<Login.Result> confirmRegistration(URI serverUri, String email, String password, String pin) {
        final WiperExtApiClient extApiClient = getClient(serverUri);

        final WiperExtApiClient.ConfirmRegistrationParameters parameters = 
                WiperExtApiClient.ConfirmRegistrationParameters.builder()
                .setEmail(email)
                .setConfirmCode(pin)
                .setNewPassword(password)
                .setPhone(RegisterFragment.getRegisteredPhone())
                .build();

        return extApiClient.confirmRegistration(parameters);
    }
    
    /**
     * Builds a new client on every call with nothing cached: a profile made only from the URI
     * yields the application's client config, which is combined with the same URI into the client
     * config.
     */
    private WiperExtApiClient getClient(URI serverUri){
        final WiperApplication application = WiperApplication.getInstance();
        final UserProfile userProfile = WiperExtApiClient.FakeUserProfile.create(serverUri, VERIFY_CRT);
        final WiperClientConfig clientConfig = application.getClientConfig(userProfile);
        final WiperExtApiClient extApiClient = new WiperExtApiClient(
                new WiperExtApiClient.Config(clientConfig, serverUri, VERIFY_CRT));
        return extApiClient;
    }
    
    /**
     * Returns 64 characters, each a letter or digit, drawn from a new SecureRandom; start and end
     * of 0 let RandomStringUtils pick its default character range.
     */
    public static String generatePassword() {
        return RandomStringUtils.random(PASSWORD_LENGTH, 0, 0, true, true, null, new SecureRandom());
    }

    /**
     * Removes the current account first and creates the new one only after that future succeeds,
     * whatever Boolean it yields; if removal fails the error is only logged and no account is
     * created. The callback runs on the main thread.
     */
    public void createNewAccount(final WiperAccount account, final AccountId accountID) {
        Futures.addCallback(accountController.tryRemoveCurrentAccount(), new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean removed) {
                accountController.createAccount(
                        account.getLogin(), 
                        account.getPassword(), 
                        account.getServerUri(), 
                        accountID, 
                        true);
            }

            @Override
            public void onFailure(Throwable throwable) {
                log.error("Failed to remove account:", throwable);
            }
        }, MainThreadExecutor.getInstance());
    }

    /**
     * Both getters return the stored Optional, absent until set and again after reset.
     */
    public Optional<String> getRegistrationPassword() {
        return registrationPassword;
    }

    public Optional<URI> getRegistrationUri() {
        return registrationUri;
    }
   
    
}
