/*
 * Acts as the app's one client for a remote backend, covering account login, logout and
 * registration, in-app billing checks, product and owner registration, and dive-log reading and
 * saving. Each public request method refuses, by returning false, when its callback field is
 * already set; otherwise it stores the caller's ResultCallback, builds a RequestTask and enqueues
 * it on networkClient. The matching StringCallback handler parses the server's string reply, often
 * as XML through XmlDomArchive, notifies the stored callback once and clears the field so the next
 * request can start. Login runs through loginHandler, then requestUserInfo, then userInfoHandler,
 * which fills loginResult before anyone is told. Saving a dive log runs through logSaveHandler,
 * diveLogUploadHandler, siteProposalHandler and diveLogImageHandler, which all share diveLogHeader
 * and logSaveCallback.
 */
package com.galrelin.common.bluebuddyapp;

import android.util.Log;
import android.util.Pair;

import com.galrelin.common.billing.Billing;
import com.galrelin.common.billing.BillingResult;
import com.galrelin.common.bluebuddy.fragments.ProductRegistrationFragment;
import com.galrelin.common.divelog.comm.DiveLogHeaderResult;
import com.galrelin.common.divelog.comm.DiveLogQuery;
import com.galrelin.common.divelog.comm.DiveLogRequests;
import com.galrelin.common.divelog.comm.DiveLogService;
import com.galrelin.common.divelog.comm.DiveSiteSearch;
import com.galrelin.common.divelog.comm.LogCommentResult;
import com.galrelin.common.divelog.log.DiveLogHeader;
import com.galrelin.common.divelog.log.DiveLogProfile;
import com.galrelin.common.divelog.log.DiveLogSequence;
import com.galrelin.common.divelog.log.DiveLogUserData;
import com.galrelin.common.divelog.log.DiveSite;
import com.galrelin.common.divelog.log.GasSupply;
import com.galrelin.common.libcomputer.ComputerInfo;
import com.galrelin.common.license.LicenseInfo;
import com.galrelin.common.license.LicenseUtils;
import com.galrelin.common.license.level.AccessLevel;
import com.galrelin.common.license.level.LicenseAccess;
import com.galrelin.common.networking.HttpRequest;
import com.galrelin.common.networking.NetworkRequest;
import com.galrelin.common.networking.RequestQueue;
import com.galrelin.common.networking.RequestTask;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.networking.StringCallback;
import com.galrelin.common.networking.login.AccountService;
import com.galrelin.common.networking.login.LoginListener;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.xml.XmlDomArchive;
import com.galrelin.common.util.DateTime;
import com.galrelin.common.util.StreamUtil;
import com.galrelin.common.util.UtmPoint;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * One object serves as account service, billing listener, registration service and dive-log
 * service, so every screen that gets it through getInstance shares the same login state and the
 * same pending-request fields.
 */
