/*
 * Sends requests to a training server through one shared NetworkRequest and hands the parsed
 * replies to caller callbacks. Each start method refuses when the client is already running, and
 * most also refuse when their callback slot is already filled. Otherwise it stores the callback,
 * sets the path and parameters, registers a matching StringCallback handler and starts the client.
 * The handler parses the reply as XML with XmlDomArchive or passes the text through, calls the
 * stored callback and clears the slot so a later request of that kind can start. Account
 * operations go to a delegate when one is set; without one, login state is kept in local fields.
 * The single instance is created by initialize and read through getInstance.
 */
package com.galrelin.common.divecomputertraining;

import android.util.Log;
import android.util.Pair;

import com.galrelin.common.billing.BillingResult;
import com.galrelin.common.license.LicenseInfo;
import com.galrelin.common.networking.HttpRequest;
import com.galrelin.common.networking.NetworkRequest;
import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.networking.StringCallback;
import com.galrelin.common.networking.login.AccountService;
import com.galrelin.common.networking.login.LoginListener;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.xml.XmlDomArchive;
import com.galrelin.common.ui.dialogs.ClassNavigationDialog;

import java.net.CookieStore;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves both account calls and the class navigation dialog, which uses loadModules and
 * loadSections. A start method returning false means nothing was sent and the callback will not be
 * called, so callers must try again later.
 */
public class DctServerCommunicator implements AccountService, ClassNavigationDialog.DataSource {
    /**
     * Every request shares this client: each start method overwrites its path, parameters and
     * callback. That is why every start method first checks isRunning, since starting while a
     * request is in flight would replace its settings.
     */
    private NetworkRequest client;
    /**
     * Gets the same LicenseInfo as loginCallback after login and logout replies; it is
     * null-checked before each use.
     */
    private LoginListener loginListener;
    /**
     * Shared by authenticate and fetchProfile, so while either is pending, both refuse new
     * requests.
     */
    private ResultCallback<LicenseInfo> loginCallback;
    private ResultCallback<String> registerCallback;
    /**
     * Shared by the four class-list loaders; all of their replies are parsed by
     * classesResponseHandler.
     */
    private ResultCallback<List<DctClass>> classesCallback;
    private ResultCallback<String> appStoreItemCallback;
	private ResultCallback<List<Pair<String, String>>> manufacturersCallback;
	/**
	 * Shared by viewVideo, loadQuiz, runTest, loadSectionNotes and loadLiabilityRelease, so only
	 * one of these can be pending at a time.
	 */
	private ResultCallback<String> textCallback;
    private ResultCallback<String> passwordResetCallback;
    private ResultCallback<DctClassSectionContent> classContentCallback;
    /**
     * Shared by loadModules and loadSections, so a pending module list blocks a section list
     * request and the reverse.
     */
    private ResultCallback<List<Pair<Integer, String>>> pairListCallback;
    private ResultCallback<Object> signLiabilityCallback;
    /**
     * The start methods for this callback and the next check only whether the client is busy, so a
     * new call overwrites any callback still stored here.
     */
    ResultCallback<BillingResult> billingVerifyCallback;
    ResultCallback<String> tutorialVideoCallback;
    /**
     * Recorded by authenticate before the server answers; getSessionToken exposes it only while
     * loggedIn is true.
     */
    private String loggedInPersonalId;

    // singleton object
    private static DctServerCommunicator instance = null;

    /**
     * Used only when there is no delegate. A 40-character login reply sets it to true, and an
     * empty logout reply sets it to false.
     */
    private boolean loggedIn = false;
    private String appId;

    /**
     * When non-null, account calls are forwarded here, while content requests still go through the
     * shared client.
     */
    private AccountService delegate;

    /**
     * Chains to the two-argument constructor for the client and app id, then stores the delegate.
     */
    private DctServerCommunicator(String siteUrl, String appId, AccountService delegate) {
        this(siteUrl, appId);
        this.delegate = delegate;
    }

    private DctServerCommunicator(String siteUrl, String appId) {
        client = new NetworkRequest(siteUrl, "");
        this.appId = appId;
        loggedIn = false;
    }

    /**
     * Each call replaces the previous instance together with its client and any pending callbacks;
     * getInstance returns null until this has run.
     */
    public static void initialize(String siteUrl, String appId, AccountService delegate) {
        instance = new DctServerCommunicator(siteUrl, appId, delegate);
    }

    @Override
    public boolean isLoggedIn() {
        // With a delegate, the local loggedIn flag is ignored completely.
        return delegate != null ? delegate.isLoggedIn() : loggedIn;
    }