public class BlueBuddyServerComm
    implements AccountService, Billing.BillingAuthListener, ProductRegistrationFragment.RegistrationService,
               DiveLogService
{
    /**
     * Filled on the first getInstance call. It is protected, so a subclass can place its own
     * instance here before that call.
     */
    protected static BlueBuddyServerComm   instance;

    /**
     * Each ResultCallback field below holds the caller of the one pending request of its kind.
     * Non-null means a reply is still awaited, and the start method returns false. The handler
     * nulls the field after it delivers the result or error.
     */
    private ResultCallback<Void>                logDeleteCallback;
    private ResultCallback<Void>                commentDeleteCallback;
    private ResultCallback<Void>                imageUploadCallback;
    private ResultCallback<LogCommentResult>    logCommentsCallback;
    private ResultCallback<List<Pair<String, String>>>
                                                manufacturersCallback;
    private ResultCallback<List<ComputerInfo>>  computersCallback;
    private ResultCallback<String>              productRegistrationCallback;
    private ResultCallback<java.util.List<DiveSite>>   diveSitesCallback;
    private ResultCallback<DiveLogUserData>     diveLogUserDataCallback;
    private ResultCallback<DiveLogProfile>      diveLogProfileCallback;
    private ResultCallback<List<GasSupply>>    diveLogEventsCallback;
    private ResultCallback<DiveLogSequence>     diveLogSequenceCallback;
    /**
     * The log being saved by createLogHeader. The save handlers read and change it step by step:
     * sequence id, dive id, site external id and log id. It is replaced only when no save is
     * pending.
     */
    protected DiveLogHeader                     diveLogHeader;

    /**
     * Set by registerAccount and sendPasswordReminder. Cleared by registerHandler and
     * passwordResetHandler after one notification.
     */
    private ResultCallback<String>              registerCallback,
                                                passwordResetCallback;
    /**
     * Pending caller of updateDiveSite. diveSiteHandler clears it on every reply, even when it is
     * already null.
     */
    private ResultCallback<DiveSite>            diveSiteCallback;
    /**
     * One callback for the whole multi-step save. Any step's error ends the chain by reporting to
     * it. Success is reported only at the last step, either in diveLogImageHandler or in
     * uploadDiveSite when the header has no user data.
     */
    private ResultCallback<Void>                logSaveCallback;
    /**
     * Null before any login, and every getter then treats the user as logged out. loginHandler
     * creates it from the license check, parseUserInfo fills in its expiration, and a logout reply
     * with an empty body replaces it with an unvalidated one.
     */
    protected LicenseAccess                     loginResult;
    /**
     * Set as soon as a login starts, before the server answers, and cleared when a logout
     * succeeds.
     */
    protected String                            personalId;
    /**
     * passwordHash holds lowercase hex MD5 from loginWithDevice, or the lowercased password from
     * authenticate. It is combined with sessionToken in validateLicense and handed to the
     * listener's onCredentialsSaved. sessionToken is the 40-character body of a successful login
     * reply.
     */
    private String                              passwordHash,
                                                sessionToken;
    /**
     * Set only when the user-info reply reports liability_accepted as non-zero. It becomes null if
     * that reply's date cannot be parsed, and a logout clears it.
     */
    private DateTime                            liabilityAcceptedDate;
    /**
     * Long-lived observer told about every profile load and about saved credentials. Unlike the
     * ResultCallback fields, it is never cleared after a notification.
     */
    private LoginListener                       loginListener;
    /**
     * Both receive a list of exactly eight strings in a fixed field order. The handlers send an
     * error instead when the expected XML element is missing.
     */
    private ResultCallback<List<String>>        ownerInfoCallback,
                                                productRegistrationInfoCallback;
    private ResultCallback<Float>               priceCallback;
    /**
     * fetchRegistration sets this to true. It allows exactly one retry against the older
     * owner-information endpoint when the first reply is "404".
     */
    private boolean                             ownerInfoRetried;
    /**
     * Shared by authenticate, loginWithDevice and fetchProfile, so only one of these three can be
     * in flight at a time. A successful login keeps it set through the user-info round trip.
     */
    private ResultCallback<LicenseInfo>         loginCallback;

    /**
     * Turns the billing server's numeric status reply into a BillingResult for the caller of
     * beginBillingVerify.
     */
    private StringCallback billingVerifyHandler = new StringCallback()
    {
        @Override
        public void onSuccess(String result)
        {
            // A reply with nobody waiting is dropped.
            if (billingCallback == null)
                return;

            try {
                // Decode integer field
                BillingResult code;
                // The reply body must be a plain integer. For example, "200" gives OK and "404"
                // gives ProductIdNotRecognized. Any number not listed gives null, so no result is
                // delivered, although the finally block still clears the callback.
                switch (Integer.parseInt(result)) {
                    case 200:   code = BillingResult.OK;                                        break;
                    case 1:     code = BillingResult.DuplicateRequest;                          break;
                    case 404:   code = BillingResult.ProductIdNotRecognized;                    break;
                    case 2:     code = BillingResult.SignatureNotValid;                         break;
                    case 4:     code = BillingResult.ProductIdsNotMatching;                     break;
                    case 400:   code = BillingResult.MissingParameters;                         break;
                    default:    code = null;                                                    break;
                }

                // Notify caller of result
                if (code != null)
                    billingCallback.onResult(code);
            } catch (NumberFormatException e) {
                // A body that is not numeric, such as an HTML error page, ends up here, and the
                // whole body is quoted in the message.
                billingCallback.onError("Invalid response message: " + result);
            } finally {
                // Runs on every path, including a thrown exception, so a later beginBillingVerify
                // never finds a stale callback.
                billingCallback = null;
            }
        }

		@Override
		public void onError(String error) {
			// Transport failures are passed on once, and only when a verification is pending.
			if (billingCallback != null) {
				billingCallback.onError(error);
				billingCallback = null;
			}
		}
    };

    /**
     * Handles the first step of authenticate and loginWithDevice. It tells three reply shapes
     * apart: no body, a 40-character token, or anything else, which is treated as an error
     * message.
     */
    private StringCallback loginHandler = new StringCallback() {
        @Override
        public void onSuccess(String result)
        {
            // With no body, the caller and the listener both get an unvalidated LicenseInfo.
            // loginResult and the session token stay as they were.
            if (result == null)
            {
                LicenseInfo info = new LicenseInfo(false);
                if (loginCallback != null)
                {
                    loginCallback.onResult(info);
                    loginCallback = null;
                }
                if (loginListener != null)
                    loginListener.onProfileLoaded(info);
            }
            else if (result.length() == 40)
            {
                // A body of exactly 40 characters is taken as the session token. A body of any
                // other length falls to the error branch below.
                sessionToken = result;
                // Needs passwordHash to be set already. Both login methods set it before they
                // enqueue the request, so the field is ready when this reply arrives.
                LicenseInfo info = LicenseUtils.validateLicense(passwordHash, sessionToken);
                loginResult = new LicenseAccess(info);
                // loginCallback is deliberately left set. The caller is answered only after the
                // user-info request completes, and any new login is refused until then.
                requestUserInfo();
            }
            else
            {
                // Any other body is reported as the error text. The listener is not told about
                // failed logins.
                if (loginCallback != null)
                {
                    loginCallback.onError(result);
                    loginCallback = null;
                }
            }
        }

        @Override
        public void onError(String error) {
            // Network failure during login. The listener is not notified, and loginResult keeps
            // its earlier value.
            if (loginCallback != null)
            {
                loginCallback.onError(error);
                loginCallback = null;
            }
        }
    };

    /**
     * Second step of login. It reads the user record into userId, loginResult.expiration and
     * liabilityAcceptedDate, then notifies the login caller and the listener.
     */
    private StringCallback userInfoHandler = new StringCallback() {

        @Override
        public void onSuccess(String result)
        {
            // If the reply has no "user" element, parsing is skipped, and the caller still gets
            // the loginResult built from the token check.
            PropertyStore reader = new XmlDomArchive(result);
            if (reader.startElement("user"))
            {
                parseUserInfo(reader);
                reader.endElement();
            }

            // loginResult is delivered here, not in loginHandler, so the caller sees the
            // expiration that parseUserInfo filled in.
            if (loginCallback != null)
            {
                loginCallback.onResult(loginResult);
                loginCallback = null;
            }
            if (loginListener != null)
            {
                loginListener.onProfileLoaded(loginResult);
                // Credentials are handed to the listener only on this success path, never when the
                // user-info request fails.
                loginListener.onCredentialsSaved(sessionToken, passwordHash);
            }
        }

        @Override
        public void onError(String error)
        {
            // A failed user-info request still counts as a successful login. The caller gets
            // loginResult as a result, not an error, because the token check already passed.
            if (loginCallback != null)
            {
                loginCallback.onResult(loginResult);
                loginCallback = null;
            }
            if (loginListener != null)
                loginListener.onProfileLoaded(loginResult);
        }
    };

    /**
     * Handles the reply to fetchProfile's logout request. A null or empty body both end the
     * session state; any other body is an error.
     */
    private StringCallback logoutHandler = new StringCallback()
    {

        @Override
        public void onSuccess(String result)
        {
            // With no body, the caller gets a LicenseInfo built from the current validated flag,
            // while loginResult itself is kept. The personal fields are reset.
            if (result == null)
            {
                if (loginCallback != null)
                    loginCallback.onResult(new LicenseInfo(loginResult.validated));
                if (loginListener != null)
                    loginListener.onProfileLoaded(new LicenseInfo(loginResult.validated));

                personalId = null;
                liabilityAcceptedDate = null;
                userId = -1;
            }
            else if (result.length() == 0)
            {
                // With an empty body, loginResult is replaced by an unvalidated access object, so
                // isLoggedIn returns false from then on.
                loginResult = new LicenseAccess(false);
                if (loginCallback != null)
                    loginCallback.onResult(loginResult);
                if (loginListener != null)
                    loginListener.onProfileLoaded(loginResult);

                personalId = null;
                liabilityAcceptedDate = null;
                userId = -1;
            }
            else
            {
                // A non-empty body is the server's error text. When nobody is waiting, returning
                // early skips the clear below, which has nothing to clear anyway.
                if (loginCallback != null)
                    loginCallback.onError(result);
                else
                    return;
            }

            // Shared clear for the two branches that end the session.
            loginCallback = null;
        }

        @Override
        public void onError(String error)
        {
            if (loginCallback != null)
            {
                loginCallback.onError(error);
                loginCallback = null;
            }
        }
    };

    /**
     * Registration succeeds only when the reply starts with the marker text. Every other reply
     * goes to the error path with the body as its message.
     */
    private StringCallback registerHandler = new StringCallback()
    {
        @Override
        public void onSuccess(String result)
        {
            final String marker = "ok. account created:";
            if (result.startsWith(marker))
            {
                if (registerCallback != null)
                {
                    // The whole reply, marker included, is passed to the caller. For example, "ok.
                    // account created: …" is delivered unchanged.
                    registerCallback.onResult(result);
                    registerCallback = null;
                }
            }
            else
            {
                // Sending the body through onError keeps a single place that notifies and clears
                // registerCallback.
                onError(result);
            }
        }

        @Override
        public void onError(String error)
        {
            if (registerCallback != null)
            {
                registerCallback.onError(error);
                registerCallback = null;
            }
        }
    };

    /**
     * Works like registerHandler, but for password reset replies and with its own marker.
     */
    private StringCallback passwordResetHandler = new StringCallback()
    {
        @Override
        public void onSuccess(String result)
        {
            final String marker = "ok. password reset";
            if (result.startsWith(marker))
            {
                if (passwordResetCallback != null)
                {
                    // The caller gets the full server text, including the "ok. password reset"
                    // prefix.
                    passwordResetCallback.onResult(result);
                    passwordResetCallback = null;
                }
            }
            else
            {
                // An unexpected body becomes the error message through the shared onError.
                onError(result);
            }
        }

        @Override
        public void onError(String error)
        {
            if (passwordResetCallback != null)
            {
                passwordResetCallback.onError(error);
                passwordResetCallback = null;
            }
        }
    };

    /**
     * Parses the owner-information XML into eight strings. It can retry once against an older
     * endpoint.
     */
    private StringCallback ownerInfoHandler = new StringCallback() {
        @Override
        public void onSuccess(String result) {
            // A "404" reply while the retry flag is set triggers the single fallback. The flag is
            // cleared first, so a second "404" goes through the parsing branch like any other
            // reply.
            if (result.equals("404") && ownerInfoRetried) {
                ownerInfoRetried = false;
                // The retry reuses this same handler and keeps ownerInfoCallback set, so the
                // original caller gets the fallback's answer.
                RequestTask ownerInfoTask = createRequest("mobile/divePAL/log/read_owner_information.php", null, ownerInfoHandler);
                networkClient.enqueue(ownerInfoTask);
            } else {
                PropertyStore reader = new XmlDomArchive(result);
                List<String> items = new ArrayList<String>();

                // List positions are fixed: 0 firstName, 1 lastName, 2 address, 3 city, 4 zip, 5
                // state, 6 country, 7 email. Callers index the list by these positions.
                if (reader.startElement("ownerInformation")) {
                    Holder<String> strHolder = new Holder<String>();

                    // The return values of readStringInto are not checked. Once the element is
                    // found, the list always gets exactly one entry per field.
                    reader.readStringInto("firstName", strHolder);
                    items.add(strHolder.getValue());
                    reader.readStringInto("lastName", strHolder);
                    items.add(strHolder.getValue());
                    reader.readStringInto("address", strHolder);
                    items.add(strHolder.getValue());
                    reader.readStringInto("city", strHolder);
                    items.add(strHolder.getValue());
                    reader.readStringInto("zip", strHolder);
                    items.add(strHolder.getValue());
                    reader.readStringInto("state", strHolder);
                    items.add(strHolder.getValue());
                    reader.readStringInto("country", strHolder);
                    items.add(strHolder.getValue());
                    reader.readStringInto("email", strHolder);
                    items.add(strHolder.getValue());

                    reader.endElement();
                }

                // Eight entries appear only when the ownerInformation element was found. Without
                // it the list is empty and the caller gets an error.
                if (items.size() == 8) {
                    if (ownerInfoCallback != null) {
                        ownerInfoCallback.onResult(items);
                        ownerInfoCallback = null;
                    }
                } else {
                    // Inside the anonymous class, this.onError is the handler's own onError, which
                    // notifies and clears ownerInfoCallback.
                    this.onError("Invalid response from server");
                }
            }
        }

        @Override
        public void onError(String error) {
            if (ownerInfoCallback != null) {
                ownerInfoCallback.onError(error);
                ownerInfoCallback = null;
            }
        }
    };

    /**
     * Parses a productRegistration element into eight strings, in the same way as ownerInfoHandler
     * but without a retry.
     */
    private StringCallback productRegistrationHandler = new StringCallback() {
        @Override
        public void onSuccess(String result) {
            PropertyStore reader = new XmlDomArchive(result);
            List<String> items = new ArrayList<String>();

            if (reader.startElement("productRegistration")) {
                Holder<String> strHolder = new Holder<String>();

                // Positions are 0 purchaseDate, 1 storeName, 2 storeAddress, 3 storeCity, 4
                // storeZIP, 5 storeState, 6 storeCountry, 7 storeWebsite.
                reader.readStringInto("purchaseDate", strHolder);
                items.add(strHolder.getValue());
                reader.readStringInto("storeName", strHolder);
                items.add(strHolder.getValue());
                reader.readStringInto("storeAddress", strHolder);
                items.add(strHolder.getValue());
                reader.readStringInto("storeCity", strHolder);
                items.add(strHolder.getValue());
                reader.readStringInto("storeZIP", strHolder);
                items.add(strHolder.getValue());
                reader.readStringInto("storeState", strHolder);
                items.add(strHolder.getValue());
                reader.readStringInto("storeCountry", strHolder);
                items.add(strHolder.getValue());
                reader.readStringInto("storeWebsite", strHolder);
                items.add(strHolder.getValue());

                reader.endElement();
            }

            // A missing productRegistration element leaves the list empty, which is reported as an
            // invalid response.
            if (items.size() == 8) {
                if (productRegistrationInfoCallback != null) {
                    productRegistrationInfoCallback.onResult(items);
                    productRegistrationInfoCallback = null;
                }
            } else {
                this.onError("Invalid response from server");
            }
        }

        @Override
        public void onError(String error) {
            if (productRegistrationInfoCallback != null) {
                productRegistrationInfoCallback.onError(error);
                productRegistrationInfoCallback = null;
            }
        }
    };

    /**
     * Handles the reply to submitRegistration. A body starting with "in_use" is a refusal; any
     * other body counts as success.
     */
    private StringCallback inUseHandler = new StringCallback() {
        @Override
        public void onSuccess(String serial) {
            final String marker = "in_use";
            if (serial.startsWith(marker)) {
                // The whole body, "in_use" prefix included, becomes the error message.
                onError(serial);
            }
            else {
                if (productRegistrationCallback != null) {
                    // On success the raw body is passed to the caller unchanged.
                    productRegistrationCallback.onResult(serial);
                    productRegistrationCallback = null;
                }
            }
        }

        @Override
        public void onError(String error) {
            if (productRegistrationCallback != null) {
                productRegistrationCallback.onError(error);
                productRegistrationCallback = null;
            }
        }
    };

    /**
     * Collects every "site" child of a diveSites element into a list.
     */
    private StringCallback diveSitesHandler = new StringCallback() {
        @Override
        public void onSuccess(String result) {
            java.util.List<DiveSite> sites = new java.util.ArrayList<DiveSite>();
            PropertyStore reader = new XmlDomArchive(result);

            // A missing diveSites element is not an error: the caller gets an empty list.
            if (reader.startElement("diveSites")) {
                Object obj = reader.nextElement(null, "site");
                while (obj != null) {
                    DiveSite diveSite = new DiveSite();
                    // Sites that fail deserializeFields are skipped, so the list may be shorter
                    // than the number of site elements.
                    if (diveSite.deserializeFields(reader))
                        sites.add(diveSite);

                    // The current element is passed back in to move on to the next "site" sibling.
                    // null ends the loop.
                    obj = reader.nextElement(obj, "site");
                }

                reader.endElement();
            }

            if (diveSitesCallback != null) {
                diveSitesCallback.onResult(sites);
                diveSitesCallback = null;
            }
        }

        @Override
        public void onError(String error) {
            if (diveSitesCallback != null) {
                diveSitesCallback.onError(error);
                diveSitesCallback = null;
            }
        }
    };

    /**
     * Reads a diveLogDetails element into a new DiveLogUserData for getUserData.
     */
    private StringCallback diveLogUserDataHandler = new StringCallback() {
        @Override
        public void onSuccess(String result) {
            DiveLogUserData userData = new DiveLogUserData();
            PropertyStore reader = new XmlDomArchive(result);

            if (reader.startElement("diveLogDetails")) {
                userData.readFields(reader);
                reader.endElement();

                if (diveLogUserDataCallback != null) {
                    diveLogUserDataCallback.onResult(userData);
                    diveLogUserDataCallback = null;
                }
            }
            else if (diveLogUserDataCallback != null) {
                // A reply without the diveLogDetails element is reported as an error, not as empty
                // data.
                diveLogUserDataCallback.onError("Invalid response from server");
                diveLogUserDataCallback = null;
            }
        }

        @Override
        public void onError(String error) {
            if (diveLogUserDataCallback != null) {
                diveLogUserDataCallback.onError(error);
                diveLogUserDataCallback = null;
            }
        }
    };

    /**
     * Reads a graph element into a DiveLogProfile for getLogProfile.
     */
    private StringCallback diveLogProfileHandler = new StringCallback() {
        @Override
        public void onSuccess(String result) {
            DiveLogProfile profile = new DiveLogProfile();
            PropertyStore reader = new XmlDomArchive(result);

            if (reader.startElement("graph")) {
                // the id element is read and discarded
                reader.readOptionalString("id", new Holder<String>());

                // Reading starts after the id element, which has already been consumed by the line
                // above.
                profile.readFields(reader);
                reader.endElement();

                if (diveLogProfileCallback != null) {
                    diveLogProfileCallback.onResult(profile);
                    diveLogProfileCallback = null;
                }
            }
            else if (diveLogProfileCallback != null) {
                diveLogProfileCallback.onError("Invalid response from server");
                diveLogProfileCallback = null;
            }
        }

        @Override
        public void onError(String error) {
            if (diveLogProfileCallback != null) {
                diveLogProfileCallback.onError(error);
                diveLogProfileCallback = null;
            }
        }
    };

    /**
     * Builds one GasSupply per child of an events element from its dive time, event type and
     * optional UTM coordinates.
     */
    private StringCallback diveLogEventsHandler = new StringCallback() {
        @Override
        public void onSuccess(String result) {
            List<GasSupply> events = new ArrayList<GasSupply>();
            PropertyStore reader = new XmlDomArchive(result);
            Holder<Integer> intHolder = new Holder<Integer>();
            Holder<Double> dblHolder = new Holder<Double>();

            if (reader.startElement("events")) {
                // No element name is given, so every child of events is visited, whatever its tag.
                Object obj = reader.nextElement(null);
                while (obj != null) {
                    int diveTime = 0, eventType = 0;
                    UtmPoint loc;

                    // intHolder and dblHolder are reused for every field and every event, and the
                    // boolean results of the optional reads are not checked.
                    reader.readOptionalInt("diveTime", intHolder);
                    diveTime = intHolder.getValue();

                    reader.readOptionalInt("eventType", intHolder);
                    eventType = intHolder.getValue();

                    // Coordinates are optional per event. Without them the event gets a null
                    // location.
                    if (reader.startElement("coordinates")) {
                        double easting, northing;
                        int zone;
                        boolean northernHemisphere;

                        reader.readOptionalDouble("easting", dblHolder);
                        easting = dblHolder.getValue();

                        reader.readOptionalDouble("northing", dblHolder);
                        northing = dblHolder.getValue();

                        reader.readOptionalInt("zone", intHolder);
                        zone = intHolder.getValue();

                        reader.readOptionalInt("hemisphere", intHolder);
                        // Any non-zero hemisphere value means northern. For example, 1 gives true
                        // and 0 gives false.
                        northernHemisphere = !(intHolder.getValue() == 0);
                        // UtmPoint takes northing before easting, the reverse of the order in
                        // which they are read above.
                        loc = new UtmPoint(northing, easting, zone, northernHemisphere);
                    }
                    else
                        loc = null;

                    events.add(new GasSupply(diveTime, eventType, loc));
                    obj = reader.nextElement(obj);
                }

                reader.endElement();

                if (diveLogEventsCallback != null) {
                    diveLogEventsCallback.onResult(events);
                    diveLogEventsCallback = null;
                }
            }
            else if (diveLogEventsCallback != null) {
                // A reply without the events element is reported as an error rather than as an
                // empty list.
                diveLogEventsCallback.onError("Invalid response from server");
                diveLogEventsCallback = null;
            }
        }

        @Override
        public void onError(String error) {
            if (diveLogEventsCallback != null) {
                diveLogEventsCallback.onError(error);
                diveLogEventsCallback = null;
            }
        }
    };

    /**
     * Reads a session element into a DiveLogSequence for getLogSequence. A missing element is
     * reported as an error.
     */
    private StringCallback diveLogSequenceHandler = new StringCallback() {
        @Override
        public void onSuccess(String result) {
            DiveLogSequence seq = new DiveLogSequence();
            PropertyStore reader = new XmlDomArchive(result);

            if (reader.startElement("session")) {
                seq.readFields(reader);
                reader.endElement();

                if (diveLogSequenceCallback != null) {
                    diveLogSequenceCallback.onResult(seq);
                    diveLogSequenceCallback = null;
                }
            }
            else if (diveLogSequenceCallback != null) {
                diveLogSequenceCallback.onError("Invalid response from server");
                diveLogSequenceCallback = null;
            }
        }

        @Override
        public void onError(String error) {
            if (diveLogSequenceCallback != null) {
                diveLogSequenceCallback.onError(error);
                diveLogSequenceCallback = null;
            }
        }
    };

    /**
     * Reads a single site element for updateDiveSite.
     */
    private StringCallback diveSiteHandler = new StringCallback() {
        @Override
        public void onSuccess(String result)
        {
            DiveSite diveSite = new DiveSite();
            PropertyStore reader = new XmlDomArchive(result);

            if (reader.startElement("site"))
            {
                diveSite.deserializeFields(reader);
                reader.endElement();
            }
            else
            {
                // A reply without a site element gives the caller a null result, not an error.
                diveSite = null;
            }
            if (diveSiteCallback != null)
                diveSiteCallback.onResult(diveSite);

            // Cleared unconditionally, so a reply that arrives after the field was already cleared
            // has no effect.
            diveSiteCallback = null;
        }

        @Override
        public void onError(String error)
        {
            if (diveSiteCallback != null)
                diveSiteCallback.onError(error);

            diveSiteCallback = null;
        }
    };

    /**
     * Step two of the save chain. The body of the sequence request is taken as the new sequence
     * id.
     */
    private StringCallback logSaveHandler = new StringCallback() {
        @Override
        public void onSuccess(String result)
        {
            // The id is stored on the header first, so later steps that build requests from the
            // header see it.
            diveLogHeader.setSequenceId(result);
            // Continues the chain with the dive profile upload, or goes straight to the site step
            // when there is no profile.
            uploadDiveLog(result);
        }

        @Override
        public void onError(String error)
        {
            if (logSaveCallback != null)
            {
                logSaveCallback.onError(error);
                logSaveCallback = null;
            }
        }
    };

    /**
     * Step three. It records the server's dive id on the profile, queues the extra tank and event
     * uploads, then moves on to the site step.
     */
    private StringCallback diveLogUploadHandler = new StringCallback() {
        @Override
        public void onSuccess(String result)
        {
            // The reply body is the dive id. refreshChildren runs after it is set, so the header's
            // children are refreshed with the new id in place.
            diveLogHeader.getProfile().setDiveId(result);
            diveLogHeader.refreshChildren();

            // Extra tank data is sent only for multi-tank dives: one request per tank, then one
            // tank-switch request.
            if (diveLogHeader.getProfile().getTankCount() > 1) {
                // send requests to update tank data
                java.util.List<RequestTask> tankRequests;
                RequestTask tankSwitchRequest;

                // The null callbacks mean these uploads are queued without anyone waiting for
                // their outcome, and the save chain does not depend on them.
                tankRequests = DiveLogRequests.createTankRequests(diveLogHeader, null);
                tankSwitchRequest = DiveLogRequests.createTankSwitchRequest(diveLogHeader, null);

                for (RequestTask tankRequest : tankRequests)
                    networkClient.addToQueue(tankRequest);
                networkClient.addToQueue(tankSwitchRequest);
            }

            // Waypoint events are uploaded the same way, again without a callback.
            if (diveLogHeader.getProfile().hasWaypoints()) {
                networkClient.addToQueue(DiveLogRequests.createEventsUploadRequest(
                    diveLogHeader.getProfile(), (StringCallback) null));
            }

            // The chain continues at once, without waiting for the tank or event uploads to
            // finish.
            uploadDiveSite();
        }

        @Override
        public void onError(String error)
        {
            if (logSaveCallback != null)
            {
                logSaveCallback.onError(error);
                logSaveCallback = null;
            }
        }
    };

    /**
     * Handles the reply to a site proposal. A numeric body is accepted as the site's external id;
     * anything else drops the site from the log.
     */
    private StringCallback siteProposalHandler = new StringCallback() {
        @Override
        public void onSuccess(String result)
        {
            // Three known refusal texts, an empty body and any non-numeric body all become null.
            // For example, "4812" is kept, while "too_many_pending" or "abc" is discarded.
            if (result.equals("too_many_pending"))
                result = null;
            else if (result.equals("too_many_rejected"))
                result = null;
            else if (result.equals("site_already_proposed"))
                result = null;
            else if (StreamUtil.isEmpty(result))
                result = null;
            else {
                try {
                    // Used only as a check: the parsed value is thrown away, and the original
                    // string is kept as the id.
                    Integer.parseInt(result);
                } catch (NumberFormatException e) {
                    result = null;
                }
            }

            if (!StreamUtil.isEmpty(result)) {
                // The accepted id is stored on the header's site, so the next uploadDiveSite call
                // no longer sees an unsaved site.
                diveLogHeader.getUserData().getSite().setExternalId(result);
            }
            else {
                // A refused proposal removes the site, so the log is still saved, just without a
                // site.
                diveLogHeader.getUserData().setSite((DiveSite) null);
            }

            // Calling this again cannot loop. The site now either has an external id or is null,
            // so uploadDiveSite takes the log-upload branch.
            uploadDiveSite();
        }

        @Override
        public void onError(String error)
        {
            if (logSaveCallback != null)
            {
                logSaveCallback.onError(error);
                logSaveCallback = null;
            }
        }
    };

    /**
     * Final step of the save chain. It stores the log id, optionally uploads a local icon image,
     * then reports success.
     */
    private StringCallback diveLogImageHandler = new StringCallback() {
        @Override
        public void onSuccess(String result)
        {
            // The reply body is the server's log id for the user data.
            diveLogHeader.getUserData().setLogId(result);
            diveLogHeader.refreshChildren();

            // Icon URLs starting with "local:" name a file on the device. substring(6) removes
            // that six-character prefix, so "local:/sdcard/a.png" becomes "/sdcard/a.png".
            if (!StreamUtil.isEmpty(diveLogHeader.getIconUrl()) && diveLogHeader.getIconUrl().startsWith("local:"))
            {
                RandomAccessFile file;
                byte[] data;
                long len;
                // A null action means createRequest adds no app_id or action parameters. Only
                // logId and the image data are sent.
                RequestTask request = createRequest("mobile/divePAL/log/upload_user_image.php", (String) null, (StringCallback) null);

                // setup params
                request.addParam("logId", result);
                try {
                    file = new RandomAccessFile(diveLogHeader.getIconUrl().substring(6), "r");
                    len = file.length();
                    // only images below 100 KB are uploaded
                    if (len < 100 * 1024) {
                        // The length is below 102400 bytes, so the cast to int cannot overflow.
                        data = new byte[(int) len];
                        file.readFully(data);
                        // The file is sent under the fixed name "image.png", whatever its real
                        // format.
                        request.addParam(new HttpRequest("data", data, "image.png"));
                        networkClient.enqueue(request);
                    }
                    file.close();
                } catch (FileNotFoundException e) {
                } catch (IOException e) { /* nothing */ }
            }

            // Success is reported right after the image request is queued, without waiting for it
            // to finish.
            if (logSaveCallback != null)
            {
                logSaveCallback.onResult(null);
                logSaveCallback = null;
            }
        }

        @Override
        public void onError(String error)
        {
            if (logSaveCallback != null)
            {
                logSaveCallback.onError(error);
                logSaveCallback = null;
            }
        }
    };

    /**
     * The reply body is ignored. Any successful reply completes the delete requested by
     * updateLogHeader.
     */
    private StringCallback logDeleteHandler = new StringCallback() {
        @Override
        public void onSuccess(String result)
        {
            if (logDeleteCallback != null)
            {
                logDeleteCallback.onResult(null);
                logDeleteCallback = null;
            }
        }

        @Override
        public void onError(String error)
        {
            if (logDeleteCallback != null)
            {
                logDeleteCallback.onError(error);
                logDeleteCallback = null;
            }
        }
    };

    /**
     * Notifies commentDeleteCallback when it is set. The reply body is ignored.
     */
    private StringCallback commentDeleteHandler = new StringCallback() {
        @Override
        public void onSuccess(String result)
        {
            if (commentDeleteCallback != null)
            {
                commentDeleteCallback.onResult(null);
                commentDeleteCallback = null;
            }
        }

        @Override
        public void onError(String error)
        {
            if (commentDeleteCallback != null)
            {
                commentDeleteCallback.onError(error);
                commentDeleteCallback = null;
            }
        }
    };

    /**
     * Completes sendLogComment's request through imageUploadCallback. The reply body is ignored.
     */
    private StringCallback imageDeleteHandler = new StringCallback() {
        @Override
        public void onSuccess(String result)
        {
            if (imageUploadCallback != null)
            {
                imageUploadCallback.onResult(null);
                imageUploadCallback = null;
            }
        }

        @Override
        public void onError(String error)
        {
            if (imageUploadCallback != null)
            {
                imageUploadCallback.onError(error);
                imageUploadCallback = null;
            }
        }
    };

    /**
     * Parses a userLogComments object. It does this only when someone is waiting, so a late reply
     * is not parsed at all.
     */
    private StringCallback logCommentsHandler = new StringCallback() {
        @Override
        public void onSuccess(String result)
        {
            if (logCommentsCallback != null)
            {
                LogCommentResult logComments = new LogCommentResult();
                // readObject returns false when the element cannot be read, and that is reported
                // as an invalid response.
                boolean success = new XmlDomArchive(result).readObject("userLogComments", logComments);

                if (success)
                    logCommentsCallback.onResult(logComments);
                else
                    logCommentsCallback.onError("Invalid response from server");

                logCommentsCallback = null;
            }
        }

        @Override
        public void onError(String error)
        {
            if (logCommentsCallback != null)
            {
                logCommentsCallback.onError(error);
                logCommentsCallback = null;
            }
        }
    };

    /**
     * Builds (id, name) pairs from the manufacturer children for getSettings.
     */
    private StringCallback manufacturersHandler = new StringCallback() {
        @Override
        public void onSuccess(String result)
        {
            List<Pair<String, String>> manufacturers = new ArrayList<Pair<String, String>>();
            PropertyStore reader = new XmlDomArchive(result);

            if (reader.startElement("manufacturers"))
            {
                Object obj = reader.nextElement(null, "manufacturer");
                Holder<String> tempRef = new Holder<String>();
                String id, name;

                while (obj != null) {
                    // parse manufacturers
                    id = reader.readStringInto("manufacturer_id", tempRef) ? tempRef.getValue() : "";
                    name = reader.readStringInto("manufacturer_name", tempRef) ? tempRef.getValue() : "";
                    // The cursor moves on before the pair is added. This is fine because id and
                    // name were already read from the current element.
                    obj = reader.nextElement(obj, "manufacturer");
                    manufacturers.add(new Pair<String, String>(id, name));
                }

                reader.endElement();

                if (manufacturersCallback != null) {
                    manufacturersCallback.onResult(manufacturers);
                    manufacturersCallback = null;
                }
            }
            else if (manufacturersCallback != null)
            {
                // A reply without the manufacturers element passes the raw body to the caller as
                // the error text.
                manufacturersCallback.onError(result);
                manufacturersCallback = null;
            }
        }

        @Override
        public void onError(String error)
        {
            if (manufacturersCallback != null)
            {
                manufacturersCallback.onError(error);
                manufacturersCallback = null;
            }
        }
    };

    /**
     * Builds ComputerInfo entries from the gearItem children. It is shared by getComputers and
     * getComputersForModel.
     */
    private StringCallback computersHandler = new StringCallback() {
        @Override
        public void onSuccess(String result)
        {
            PropertyStore reader = new XmlDomArchive(result);
            List<ComputerInfo> computersOut;

            if (reader.startElement("gearList"))
            {
                computersOut = new ArrayList<ComputerInfo>();
                Object obj = reader.nextElement(null, "gearItem");
                ComputerInfo computer;

                while (obj != null) {
                    // parse computers
                    computer = new ComputerInfo();
                    computer.readFields(reader);
                    obj = reader.nextElement(obj, "gearItem");

                    // gear item 361 is always marked as owned
                    if (computer.gearId.equals("361"))
                        computer.owned = true;

                    computersOut.add(computer);
                }

                reader.endElement();

                if (computersCallback != null) {
                    computersCallback.onResult(computersOut);
                    computersCallback = null;
                }
            }
            else if (computersCallback != null)
            {
                // A reply without the gearList element passes the raw body to the caller as the
                // error text.
                computersCallback.onError(result);
                computersCallback = null;
            }
        }

        @Override
        public void onError(String error)
        {
            if (computersCallback != null)
            {
                computersCallback.onError(error);
                computersCallback = null;
            }
        }
    };

    /**
     * Reads a price from an app_store_item_info element. The reply is parsed only when someone is
     * waiting for it.
     */
    private StringCallback priceHandler = new StringCallback() {
        @Override
        public void onSuccess(String result) {
            if (priceCallback != null) {
                // -1 marks "no price read". A missing or unreadable price therefore becomes an
                // error, while a price of 0 still counts as valid.
                float price = -1f;
                PropertyStore reader = new XmlDomArchive(result);

                if (reader.startElement("app_store_item_info")) {
                    Holder<Float> holder = new Holder<Float>();
                    if (reader.readFloat("price", holder))
                        price = holder.getValue();
                    reader.endElement();
                }

				if (priceCallback != null) {
					ResultCallback<Float> ref = priceCallback;

					// null callback reference to prevent reentrance
					priceCallback = null;

					if (price >= 0f)
						ref.onResult(price);
					else
						ref.onError("Invalid response from server");
				}
            }
        }

        @Override
        public void onError(String error) {
            if (priceCallback != null) {
                priceCallback.onError(error);
                priceCallback = null;
            }
        }
    };

    private StringCallback noopHandler = new StringCallback() {
        @Override
        public void onSuccess(String result) { }
        @Override
        public void onError(String error) { }
    };

    /**
     * networkClient is built over this configuration. The request paths in this class, such as
     * "mobile/divePAL/user/Logout.php", are relative paths.
     */
    private NetworkRequest      serverConfig = new NetworkRequest("www.app-backend.example", "");
    protected RequestQueue      networkClient = new RequestQueue(serverConfig);
    /**
     * Sent as app_id or mobile_app_id, and passed to the computer and manufacturer requests.
     */
    protected String            appId = "43";
    /**
     * -1 means no known user. parseUserInfo sets it from the "id" field, and a successful logout
     * resets it to -1.
     */
    protected int               userId = -1;

    /**
     * Package-private and set without any busy check. A new beginBillingVerify replaces the
     * callback of one still pending, so the earlier reply is reported to the new caller.
     */
    ResultCallback<BillingResult>   billingCallback;


    /**
     * Protected, so instances come from getInstance through createInstance, or from subclasses.
     */
    protected BlueBuddyServerComm() {
    }

    /**
     * Uploads the profile under the given sequence id and continues in diveLogUploadHandler.
     * Without a profile it goes straight to the site step.
     */
    private void uploadDiveLog(String sequenceId)
    {
        if (diveLogHeader.getProfile() != null)
        {
            RequestTask logUploadRequest = DiveLogRequests.createDiveUploadRequest(diveLogHeader, sequenceId, diveLogUploadHandler);
            networkClient.enqueue(logUploadRequest);
        }
        else
        {
            uploadDiveSite();
        }
    }

    /**
     * Factory used by getInstance the first time it is called.
     */
    protected static BlueBuddyServerComm	createInstance() {
        return new BlueBuddyServerComm();
    }

    public static BlueBuddyServerComm getInstance() {
        // Lazy creation: the first call builds the instance, and later calls return the same
        // object.
        if (instance == null)
            instance = createInstance();
        return instance;
    }

    /**
     * Site step of the save chain. It proposes an unsaved site first, or uploads the log itself,
     * or finishes right away when there is no user data.
     */
    private void uploadDiveSite()
    {
        if (diveLogHeader.getUserData() != null)
        {
            // verify the validity of the site
            if ((diveLogHeader.getUserData().getSite() != null) &&
                    StreamUtil.isEmpty(diveLogHeader.getUserData().getSite().getExternalId()))
            {
                // if site has not been saved, then send proposal which will also upload log at the end
                RequestTask siteProposalRequest = DiveLogRequests.createDiveSiteRequest(diveLogHeader.getUserData().getSite(), true, siteProposalHandler);
                networkClient.enqueue(siteProposalRequest);
            }
            else
            {
                // The log upload's reply is handled by diveLogImageHandler, which ends the chain.
                RequestTask logImageUploadRequest = DiveLogRequests.createLogUploadRequest(diveLogHeader, diveLogImageHandler);
                networkClient.enqueue(logImageUploadRequest);
            }
        }
        else if (logSaveCallback != null)
        {
            // Without user data there is nothing more to upload, so the save is reported as
            // successful here.
            logSaveCallback.onResult(null);
            logSaveCallback = null;
        }
    }

    /**
     * Builds a request for a relative path with the given reply handler. app_id and action are
     * added only when action is non-null, and every call in this class passes null, adding its
     * parameters itself.
     */
    protected RequestTask createRequest(String path, String action, StringCallback callback) {
        RequestTask request = new RequestTask();

        request.setUrl(path);
        if (action != null) {
            request.addParam("app_id", appId);
            request.addParam("action", action);
        }
        request.setStringCallback(callback);

        return request;
    }

    /**
     * Replaces any earlier listener. null stops all listener notifications.
     */
    public void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }


    /**
     * Fills userId, loginResult.expiration and liabilityAcceptedDate from an open "user" element.
     * loginResult must already be non-null, which loginHandler ensures before it requests user
     * info.
     */
    protected void parseUserInfo(PropertyStore reader) {
        Holder<Integer> intHolder = new Holder<Integer>();
        Holder<String> strHolder = new Holder<String>();

        if (reader.readOptionalInt("id", intHolder))
            userId = intHolder.getValue();

        // Dates use the pattern "yyyy-MM-dd HH:mm:ss". An unparsable expiration gives 0, which
        // getExpirationTime also returns when no login exists.
        reader.readStringInto("expiration_date", strHolder);
        // The expiration is applied only for access levels above zero. Other accounts keep
        // whatever expiration loginResult already holds.
        if (loginResult.access > 0) {
            try {
                loginResult.expiration = DateTime.createFormat("yyyy-MM-dd HH:mm:ss").parse(strHolder.getValue()).getTime();
            } catch (ParseException e) {
                loginResult.expiration = 0;
            }
        }

        // When liability_accepted is absent or zero, liabilityAcceptedDate keeps its earlier
        // value.
        if (reader.readInt("liability_accepted", intHolder) && (intHolder.getValue() != 0)) {
            reader.readStringInto("liability_accepted_date", strHolder);
            try {
                liabilityAcceptedDate = new DateTime(DateTime.createFormat("yyyy-MM-dd HH:mm:ss").parse(strHolder.getValue()));
            } catch(ParseException e) {
                liabilityAcceptedDate = null;
            }
        }
    }

    /**
     * False until a login reply has produced a validated loginResult.
     */
    @Override
    public boolean isLoggedIn() {
        return (loginResult != null) ? loginResult.validated : false;
    }

    //DiveLog interface
    @Override
    public boolean getLogXml(String logId, ResultCallback<String> resultCallback) {
        return false;
    }

    /**
     * Asks the server for a site's details with the given visibility flag. The reply goes through
     * diveSiteHandler.
     */
    @Override
    public boolean updateDiveSite(String diveSiteId, boolean visible, ResultCallback<DiveSite> callback) {
        if (diveSiteCallback != null)
            return false;

        diveSiteCallback = callback;
        RequestTask diveSiteRequest = DiveLogRequests.createSiteInfoRequest(diveSiteId, visible, diveSiteHandler);
        networkClient.enqueue(diveSiteRequest);

        return true;
    }

    @Override
    public boolean createLogHeader(DiveLogHeader logHeader, ResultCallback<Void> resultCallback) {
        // abort if no header is given or a save is already pending
        if ((logHeader == null) || (logSaveCallback != null))
            return false;

        // Both fields are stored before any request is sent, because every handler in the chain
        // reads them.
        logSaveCallback = resultCallback;
        diveLogHeader = logHeader;

        // upload directly if the header already has a sequence id
        if (!StreamUtil.isEmpty(logHeader.getSequenceId())) {
            uploadDiveLog(logHeader.getSequenceId());
        }
        else {
            // request a sequence id first
            RequestTask sequenceRequest = DiveLogRequests.createSequenceCountRequest(1, logSaveHandler);
            networkClient.enqueue(sequenceRequest);
        }

        return true;
    }

    @Override
    public boolean updateLogHeader(DiveLogHeader logHeader, ResultCallback<Void> callback)
    {
        // if a null log header has been given, then abort
		if ((logHeader == null) || (logDeleteCallback != null))
			return false;

		// Uses the logDeleteCallback slot, so this call and any other pending delete exclude each
		// other. The log is identified only by logHeader.getLogId().
		logDeleteCallback = callback;
		// the log is deleted on the server
		RequestTask deleteLogRequest = DiveLogRequests.createDeleteLogRequest(logHeader.getLogId(), logDeleteHandler);
		networkClient.enqueue(deleteLogRequest);

		return true;
    }
    
    @Override
	public boolean getUserData(String logId, ResultCallback<DiveLogUserData> callback) {
		// One details request at a time. The parsed reply arrives through diveLogUserDataHandler.
		if (diveLogUserDataCallback != null)
			return false;
		diveLogUserDataCallback = callback;
		
		// call DiveLogRequests function to get user data details
		RequestTask userDetailsRequest = DiveLogRequests.createUserLogDetailsRequest(logId, diveLogUserDataHandler);
		networkClient.enqueue(userDetailsRequest);
		return true;
	}

	@Override
	public boolean getLogProfile(String diveLog, ResultCallback<DiveLogProfile> callback) {
		// One profile request at a time. The reply is parsed by diveLogProfileHandler from a graph
		// element.
		if (diveLogProfileCallback != null)
			return false;
		diveLogProfileCallback = callback;
		
		RequestTask profileInfoRequest = DiveLogRequests.createDiveTrailRequest(diveLog, diveLogProfileHandler);
		networkClient.enqueue(profileInfoRequest);
		return true;
	}

	@Override
	public boolean getLogItems(String diveLog, ResultCallback<List<GasSupply>> callback) {
		// One events request at a time. The reply becomes a list of GasSupply through
		// diveLogEventsHandler.
		if (diveLogEventsCallback != null)
			return false;
		diveLogEventsCallback = callback;

		RequestTask getEventsRequest = DiveLogRequests.createGetEventsRequest(diveLog, diveLogEventsHandler);
		networkClient.enqueue(getEventsRequest);
		return true;
	}

	@Override
	public boolean getLogSequence(String logId, ResultCallback<DiveLogSequence> callback) {
		// One sequence request at a time. The reply is parsed from a session element by
		// diveLogSequenceHandler.
		if (diveLogSequenceCallback != null)
			return false;
		diveLogSequenceCallback = callback;
		
		RequestTask sequenceInfoRequest = DiveLogRequests.createSequenceInfoRequest(logId, diveLogSequenceHandler);
		networkClient.enqueue(sequenceInfoRequest);
		return true;
	}
	
	@Override
	public boolean sendLogComment(String logId, String comment, ResultCallback<Void> callback) {
		// Comment posting shares imageUploadCallback and imageDeleteHandler, so a pending comment
		// blocks another comment until the server answers.
		if (imageUploadCallback != null)
			return false;
		
		RequestTask uploadCommentRequest = DiveLogRequests.createCommentRequest(logId, comment, imageDeleteHandler);
		imageUploadCallback = callback;
		networkClient.enqueue(uploadCommentRequest);
		return true;
	}
	
	@Override
	public boolean setLogFlag(String logId, int flagType, ResultCallback<Void> callback) {
		if (commentDeleteCallback != null)
			return false;
		
		// no callbacks for now
		RequestTask uploadCommentRequest = DiveLogRequests.createRateSiteRequest(logId, flagType, commentDeleteHandler);
		networkClient.enqueue(uploadCommentRequest);
		return true;
	}

	@Override
	public boolean getLogComments(String logId, int startRecord, int numRecords, ResultCallback<LogCommentResult> callback) {
		// startRecord and numRecords are passed through unchanged for paging. Only one comments
		// page can be pending at a time.
		if (logCommentsCallback != null)
			return false;
		
		RequestTask getCommentsRequest = DiveLogRequests.createCommentsRequest(logId, startRecord, numRecords, logCommentsHandler);
		logCommentsCallback = callback;
		
		networkClient.enqueue(getCommentsRequest);
		return true;
	}

	// Account service interface
	@Override
	public boolean loginWithDevice(String name, String pw, String serial, ResultCallback<LicenseInfo> resultCallback) {
		if (loginCallback != null)
		    return false;

		RequestTask loginRequest = createRequest("mobile/divePAL/user/LoginScubaEarth.php", null, loginHandler);

		loginCallback = resultCallback;
		// Stored before the server answers, so personalId is set even when this login later fails.
		personalId = name;

		// Every field is sent as a POST parameter, the raw password included. The hash below is
		// kept only locally.
		loginRequest.addParam(new HttpRequest("app_id", appId, HttpRequest.RequestMethod.POST));
		loginRequest.addParam(new HttpRequest("personalId", name, HttpRequest.RequestMethod.POST));
		loginRequest.addParam(new HttpRequest("password", pw, HttpRequest.RequestMethod.POST));
		loginRequest.addParam(new HttpRequest("uuid", serial, HttpRequest.RequestMethod.POST));

		if (pw != null) {
            byte[] digest;

            try {
                // Each MD5 byte becomes two hex digits, giving 32 characters. For example, bytes
                // 0x0a and 0xff give "0aff".
                MessageDigest md = MessageDigest.getInstance("MD5");
                digest = md.digest(pw.getBytes("UTF-8"));

            } catch (NoSuchAlgorithmException e) {
                digest = null;
            } catch (UnsupportedEncodingException e) {
                digest = null;
            }

            // fall back to the plain password if no hash could be computed
            if (digest == null) {
                // A fallback plain password can contain capitals. The lowercasing below is what
                // affects it, since the %02x output is already lowercase.
                passwordHash = pw;
            } else {
                String hash = "";

                for (int i = 0; i < digest.length; ++i) {
                    hash += String.format("%02x", digest[i]);
                }

                passwordHash = hash;
            }

            // convert hash string to lowercase
            passwordHash = passwordHash.toLowerCase();
        }

		// Enqueued only after passwordHash is set, so loginHandler can use the hash when the token
		// arrives.
		networkClient.enqueue(loginRequest);
		return true;
	}

	public boolean beginBillingVerify(String signedData, String signature,
			String productIdentifier, String queryName,
			ResultCallback<BillingResult> resultCallback) {
		Log.d(BlueBuddyServerComm.class.getSimpleName(), "beginRemoteBillingVerify");
		Log.d(BlueBuddyServerComm.class.getSimpleName(), "  signedData = " + signedData);
		Log.d(BlueBuddyServerComm.class.getSimpleName(), "  signature  = " + signature);
		Log.d(BlueBuddyServerComm.class.getSimpleName(), "  deviceID   = " + queryName);
		Log.d(BlueBuddyServerComm.class.getSimpleName(), "  productIdentifier = " + productIdentifier);

        // Replaces any pending verification's callback without checking. See billingCallback.
        billingCallback = resultCallback;

        RequestTask verifyRequest = new RequestTask();
        // Built by hand rather than with createRequest, so this request carries mobile_app_id
        // instead of app_id. queryName is sent as the device id "udid".
        verifyRequest.setUrl("mobile/iDiveComputer/AndroidInAppPurchase.php");
        verifyRequest.addParam(new HttpRequest("signedData", signedData, HttpRequest.RequestMethod.POST));
        verifyRequest.addParam(new HttpRequest("signature", signature, HttpRequest.RequestMethod.POST));
        verifyRequest.addParam(new HttpRequest("productIdentifier", productIdentifier, HttpRequest.RequestMethod.POST));
        verifyRequest.addParam(new HttpRequest("mobile_app_id", appId, HttpRequest.RequestMethod.POST));
        verifyRequest.addParam(new HttpRequest("udid", queryName, HttpRequest.RequestMethod.POST));
        verifyRequest.setStringCallback(billingVerifyHandler);
        networkClient.enqueue(verifyRequest);
        return true;
	}

	@Override
	public boolean authenticate(String name, String pw, String serial,
			ResultCallback<LicenseInfo> resultCallback) {
		if (loginCallback != null)
			return false;
			
		// Same flow as loginWithDevice, but against another endpoint, with parameters added
		// through addParam(name, value) instead of explicit POST parameters.
		RequestTask loginRequest = createRequest("mobile/divePAL/user/LoginNew.php", null, loginHandler);

		loginCallback = resultCallback;

		loginRequest.addParam("app_id", appId);
		loginRequest.addParam("personalId", name);
		loginRequest.addParam("password", pw);
		loginRequest.addParam("uuid", serial);

		// The password is stored lowercased as the hash without any digest, unlike
		// loginWithDevice. validateLicense later uses it exactly as given.
		passwordHash = pw.toLowerCase();
		personalId = name;

		networkClient.enqueue(loginRequest);
		return true;
	}

	@Override
	public boolean fetchProfile(ResultCallback<LicenseInfo> resultCallback) {
		if (loginCallback != null)
			return false;

		// Sends a logout request and shares loginCallback with the login methods. logoutHandler
		// decides whether the session has ended.
		RequestTask logoutRequest = createRequest("mobile/divePAL/user/Logout.php", null, logoutHandler);
		loginCallback = resultCallback;
		networkClient.enqueue(logoutRequest);
		return true;
	}

	@Override
	public boolean registerAccount(String name, String pw, String email, String firstName,
			String lastName, ResultCallback<String> resultCallback) {
		if (registerCallback != null)
			return false;
		RequestTask registerRequest;
		
		// The reply is judged by registerHandler against the "ok. account created:" marker.
		registerRequest = createRequest("mobile/registration/RegisterNew.php", null, registerHandler);
		registerCallback = resultCallback;

		registerRequest.addParam(new HttpRequest("personalId", name, HttpRequest.RequestMethod.POST));
		registerRequest.addParam(new HttpRequest("email", email, HttpRequest.RequestMethod.POST));
		registerRequest.addParam(new HttpRequest("password", pw, HttpRequest.RequestMethod.POST));
		registerRequest.addParam(new HttpRequest("first_name", firstName, HttpRequest.RequestMethod.POST));
		registerRequest.addParam(new HttpRequest("last_name", lastName, HttpRequest.RequestMethod.POST));
		
		networkClient.enqueue(registerRequest);
		return true;
	}

	@Override
	public boolean sendPasswordReminder(String email, ResultCallback<String> resultCallback) {
		if (passwordResetCallback != null)
			return false;

        RequestTask passwordResetRequest;
		// The reply is judged by passwordResetHandler against the "ok. password reset" marker.
		passwordResetRequest = createRequest("mobile/registration/PasswordReset.php", null, passwordResetHandler);
		passwordResetCallback = resultCallback;

        passwordResetRequest.addParam(new HttpRequest("email", email, HttpRequest.RequestMethod.POST));

		networkClient.enqueue(passwordResetRequest);
		return true;
	}

	@Override
	public boolean searchLogs(DiveLogQuery query, ResultCallback<DiveLogHeaderResult> resultCallback) {
		// A null callback returns false. Otherwise an empty result is delivered synchronously,
		// before this method returns.
		if (resultCallback == null)
			return false;

		// no query is sent to the server, an empty result is returned
		resultCallback.onResult(new DiveLogHeaderResult());
		return true;
	}

	///
    /// OwnerRegistration
    ///

    @Override
    public boolean submitRegistration(ProductRegistrationFragment.RegistrationData data, ResultCallback<String> resultCallback) {
        if (productRegistrationCallback != null)
            return false;

        RequestTask registrationRequest;
        // The reply goes to inUseHandler, where a body starting with "in_use" means the device is
        // already registered.
        registrationRequest = createRequest("mobile/divePAL/log/write_product_registration_new.php", null, inUseHandler);

        productRegistrationCallback = resultCallback;

        // Activation and purchase times are sent in the same "yyyy-MM-dd HH:mm:ss" pattern that
        // parseUserInfo reads.
        SimpleDateFormat format = DateTime.createFormat("yyyy-MM-dd HH:mm:ss");

        registrationRequest.addParam(new HttpRequest("unique_id", data.uid, HttpRequest.RequestMethod.POST));
        registrationRequest.addParam(new HttpRequest("bar_code", data.upc, HttpRequest.RequestMethod.POST));
        registrationRequest.addParam(new HttpRequest("activation_date", format.format(data.activationTime.toDate()), HttpRequest.RequestMethod.POST));
        registrationRequest.addParam(new HttpRequest("purchase_date", format.format(data.purchaseTime.toDate()), HttpRequest.RequestMethod.POST));
        registrationRequest.addParam(new HttpRequest("store_name", data.storeName, HttpRequest.RequestMethod.POST));
        registrationRequest.addParam(new HttpRequest("store_address", data.storeAddress, HttpRequest.RequestMethod.POST));
        registrationRequest.addParam(new HttpRequest("store_city", data.storeCity, HttpRequest.RequestMethod.POST));
        registrationRequest.addParam(new HttpRequest("store_country", data.storeCountry, HttpRequest.RequestMethod.POST));
        registrationRequest.addParam(new HttpRequest("store_state", data.storeState, HttpRequest.RequestMethod.POST));
        registrationRequest.addParam(new HttpRequest("store_website", data.storeWebsite, HttpRequest.RequestMethod.POST));
        registrationRequest.addParam(new HttpRequest("store_zip", data.storeZip, HttpRequest.RequestMethod.POST));
        registrationRequest.addParam(new HttpRequest("first_name", data.ownerFirstName, HttpRequest.RequestMethod.POST));
        registrationRequest.addParam(new HttpRequest("last_name", data.ownerLastName, HttpRequest.RequestMethod.POST));
        registrationRequest.addParam(new HttpRequest("address", data.ownerAddress, HttpRequest.RequestMethod.POST));
        registrationRequest.addParam(new HttpRequest("city", data.ownerCity, HttpRequest.RequestMethod.POST));
        registrationRequest.addParam(new HttpRequest("country", data.ownerCountry, HttpRequest.RequestMethod.POST));
        registrationRequest.addParam(new HttpRequest("state", data.ownerState, HttpRequest.RequestMethod.POST));
        registrationRequest.addParam(new HttpRequest("email", data.ownerEmail, HttpRequest.RequestMethod.POST));
        registrationRequest.addParam(new HttpRequest("zip", data.ownerZip, HttpRequest.RequestMethod.POST));

        networkClient.enqueue(registrationRequest);
        return true;
    }

    @Override
    public boolean fetchRegistration(ResultCallback<List<String>> resultCallback) {
        if (ownerInfoCallback != null)
            return false;

        RequestTask ownerInfoRequest;
        // Starts with the newer endpoint. The retry flag lets ownerInfoHandler fall back once to
        // the older one on "404".
        ownerInfoRequest = createRequest("mobile/divePAL/log/read_owner_information_new.php", null, ownerInfoHandler);

        ownerInfoCallback = resultCallback;
        ownerInfoRetried = true;

        networkClient.enqueue(ownerInfoRequest);
        return true;
    }

    @Override
    public boolean fetchDeviceRegistration(String deviceId, String productCode, ResultCallback<List<String>> resultCallback) {
        if (productRegistrationInfoCallback != null)
            return false;

        RequestTask productRegistrationRequest;
        productRegistrationRequest = createRequest("mobile/divePAL/log/read_product_registration.php", null, productRegistrationHandler);

        // The reply is parsed by productRegistrationHandler into eight store fields. The device is
        // identified by bar_code and unique_id.
        productRegistrationInfoCallback = resultCallback;

        productRegistrationRequest.addParam("bar_code", productCode);
        productRegistrationRequest.addParam("unique_id", deviceId);

        networkClient.enqueue(productRegistrationRequest);
        return true;
    }

	@Override
	public boolean searchDiveSites(DiveSiteSearch search, ResultCallback<java.util.List<DiveSite>> resultCallback) {
        if (diveSitesCallback != null)
            return false;

        RequestTask diveSitesRequest;
        // The filter request's reply is turned into a list of DiveSite by diveSitesHandler. A
        // reply without the root element gives an empty list.
        diveSitesCallback = resultCallback;
        diveSitesRequest = DiveLogRequests.createSiteFilterRequest(search, diveSitesHandler);

        networkClient.enqueue(diveSitesRequest);
        return true;
	}

	@Override
	public boolean getComputers(ResultCallback<List<ComputerInfo>> callback) {
		// Shares computersCallback with getComputersForModel, so only one computer list can be
		// loading at a time.
		if (computersCallback != null)
            return false;

        RequestTask computersRequest;
        computersRequest = DiveLogRequests.createUserComputersRequest(appId, computersHandler);
        computersCallback = callback;

        networkClient.enqueue(computersRequest);
        return true;
	}

	@Override
	public boolean getComputersForModel(String modelId, ResultCallback<List<ComputerInfo>> callback) {
		// Same handler and slot as getComputers, but the request is narrowed by modelId.
		if (computersCallback != null)
            return false;

        RequestTask computersRequest;
        computersRequest = DiveLogRequests.createComputersRequest(modelId, appId, computersHandler);
        computersCallback = callback;

        networkClient.enqueue(computersRequest);
        return true;
	}

	@Override
	public boolean getSettings(ResultCallback<List<Pair<String, String>>> callback) {
		// Despite its name, this fetches the computer manufacturers list as (id, name) pairs
		// through manufacturersHandler.
		if (manufacturersCallback != null)
            return false;

        RequestTask manufacturersRequest;
        manufacturersRequest = DiveLogRequests.createComputerManufacturersRequest(appId, manufacturersHandler);
        manufacturersCallback = callback;

        networkClient.enqueue(manufacturersRequest);
        return true;
	}

	public AccessLevel getLicenseType() {
		// AccessLevel.None when nobody has logged in.
		return (loginResult != null) ? loginResult.getLevel() : AccessLevel.None;
	}

	public long getExpirationTime() {
		// 0 when there is no login, or when the expiration date could not be parsed.
		return (loginResult != null) ? loginResult.expiration : 0;

	}
	
	public LicenseAccess getLoginResult() {
		// Wraps the current login result in a new LicenseAccess. It returns null before any login.
		return (loginResult != null) ? new LicenseAccess(loginResult) : null;
	}

	@Override
	public String getSessionToken() {
		return isLoggedIn() ? personalId : null;
	}

	/**
	 * Second step of login, also callable on its own. Its reply goes through userInfoHandler,
	 * which notifies loginCallback and the listener and expects loginResult to be set.
	 */
	public void requestUserInfo() {
		RequestTask userInfoRequest = createRequest("mobile/divePAL/user/UserInfo.php", null, userInfoHandler);
		networkClient.enqueue(userInfoRequest);
	}

}