	/**
	 * Only client busy is checked, so a tutorialVideoCallback left from an earlier call is
	 * replaced. The reply string goes to the callback unchanged.
	 */
	public boolean loadTutorialVideos(int divecomputerId, int categoryId, ResultCallback<String> callback) {
		if (!client.isRunning()) {
            tutorialVideoCallback = callback;

            client.setPath("mobile/divePAL/tutorial/TutorialVideos.php");
			client.addParameter("app_id", appId);
			client.addParameter("module_id", Integer.toString(divecomputerId));
			client.addParameter("section_id", Integer.toString(categoryId));
            client.addParameter("smallVideo", "1");
            client.setCallback(tutorialResponseHandler);
			client.start();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * On success the callback receives the manufacturers as (id, name) pairs, parsed by
	 * manufacturersResponseHandler.
	 */
	public boolean loadManufacturers(ResultCallback<List<Pair<String, String>>> callback) {
		if (manufacturersCallback == null && !client.isRunning()) {
            manufacturersCallback = callback;

            client.setPath("mobile/ManufacturerList.php");
			client.addParameter("app_id", appId);
			client.setCallback(this.manufacturersResponseHandler);
			client.start();
			return true;
		} else {
			return false;
		}
	}

    /**
     * The reply is read into a DctClassSectionContent. The int ids are sent as decimal text, so
     * moduleId 3 becomes "3".
     */
    public boolean loadClass(String classId, int moduleId,
                             int sectionId,
                             String uuid, ResultCallback<DctClassSectionContent> callback) {
        if (classContentCallback == null && !client.isRunning()) {
            classContentCallback = callback;

            client.setPath("mobile/dct/class/LoadClass.php");
            client.addParameter("app_id", appId);
            client.addParameter("uuid", uuid);
            client.addParameter("class_id", classId);
            client.addParameter("module_id", Integer.toString(moduleId));
            client.addParameter("section_id", Integer.toString(sectionId));
            client.setCallback(classContentResponseHandler);
            client.start();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the same callback slot as loadModules, so this returns false while a module list is
     * pending.
     */
    @Override
    public boolean loadSections(String classId, int moduleId, ResultCallback<List<Pair<Integer, String>>> callback) {
        if (pairListCallback == null && !client.isRunning()) {
            pairListCallback = callback;

            client.setPath("mobile/dct/class/ListSections.php");
            client.addParameter("app_id", appId);
            client.addParameter("class_id", classId);
            client.addParameter("module_id", Integer.toString(moduleId));
            client.setCallback(sectionListResponseHandler);
            client.start();
            return true;
        } else {
            return false;
        }
    }

    @Override
	public boolean sendPasswordReminder(String email, ResultCallback<String> callback) {
    	// With a delegate, the request never touches the shared client. Without one, a pending
    	// reminder or a busy client blocks the call.
    	if (delegate != null) {
			return delegate.sendPasswordReminder(email, callback);
		} else if (passwordResetCallback == null && !client.isRunning()) {
			passwordResetCallback = callback;

			client.setPath("mobile/registration/PasswordReset.php");
			client.setCallback(passwordResetResponseHandler);
			// The email goes in a POST entry rather than a query parameter, and no app_id is sent
			// with this request.
			client.addRequest(new HttpRequest("email", email, HttpRequest.RequestMethod.POST));
			client.start();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The manufacturer id is sent under the name "dcId". The reply is a class list parsed the same
	 * way as the other class loaders.
	 */
	public boolean loadClassesForManufacturer(String manufacturerId,
                                              String uuid, ResultCallback<List<DctClass>> callback) {
		if (classesCallback == null && !client.isRunning()) {
			classesCallback = callback;

			client.setPath("mobile/dct/class/ClassesForManufacturer.php");
			client.addParameter("app_id", appId);
			client.addParameter("uuid", uuid);
			client.addParameter("dcId", manufacturerId);
			client.setCallback(this.classesResponseHandler);
			client.start();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Without a delegate, the credentials are sent as POST entries and the reply is read by
	 * loginResponseHandler, which decides whether the login succeeded.
	 */
	@Override
    public boolean authenticate(String id, String password,
                                String uuid, ResultCallback<LicenseInfo> callback) {
        if (delegate != null) {
            return delegate.authenticate(id, password, uuid, callback);
        } else if (loginCallback == null && !client.isRunning()) {
            // Stored before the reply arrives, so it holds the last attempted id even when that
            // login fails. getSessionToken guards this with loggedIn.
            loggedInPersonalId = id;
            loginCallback = callback;

            client.setPath("mobile/dct/user/Login.php");
            client.addRequest(new HttpRequest("app_id", appId, HttpRequest.RequestMethod.POST));
            client.addRequest(new HttpRequest("personalId", id, HttpRequest.RequestMethod.POST));
            client.addRequest(new HttpRequest("password", password, HttpRequest.RequestMethod.POST));
            client.addRequest(new HttpRequest("uuid", uuid, HttpRequest.RequestMethod.POST));
            client.setCallback(loginResponseHandler);
            client.start();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the purchase data as POST entries. The numeric reply code is mapped to a BillingResult
     * by billingResponseHandler.
     */
    public boolean beginRemoteBillingVerify(String signedData, String signature,
                                            String productIdentifier, String udid,
                                            ResultCallback<BillingResult> resultCallback) {
        Log.d("DctServerCommunicator", "beginRemoteBillingVerify");
        if (!client.isRunning()) {
            billingVerifyCallback = resultCallback;

            client.setPath("mobile/dct/AndroidInAppPurchase.php");
            client.addRequest(new HttpRequest("signedData", signedData, HttpRequest.RequestMethod.POST));
            client.addRequest(new HttpRequest("signature", signature, HttpRequest.RequestMethod.POST));
            client.addRequest(new HttpRequest("productIdentifier", productIdentifier, HttpRequest.RequestMethod.POST));
            client.addRequest(new HttpRequest("mobile_app_id", appId, HttpRequest.RequestMethod.POST));
            client.addRequest(new HttpRequest("udid", udid, HttpRequest.RequestMethod.POST));
            client.setCallback(this.billingResponseHandler);
            client.start();
            Log.w("DctServerCommunicator", "  asyncBegin");
            return true;
        } else {
            Log.w("DctServerCommunicator", "  busy");
            return false;
        }
    }

	/**
	 * Without a delegate, success is judged by the reply prefix in registerResponseHandler, and
	 * any other reply reaches the callback as an error.
	 */
	@Override
	public boolean registerAccount(String personalId, String password, String email,
								   String firstname, String lastname, ResultCallback<String> callback) {
        if (delegate != null) {
            return delegate.registerAccount(personalId, password, email, firstname, lastname, callback);
        } else if (registerCallback == null && !client.isRunning()) {
			registerCallback = callback;

			client.setPath("mobile/registration/RegisterNew.php");
			client.setCallback(registerResponseHandler);
			client.addRequest(new HttpRequest("personalId", personalId, HttpRequest.RequestMethod.POST));
			client.addRequest(new HttpRequest("email", email, HttpRequest.RequestMethod.POST));
			client.addRequest(new HttpRequest("password", password, HttpRequest.RequestMethod.POST));
			client.addRequest(new HttpRequest("first_name", firstname, HttpRequest.RequestMethod.POST));
			client.addRequest(new HttpRequest("last_name", lastname, HttpRequest.RequestMethod.POST));
			client.start();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The app id is sent under "id" here, unlike the "app_id" used by the other loaders.
	 */
	public boolean getAppStoreItem(String classId, boolean requestServiceType, ResultCallback<String> callback) {
		if (appStoreItemCallback == null && !client.isRunning()) {
			appStoreItemCallback = callback;

			client.setPath("mobile/GetAppStoreItem.php");
			client.addParameter("id", appId);
			client.addParameter("class_id", classId);
			if (requestServiceType) {
				// Added only when requestServiceType is true; otherwise no service_type parameter
				// is sent.
				client.addParameter("service_type", "4");
			}
			client.setCallback(appStoreItemResponseHandler);
			client.start();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Without a delegate, this requests Logout.php and hands the reply to logoutResponseHandler.
	 * It shares loginCallback with authenticate.
	 */
	@Override
	public boolean fetchProfile(ResultCallback<LicenseInfo> callback) {
        if (delegate != null) {
            return delegate.fetchProfile(callback);
        } else if (loginCallback == null && !client.isRunning()) {
            loginCallback = callback;

            client.setPath("mobile/dct/user/Logout.php");
			client.setCallback(this.logoutResponseHandler);
			client.start();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The reply text is passed to the callback unchanged by videoResponseHandler.
	 */
	public boolean viewVideo(String classId, int moduleId, int sectionId,
			String uuid, ResultCallback<String> callback) {
		if (textCallback == null && !client.isRunning()) {
			textCallback = callback;

			client.setPath("mobile/dct/class/ViewVideo.php");
			client.addParameter("app_id", appId);
			client.addParameter("uuid", uuid);
			client.addParameter("class_id", classId);
			client.addParameter("module_id", Integer.toString(moduleId));
			client.addParameter("section_id", Integer.toString(sectionId));
			client.setCallback(this.videoResponseHandler);
			client.start();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Lists the classes for the given uuid; the reply is parsed by classesResponseHandler like the
	 * other class lists.
	 */
	public boolean loadEnrolledClasses(String uuid, ResultCallback<List<DctClass>> callback) {
		if (classesCallback == null && !client.isRunning()) {
			classesCallback = callback;

			client.setPath("mobile/dct/class/EnrolledClasses.php");
			client.addParameter("app_id", appId);
			client.addParameter("uuid", uuid);
			client.setCallback(this.classesResponseHandler);
			client.start();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sent as POST entries. On success the callback receives null, because the reply content is
	 * not inspected.
	 */
	public boolean signLiability(String classId, String uuid, ResultCallback<Object> callback) {
		if (signLiabilityCallback == null && !client.isRunning()) {
			signLiabilityCallback = callback;

			client.setPath("mobile/dct/class/SignLiability.php");
			client.addRequest(new HttpRequest("app_id", appId, HttpRequest.RequestMethod.POST));
			client.addRequest(new HttpRequest("class_id", classId, HttpRequest.RequestMethod.POST));
			client.addRequest(new HttpRequest("uuid", uuid, HttpRequest.RequestMethod.POST));
			client.setCallback(this.signLiabilityResponseHandler);
			client.start();
			return true;
		} else {
			return false;
		}
	}

    /**
     * Without a delegate, no request is made and the call always returns false.
     */
    @Override
    public boolean loginWithDevice(String id, String udid,
                                   String platformUid, ResultCallback<LicenseInfo> callback) {
        if (delegate != null) {
            return delegate.loginWithDevice(id, udid, platformUid, callback);
        } else {
            return false;
        }
    }

    /**
     * When a start method returns false while this returns false, the cause is a pending callback
     * of the same kind.
     */
    public boolean isBusy() {
		return client.isRunning();
	}

	/**
	 * notesResponseHandler joins the content texts of the reply into one string with newlines
	 * between them.
	 */
	public boolean loadSectionNotes(String classId,
									int moduleId,
									int sectionId, String uuid, ResultCallback<String> callback) {
		if (textCallback == null && !client.isRunning()) {
			textCallback = callback;

			client.setPath("mobile/dct/class/SectionNotes.php");
			client.addParameter("app_id", appId);
			client.addParameter("uuid", uuid);
			client.addParameter("class_id", classId);
			client.addParameter("module_id", Integer.toString(moduleId));
			client.addParameter("section_id", Integer.toString(sectionId));
			client.setCallback(this.notesResponseHandler);
			client.start();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same reply handling as the other class-list loaders; only the path differs.
	 */
	public boolean loadRecentClasses(String uuid, ResultCallback<List<DctClass>> callback) {
		if (classesCallback == null && !client.isRunning()) {
			classesCallback = callback;

			client.setPath("mobile/dct/class/RecentClasses.php");
			client.addParameter("app_id", appId);
			client.addParameter("uuid", uuid);
			client.setCallback(this.classesResponseHandler);
			client.start();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The delegate's token comes first. Without a delegate, the personal id is returned while
	 * loggedIn is true, and null otherwise.
	 */
	@Override
	public String getSessionToken() {
		return delegate != null ? delegate.getSessionToken() : loggedIn ? loggedInPersonalId : null;
	}

    /**
     * Uses videoResponseHandler, so the quiz reply reaches the callback as unparsed text.
     */
    public boolean loadQuiz(String classId,
                            int moduleId,
                            int sectionId,
                            String uuid, ResultCallback<String> callback) {
        if (textCallback == null && !client.isRunning()) {
            textCallback = callback;

            client.setPath("mobile/dct/class/Quiz.php");
            client.addParameter("app_id", appId);
            client.addParameter("uuid", uuid);
            client.addParameter("class_id", classId);
            client.addParameter("module_id", Integer.toString(moduleId));
            client.addParameter("section_id", Integer.toString(sectionId));
            client.setCallback(this.videoResponseHandler);
            client.start();
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Same parameters and reply handling as loadRecentClasses; only the server path differs.
	 */
	public boolean loadMostCommonClasses(String uuid, ResultCallback<List<DctClass>> callback) {
        if (classesCallback == null && !client.isRunning()) {
            classesCallback = callback;

            client.setPath("mobile/dct/class/MostCommonClasses.php");
            client.addParameter("app_id", appId);
			client.addParameter("uuid", uuid);
            client.setCallback(this.classesResponseHandler);
            client.start();
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Gives access to the cookies held by the shared client.
	 */
	public CookieStore getCookieStore() {
		return client.getCookieStore();
	}

	/**
	 * Like loadQuiz, the test reply is passed through videoResponseHandler unparsed.
	 */
	public boolean runTest(String classId, int moduleId, int sectionId,
                           String uuid, ResultCallback<String> callback) {
		if (textCallback == null && !client.isRunning()) {
			textCallback = callback;

			client.setPath("mobile/dct/class/Test.php");
			client.addParameter("app_id", appId);
			client.addParameter("uuid", uuid);
			client.addParameter("class_id", classId);
			client.addParameter("module_id", Integer.toString(moduleId));
			client.addParameter("section_id", Integer.toString(sectionId));
			client.setCallback(this.videoResponseHandler);
			client.start();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends only class_id, with no app_id or uuid. liabilityResponseHandler extracts the release
	 * text from the reply.
	 */
	public boolean loadLiabilityRelease(String classId, ResultCallback<String> callback) {
		if (textCallback == null && !client.isRunning()) {
			textCallback = callback;

			client.setPath("mobile/dct/class/LiabilityRelease.php");
			client.addParameter("class_id", classId);
			client.setCallback(this.liabilityResponseHandler);
			client.start();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each module in the reply becomes an (id, title) pair; see moduleListResponseHandler.
	 */
	@Override
	public boolean loadModules(String classId, ResultCallback<List<Pair<Integer, String>>> callback) {
		if (pairListCallback == null && !client.isRunning()) {
			pairListCallback = callback;

			client.setPath("mobile/dct/class/ListModules.php");
			client.addParameter("app_id", appId);
			client.addParameter("class_id", classId);
			client.setCallback(this.moduleListResponseHandler);
			client.start();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns null until initialize has been called.
	 */
	public static DctServerCommunicator getInstance() {
        return instance;
    }

    /**
     * The login reply is read as a token. Null means failure, exactly 40 characters means success,
     * and any other text is treated as an error message. For example, "wrong password" (14
     * characters) is passed to loginCallback.onError.
     */
    private StringCallback loginResponseHandler = new StringCallback() {
        @Override
        public void onSuccess(String uuid) {
            if (uuid == null) {
                if (loginCallback != null) {
                    loginCallback.onResult(new LicenseInfo(false));
                }
                if (loginListener != null) {
                    loginListener.onProfileLoaded(new LicenseInfo(false));
                }
            } else if (uuid.length() == 40) {
                // Only this branch marks the user as logged in, which makes getSessionToken return
                // the stored personal id.
                loggedIn = true;

                if (loginCallback != null) {
                    loginCallback.onResult(new LicenseInfo(true));
                }
                if (loginListener != null) {
                    loginListener.onProfileLoaded(new LicenseInfo(true));
                }
            } else if (loginCallback == null) {
                return;
            } else {
                loginCallback.onError(uuid);
            }

            // Clearing the slot lets authenticate or fetchProfile start again.
            loginCallback = null;
        }

        @Override
        public void onError(String errorMessage) {
            if (loginCallback != null) {
                loginCallback.onError(errorMessage);
                loginCallback = null;
            }
        }
    };

	private StringCallback registerResponseHandler = new StringCallback() {
		@Override
		public void onSuccess(String data) {
			// Only a reply beginning with this exact prefix counts as success. Any other text is
			// handed to onError, so the slot is cleared in one place.
			if (data.startsWith("ok. account created:")) {
				if (registerCallback != null) {
					registerCallback.onResult(data);
					registerCallback = null;
				}
			} else {
				onError(data);
			}
		}

		@Override
        public void onError(String errorMessage) {
            if (registerCallback != null) {
                registerCallback.onError(errorMessage);
                registerCallback = null;
            }
        }
    };

	private StringCallback passwordResetResponseHandler = new StringCallback() {
		@Override
		public void onSuccess(String data) {
			// As with registration, a reply without this prefix is reported as an error with the
			// server text as the message.
			if (data.startsWith("ok. password reset")) {
				if (passwordResetCallback != null) {
					passwordResetCallback.onResult(data);
					passwordResetCallback = null;
				}
			} else {
				onError(data);
			}
		}

        @Override
        public void onError(String errorMessage) {
            if (passwordResetCallback != null) {
                passwordResetCallback.onError(errorMessage);
                passwordResetCallback = null;
            }
        }
	};

    private StringCallback logoutResponseHandler = new StringCallback() {
        @Override
        public void onSuccess(String data) {
            // A null reply reports the current loggedIn value unchanged; only an empty string
            // marks the user as logged out.
            if (data == null) {
                if (loginCallback != null) {
                    loginCallback.onResult(new LicenseInfo(loggedIn));
                }
                if (loginListener != null) {
                    loginListener.onProfileLoaded(new LicenseInfo(loggedIn));
                }
            } else if (data.length() == 0) {
                loggedIn = false;
                if (loginCallback != null) {
                    loginCallback.onResult(new LicenseInfo(false));
                }
                if (loginListener != null) {
                    loginListener.onProfileLoaded(new LicenseInfo(false));
                }
            } else if (loginCallback == null) {
                return;
            } else {
                loginCallback.onError(data);
            }

            loginCallback = null;
        }

        @Override
        public void onError(String errorMessage) {
            if (loginCallback != null) {
                loginCallback.onError(errorMessage);
                loginCallback = null;
            }
        }
    };

	/**
	 * Reads each manufacturer element under the "manufacturers" root into an (id, name) pair. If
	 * the root is missing, the raw reply becomes the error message.
	 */
	private StringCallback manufacturersResponseHandler = new StringCallback() {
		@Override
		public void onSuccess(String data) {
			List<Pair<String, String>> manufacturers = new ArrayList<Pair<String, String>>();
			PropertyStore store = new XmlDomArchive(data);
			if (store.startElement("manufacturers")) {
				Object item = store.nextElement(null, "manufacturer");
				// One holder serves both fields. Its value is read right after each successful
				// read, and a failed read yields "" instead.
				Holder<String> str = new Holder<String>();
				while (item != null) {
					String id = store.readStringInto("manufacturer_id", str) ? str.getValue() : "";
					String name = store.readStringInto("manufacturer_name", str) ? str.getValue() : "";
					// For example, manufacturer_id "7" and manufacturer_name "Alpha" become the
					// pair ("7", "Alpha").
					manufacturers.add(new Pair(id, name));

					item = store.nextElement(item, "manufacturer");
				}
				store.endElement();

                if (manufacturersCallback != null) {
                    manufacturersCallback.onResult(manufacturers);
                    manufacturersCallback = null;
                }
            } else if (manufacturersCallback != null) {
				manufacturersCallback.onError(data);
				manufacturersCallback = null;
			}
		}

		@Override
		public void onError(String errorMessage) {
			if (manufacturersCallback != null) {
				manufacturersCallback.onError(errorMessage);
				manufacturersCallback = null;
			}
		}
	};

	/**
	 * Each class element is filled in by DctClass.readFields. A "classes" root with no children
	 * gives an empty list as a result, not an error.
	 */
	private StringCallback classesResponseHandler = new StringCallback() {
		@Override
		public void onSuccess(String data) {
			List<DctClass> classes = new ArrayList<DctClass>();
			PropertyStore store = new XmlDomArchive(data);
			if (store.startElement("classes")) {
				Object item = store.nextElement(null, "class");
				while (item != null) {
					DctClass course = new DctClass();
					course.readFields(store);
					classes.add(course);

					item = store.nextElement(item, "class");
				}
				store.endElement();

                if (classesCallback != null) {
                    classesCallback.onResult(classes);
                    classesCallback = null;
                }
            } else if (classesCallback != null) {
				classesCallback.onError(data);
				classesCallback = null;
			}
		}

		@Override
		public void onError(String errorMessage) {
			if (classesCallback != null) {
				classesCallback.onError(errorMessage);
				classesCallback = null;
			}
		}
	};

    private StringCallback classContentResponseHandler = new StringCallback() {
        @Override
        public void onSuccess(String data) {
            PropertyStore reader = new XmlDomArchive(data);
            DctClassSectionContent classContent = new DctClassSectionContent();
            // Success depends only on whether readObject finds and reads a "class" element.
            // Otherwise the reply text is reported as the error.
            if (reader.readObject("class", classContent)) {
                if (classContentCallback != null) {
                    classContentCallback.onResult(classContent);
                    classContentCallback = null;
                }
            } else if (classContentCallback != null) {
                classContentCallback.onError(data);
                classContentCallback = null;
            }
        }

        @Override
        public void onError(String errorMessage) {
            if (classContentCallback != null) {
                classContentCallback.onError(errorMessage);
                classContentCallback = null;
            }
        }
    };

	/**
	 * Passes the reply through unchanged for viewVideo, loadQuiz and runTest.
	 */
	private StringCallback videoResponseHandler = new StringCallback() {
		@Override
		public void onSuccess(String data) {
			if (textCallback != null) {
				textCallback.onResult(data);
				textCallback = null;
			}
		}

		@Override
		public void onError(String errorMessage) {
			if (textCallback != null) {
				textCallback.onError(errorMessage);
				textCallback = null;
			}
		}
	};

	/**
	 * Joins the content_text values under "notes_content" with newlines; for example, items "A"
	 * and "B" give "A\nB". If that root is missing, the raw reply is delivered as a result, not as
	 * an error.
	 */
	private StringCallback notesResponseHandler = new StringCallback() {
		@Override
		public void onSuccess(String data) {
			StringBuilder str = new StringBuilder();
			PropertyStore store = new XmlDomArchive(data);
			Holder<String> holder = new Holder<String>();
			if (store.startElement("notes_content")) {
				Object item = store.nextElement(null, "content");
				while (item != null) {
					// The holder is reused across items, and its value is appended whether or not
					// this read succeeded.
					store.readStringInto("content_text", holder);
					str.append(holder.getValue()).append('\n');

					item = store.nextElement(item, "content");
				}
				// drop the trailing newline, if any content was appended
				if (str.length() > 0) {
					str.deleteCharAt(str.length() - 1);
				}
			} else {
				str.append(data);
			}

			if (textCallback != null) {
				textCallback.onResult(str.toString());
				textCallback = null;
			}
		}

		@Override
		public void onError(String errorMessage) {
			if (textCallback != null) {
				textCallback.onError(errorMessage);
				textCallback = null;
			}
		}
	};

	/**
	 * Returns the liability_content text when the reply has a "liability" root, and the whole
	 * reply text otherwise. Both cases go to onResult.
	 */
	private StringCallback liabilityResponseHandler = new StringCallback() {
		@Override
		public void onSuccess(String data) {
			String text;
			PropertyStore store = new XmlDomArchive(data);
			Holder<String> holder = new Holder<String>();
			if (store.startElement("liability")) {
				store.readStringInto("liability_content", holder);
				text = holder.getValue();
			} else {
				text = data;
			}

			if (textCallback != null) {
				textCallback.onResult(text);
				textCallback = null;
			}
		}

		@Override
		public void onError(String errorMessage) {
			if (textCallback != null) {
				textCallback.onError(errorMessage);
				textCallback = null;
			}
		}
	};

	/**
	 * Builds (module_id, module_title) pairs from the "module_list" root. If that root is missing,
	 * an empty list is still delivered as a result, not as an error.
	 */
	private StringCallback moduleListResponseHandler = new StringCallback() {
		@Override
		public void onSuccess(String data) {
			List<Pair<Integer, String>> modules = new ArrayList<Pair<Integer, String>>();
			PropertyStore store = new XmlDomArchive(data);
			// These holders are reused for every module rather than created fresh for each item.
			Holder<Integer> intHolder = new Holder<Integer>();
			Holder<String> strHolder = new Holder<String>();
			if (store.startElement("module_list")) {
				Object item = store.nextElement(null, "module");
				while (item != null) {
					store.readInt("module_id", intHolder);
					store.readStringInto("module_title", strHolder);
					modules.add(new Pair<Integer, String>(intHolder.getValue(),
							strHolder.getValue()));

					item = store.nextElement(item, "module");
				}
				store.endElement();
			}

			if (pairListCallback != null) {
				pairListCallback.onResult(modules);
				pairListCallback = null;
			}
		}

		@Override
		public void onError(String errorMessage) {
			if (pairListCallback != null) {
				pairListCallback.onError(errorMessage);
				pairListCallback = null;
			}
		}
	};

	/**
	 * Same parsing as the module list, but under "section_list" with section_id and section_title.
	 */
	private StringCallback sectionListResponseHandler = new StringCallback() {
		@Override
		public void onSuccess(String data) {
			List<Pair<Integer, String>> modules = new ArrayList<Pair<Integer, String>>();
			PropertyStore store = new XmlDomArchive(data);
			Holder<Integer> intHolder = new Holder<Integer>();
			Holder<String> strHolder = new Holder<String>();
			if (store.startElement("section_list")) {
				Object item = store.nextElement(null, "section");
				while (item != null) {
					store.readInt("section_id", intHolder);
					store.readStringInto("section_title", strHolder);
					modules.add(new Pair<Integer, String>(intHolder.getValue(),
							strHolder.getValue()));

					item = store.nextElement(item, "section");
				}
				store.endElement();
			}

			if (pairListCallback != null) {
				pairListCallback.onResult(modules);
				pairListCallback = null;
			}
		}

		@Override
		public void onError(String errorMessage) {
			if (pairListCallback != null) {
				pairListCallback.onError(errorMessage);
				pairListCallback = null;
			}
		}
	};

	/**
	 * Any successful reply, whatever its text, is reported as a null result.
	 */
	private StringCallback signLiabilityResponseHandler = new StringCallback() {
		@Override
		public void onSuccess(String data) {
			if (signLiabilityCallback != null) {
				signLiabilityCallback.onResult(null);
				signLiabilityCallback = null;
			}
		}

		@Override
		public void onError(String errorMessage) {
			if (signLiabilityCallback != null) {
				signLiabilityCallback.onError(errorMessage);
				signLiabilityCallback = null;
			}
		}
	};

    /**
     * Returns the product_identifier under "app_store_item" if present. Otherwise the whole reply
     * text is returned as the result.
     */
    private StringCallback appStoreItemResponseHandler = new StringCallback() {
        @Override
        public void onSuccess(String data) {
            Holder<String> result = null;
            PropertyStore store = new XmlDomArchive(data);
            if (store.startElement("app_store_item")) {
                result = new Holder<String>();
                store.readStringInto("product_identifier", result);
                store.endElement();
            } else {
                result = new Holder<String>(data);
            }

            if (appStoreItemCallback != null) {
                appStoreItemCallback.onResult(result.getValue());
                appStoreItemCallback = null;
            }
        }

        @Override
        public void onError(String errorMessage) {
            if (appStoreItemCallback != null) {
                appStoreItemCallback.onError(errorMessage);
                appStoreItemCallback = null;
            }
        }
    };

    /**
     * The reply must be an integer code; for example, "404" maps to ProductIdNotRecognized.
     * Non-numeric text such as "abc" is reported as "Invalid response message: abc".
     */
    private StringCallback billingResponseHandler = new StringCallback() {
        @Override
        public void onSuccess(String data) {
            Log.d("DctServerCommunicator", "beginRemoteBillingVerify.onReceiveResponse");
            Log.d("DctServerCommunicator", "  " + data);
            if (billingVerifyCallback != null) {
                try {
                    BillingResult result;
                    switch (Integer.parseInt(data)) {
                        case 200:
                            result = BillingResult.OK; break;
                        case 400:
                            result = BillingResult.MissingParameters; break;
                        case 404:
                            result = BillingResult.ProductIdNotRecognized; break;
                        case 2:
                            result = BillingResult.SignatureNotValid; break;
                        case 4:
                            result = BillingResult.ProductIdsNotMatching; break;
                        case 1:
                            result = BillingResult.DuplicateRequest; break;
                        // For a code not listed above, such as 500, the method returns without
                        // calling the callback.
                        default: return;
                    }

                    billingVerifyCallback.onResult(result);
                } catch (NumberFormatException ex) {
                    billingVerifyCallback.onError("Invalid response message: " + data);
                } finally {
                    // Runs on every exit from the try block, including the early return for an
                    // unlisted code, so the slot is always cleared once a reply has been handled.
                    billingVerifyCallback = null;
                }
            }
        }

        @Override
        public void onError(String errorMessage) {
            Log.d("DctServerCommunicator", "beginRemoteBillingVerify.onResponseError");
            Log.d("DctServerCommunicator", "  " + errorMessage);
            if (billingVerifyCallback != null) {
                billingVerifyCallback.onError(errorMessage);
                billingVerifyCallback = null;
            }
        }
    };

    /**
     * Passes the tutorial reply through unchanged and clears the slot that loadTutorialVideos
     * filled.
     */
    private StringCallback tutorialResponseHandler = new StringCallback() {
        @Override
        public void onSuccess(String result) {
            if (tutorialVideoCallback != null) {
                tutorialVideoCallback.onResult(result);
                tutorialVideoCallback = null;
            }
        }

        @Override
        public void onError(String errorMessage) {
            if (tutorialVideoCallback != null) {
                tutorialVideoCallback.onError(errorMessage);
                tutorialVideoCallback = null;
            }
        }
    };
}
