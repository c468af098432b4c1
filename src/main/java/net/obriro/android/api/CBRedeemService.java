/*
 * Keeps redemptions in the local database and uploads them in the background once the device is
 * connected and the app's networking mode is online. publishRedemption saves a redemption as not
 * deliverable and marks the matching cached coupons and punchcards dirty. If asked, it waits for a
 * usable location fix, then marks the row deliverable and calls dispatchRedemptions. Dispatch
 * starts a plain Service below Lollipop or schedules a JobScheduler job from Lollipop on; both run
 * RedemptionsPublisher.publish on a worker thread. Network and networking-mode listeners,
 * registered by initialize, dispatch again while rows remain.
 */
package net.obriro.android.api;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.calrebex.android.event.Event;
import com.calrebex.android.event.EventListener;
import com.calrebex.android.network.NetworkManager;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.api.cache.CBCacheManager;
import net.obriro.android.api.cache.model.CBCachedCoupon;
import net.obriro.android.api.cache.model.CBCachedPunchcard;
import net.obriro.android.api.model.CBRedemption;
import net.obriro.android.database.CBDatabase;
import net.obriro.android.event.CBEventManager;
import net.obriro.android.event.CBNetworkingModeEvent;
import net.obriro.android.location.CBLocationManager;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.GeoUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.CouponRedemption;
import net.obriro.sdk.model.Punchcard;
import net.obriro.sdk.model.PunchcardRedemption;
import net.obriro.sdk.model.Redemption;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.params.PublishRedemptionsParams;

public final class CBRedeemService {

	public static final class RedemptionsPublisherJobService extends JobService {

		/**
		 * Derived from the class name, so every schedule call uses the same id and JobScheduler
		 * replaces a pending job instead of queuing a second one.
		 */
		public static final int JOB_ID = RedemptionsPublisherJobService.class.getName().hashCode();

		/**
		 * Shared by all instances of the job service and guarded by the class lock; non-null means
		 * a publish run is in progress.
		 */
		private static RedemptionsPublisher		sRedemptionsPublisher	= null;

		@Override
		public final boolean onStartJob(final JobParameters params) {
			// If a run is already in progress, no second thread starts and the method returns
			// false.
			synchronized (RedemptionsPublisherJobService.class) {
				if (sRedemptionsPublisher == null) {
					sRedemptionsPublisher = new RedemptionsPublisher();

					final Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							RedemptionsPublisher rp;
							// onStopJob may clear the field between thread.start and this point;
							// the worker then does not publish and asks for a reschedule.
							synchronized (RedemptionsPublisherJobService.class) {
								rp = sRedemptionsPublisher;
								if (rp == null) {
									jobFinished(params, true);
									return;
								}
							}
							// Runs outside the lock so onStopJob can take the lock and call
							// forceStop while the upload is running.
							final boolean deliver = rp.publish();
							synchronized (RedemptionsPublisherJobService.class) {
								// Clears the field only if it still holds this run's publisher,
								// because onStopJob may have cleared it and a later onStartJob may
								// have installed a new one.
								if (sRedemptionsPublisher == rp) {
									sRedemptionsPublisher = null;
								}
							}
							// A reschedule is requested only when publish reports it was stopped;
							// finished runs end the job even if some uploads were rejected.
							jobFinished(params, !deliver);
						}
					});
					thread.setName(RedemptionsPublisherJobService.class.getSimpleName());
					thread.setPriority(Thread.NORM_PRIORITY);
					thread.start();
				} else {
					return false;
				}
			}
			// Returning true tells the system the work continues on the worker thread until
			// jobFinished is called.
			return true;
		}

		@Override
		public final boolean onStopJob(final JobParameters params) {
			synchronized (RedemptionsPublisherJobService.class) {
				final RedemptionsPublisher rp = sRedemptionsPublisher;
				if (rp != null) {
					// publish checks the flag only after a whole user is handled, so that user's
					// batches still finish before the worker exits.
					rp.forceStop();
					sRedemptionsPublisher = null;
					// Clearing the field lets the next onStartJob start a fresh publisher;
					// returning true asks the system to reschedule the job.
					return true;
				}
			}
			return false;
		}
	}

	private static final class RedemptionsPublisher {

		/**
		 * Volatile because onStopJob writes it on a different thread from the worker that reads it
		 * in publish.
		 */
		private volatile boolean	mForceStop;

		/**
		 * Returns false only if forceStop was seen after a user was handled. The flag is reset
		 * when a run ends so one instance can be reused for repeated runs.
		 */
		private final boolean publish() {

			final CBApiManager manager = CBApiManager.getInstance();
			final CBCacheManager cacheManager = CBCacheManager.getInstance();
			final CBDatabase database = CBDatabase.getInstance();

			// The five collections are reused across users and cleared at the start of each user's
			// pass.
			final List<CBRedemption> redemptionList = new ArrayList<CBRedemption>();
			final List<CBRedemption> couponRedemptionList = new ArrayList<CBRedemption>();
			final List<CBRedemption> punchcardRedemptionList = new ArrayList<CBRedemption>();
			final Set<CBRedemption> serializedRedemptionSet = new HashSet<CBRedemption>();
			final Set<String> deleteRedemptionList = new HashSet<String>();

			final String[] redemptionsUsersIds = database.getRedemptionsUsersIds();

			// A null result from the database is treated as zero users.
			final int numUsers = redemptionsUsersIds != null ? redemptionsUsersIds.length : 0;
			if (numUsers > 0) {
				for (final String userId : redemptionsUsersIds) {
					final UserSession userSession = database.getUserSession(userId);
					final String loginToken = userSession != null ? userSession.getLoginToken() : null;

					// Users without a login token are skipped, and their rows stay in the database
					// for a later run.
					if (StringUtil.length(loginToken) == 0) {
						continue;
					}

					redemptionList.clear();
					couponRedemptionList.clear();
					punchcardRedemptionList.clear();
					serializedRedemptionSet.clear();
					deleteRedemptionList.clear();

					database.getRedemptions(userId, redemptionList);

					final int numRedemptions = redemptionList.size();
					if (numRedemptions > 0) {
						for (int i = 0; i < numRedemptions; ++i) {
							final CBRedemption redemption = redemptionList.get(i);
							// Rows still waiting for a location fix are not deliverable and are
							// left alone. A row with both coupon and punchcard parts goes into
							// both lists, and the set below holds it once for the update or delete
							// step.
							if (redemption.isDeliverable()) {
								if (ArrayUtil.length(redemption.getCouponRedemptions()) > 0) {
									couponRedemptionList.add(redemption);
								}
								if (ArrayUtil.length(redemption.getPunchcardRedemptions()) > 0) {
									punchcardRedemptionList.add(redemption);
								}
							}
						}

						serializedRedemptionSet.addAll(couponRedemptionList);
						serializedRedemptionSet.addAll(punchcardRedemptionList);

						if (couponRedemptionList.size() > 0) {
							final PublishRedemptionsParams params = new PublishRedemptionsParams();
							params.setRedemptions(couponRedemptionList.toArray(new Redemption[couponRedemptionList.size()]));

							try {
								final HttpResponse<Void> response = manager.publishCouponRedemptions(params, loginToken);
								// Only code 200 counts as accepted; on any other code or an
								// exception the coupon parts stay on the row for a later run.
								if (response != null && response.getCode() == 200) {
									for (final CBRedemption redemption : couponRedemptionList) {
										final CouponRedemption[] couponRedemptions = redemption.getCouponRedemptions();
										for (final CouponRedemption couponRedemption : couponRedemptions) {
											final CBCachedCoupon coupon = cacheManager.getCoupon(couponRedemption.getRedeemableId());
											if (coupon != null) {
												coupon.setDirty(true);
												cacheManager.putCoupon(coupon);
											}
										}
										// Emptying the coupon parts records that they were sent;
										// the loop at 214 uses that emptiness to decide between
										// delete and update.
										redemption.setCouponRedemptions(null);
									}
								}
							} catch (final Throwable t) {
								Log.e(CBApplication.LOG_TAG, t.getMessage(), t);
							}
						}

						if (punchcardRedemptionList.size() > 0) {
							final PublishRedemptionsParams params = new PublishRedemptionsParams();
							params.setRedemptions(punchcardRedemptionList.toArray(new Redemption[punchcardRedemptionList.size()]));

							try {
								final HttpResponse<Void> response = manager.publishPunchcardRedemptions(params, loginToken);
								if (response != null && response.getCode() == 200) {
									for (final CBRedemption redemption : punchcardRedemptionList) {
										final PunchcardRedemption[] punchcardRedemptions = redemption.getPunchcardRedemptions();
										for (final PunchcardRedemption punchcardRedemption : punchcardRedemptions) {
											// Uses the same key derivation as publishRedemption,
											// so the entries found here are the ones marked there.
											final CBCachedPunchcard punchcard = cacheManager.getPunchcard(Punchcard.getId(null, punchcardRedemption.getRedeemableId()));
											if (punchcard != null) {
												punchcard.setDirty(true);
												cacheManager.putPunchcard(punchcard);
											}
										}
										redemption.setPunchcardRedemptions(null);
									}
								}
							} catch (final Throwable t) {
								Log.e(CBApplication.LOG_TAG, t.getMessage(), t);
							}
						}

						// Example: a row with one coupon part and two punchcard parts whose coupon
						// batch gets 200 but whose punchcard batch fails keeps only its punchcard
						// parts and is updated. If both batches succeed, its id is queued for
						// deletion.
						for (final CBRedemption redemption : serializedRedemptionSet) {
							if (ArrayUtil.length(redemption.getCouponRedemptions()) == 0 && ArrayUtil.length(redemption.getPunchcardRedemptions()) == 0) {
								final String redemptionId = String.valueOf(redemption.getId());
								deleteRedemptionList.add(redemptionId);
							} else {
								database.updateRedemption(redemption);
							}
						}

						final int numDeleteRedemptions = deleteRedemptionList.size();
						if (numDeleteRedemptions > 0) {
							database.deleteRedemptions(deleteRedemptionList.toArray(new String[numDeleteRedemptions]));
						}
					}

					// Checked only between users, so a stop request never interrupts a user's
					// batches halfway.
					if (mForceStop) {
						break;
					}
				}
			}
			// The flag is reset so the publisher reused by RedemptionsPublisherService can run
			// again.
			final boolean completed = (mForceStop == false);
			this.mForceStop = false;
			return completed;
		}

		final void forceStop() {
			this.mForceStop = true;
		}
	}

	public static final class RedemptionsPublisherService extends Service {

		/**
		 * Latest start id, read by the worker for stopSelfResult. Example: starts 1 and 2 arrive
		 * during a run; the worker read 1, so stopSelfResult(1) returns false, and the loop
		 * publishes again and then stops with 2.
		 */
		private int					mLastStartId;
		private Thread				mDispatcherThread;

		@Override
		public final int onStartCommand(final Intent intent, final int flag, final int startId) {
			mLastStartId = startId;

			synchronized (this) {
				if (mDispatcherThread == null) {
					mDispatcherThread = new Thread(new Runnable() {
						@Override
						public void run() {
							final RedemptionsPublisher dispatch = new RedemptionsPublisher();
							// Publish again until a run is stopped or the service stops for the latest start id
							do {
								final int startId = mLastStartId;
								// stopSelfResult returns true only when the given id is the latest
								// start, so a start that arrived during a run causes one more
								// pass.
								if (!dispatch.publish() || stopSelfResult(startId)) {
									break;
								}
							} while (true);

							synchronized (RedemptionsPublisherService.this) {
								// Cleared under the same lock as in onStartCommand, so the next
								// start creates a new worker thread.
								mDispatcherThread = null;
							}
						}
					});
					this.mDispatcherThread.setName(RedemptionsPublisherService.class.getSimpleName());
					this.mDispatcherThread.setPriority(Thread.MAX_PRIORITY);
					this.mDispatcherThread.start();
				}
			}
			// START_STICKY makes the system recreate the service if its process is killed while
			// started.
			return START_STICKY;
		}

		@Override
		public final IBinder onBind(final Intent intent) {
			// Started only, never bound.
			return null;
		}
	}

	private static final class SingletonHolder {

		/**
		 * Created on the first getInstance call, when the constructor reads the application, API,
		 * database, cache, network and event singletons.
		 */
		private static final CBRedeemService INSTANCE = new CBRedeemService();

		private SingletonHolder() {
		}
	}

	/**
	 * Meters, since it is compared with Location.getAccuracy; a fix must be strictly better than
	 * this.
	 */
	private static final float	ACCEPTED_LOCATION_ACCURACY	= 20.0f;
	/**
	 * Milliseconds, compared with GeoUtils.getLocationAgeMs, so a cached fix older than one minute
	 * is not used.
	 */
	private static final int	MAX_LAST_LOCATION_AGE		= 60000;
	private static final int	MAX_LOCATION_UPDATE_THRESHOLD	= 10000;
	/**
	 * Only networking-mode changes are listened for; connectivity changes come through
	 * mNetworkListener.
	 */
	private static final Class<? extends Event>[]		EVENTS	= new Class[] {
		CBNetworkingModeEvent.class,
	};

	public static final CBRedeemService getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private final CBApplication						mApplication						= (CBApplication) CBApplication.getInstance();
	private final CBApiManager						mApiManager							= CBApiManager.getInstance();
	private final CBDatabase						mDatabase							= CBDatabase.getInstance();
	private final CBCacheManager					mCacheManager						= CBCacheManager.getInstance();
	private final NetworkManager					mNetworkManager						= NetworkManager.getInstance();
	private final CBEventManager					mEventManager						= CBEventManager.getInstance();

	/**
	 * Typed as Object and cast only in the Lollipop branch of dispatchRedemptions; it and the
	 * component name are null below Lollipop.
	 */
	private final Object							mJobScheduler;
	private final ComponentName						mRedemptionsPublisherJobServiceComponentName;

	private final NetworkManager.NetworkListener	mNetworkListener					= new NetworkManager.NetworkListener() {
		@Override
		public final void onNetworkEvent(final Intent intent) {
			CBRedeemService.this.onNetworkEvent(intent);
		}
	};

	private final EventListener						mEventListener						= new EventListener() {
		@Override
		public final void onEvent(final Event event) {
			CBRedeemService.this.onEvent(event);
		}
	};

	private CBRedeemService() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			this.mJobScheduler = null;
			this.mRedemptionsPublisherJobServiceComponentName = null;
		}
		else {
			this.mJobScheduler = this.mApplication.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			this.mRedemptionsPublisherJobServiceComponentName = new ComponentName(this.mApplication, RedemptionsPublisherJobService.class);
		}
	}

	public final void initialize() {
		mNetworkManager.addListener(mNetworkListener);
		this.mEventManager.registerListener(mEventListener, EVENTS);
		// Rows saved as not deliverable whose location wait never finished, for example because
		// the process ended, are released here so the next run sends them.
		mDatabase.setAllRedemptionsDeliverable(true);
		if (mDatabase.countRedemptions() > 0) {
			this.dispatchRedemptions();
		}
	}

	public final void uninitialize() {
		mNetworkManager.removeListener(mNetworkListener);
		this.mEventManager.unregisterListener(mEventListener, EVENTS);
	}

	public final void publishRedemption(final CBRedemption redemption, final boolean useLocation) {
		// new Handler() binds to the calling thread's Looper, so calls with useLocation true must
		// come from a thread that has one.
		this.publishRedemption(redemption, useLocation, useLocation ? new Handler() : null);
	}

	public final void publishRedemption(final CBRedemption redemption, final boolean useLocation, final Handler handler) {
		// A redemption without a user id gets the current session's user; with no session user it
		// is dropped without being saved.
		if (redemption.getUserId() == null) {
			UserSession userSession;
			final String userId = (userSession = this.mApiManager.getUserSession()) != null ? userSession.getUserId() : null;
			if (userId == null || userId.length() == 0) {
				return;
			}
			redemption.setUserId(userId);
		}

		// Stored as not deliverable so a concurrent publish run skips it until location handling
		// is done.
		redemption.setDeliverable(false);

		final long id = redemption.getId();
		// Long.MIN_VALUE marks a redemption not yet stored; only then is it inserted and its cache
		// entries updated. Any other id is updated in place.
		if (id == Long.MIN_VALUE) {
			mDatabase.insertRedemption(redemption);

			final CouponRedemption[] couponRedemptions = redemption.getCouponRedemptions();
			if (ArrayUtil.length(couponRedemptions) > 0) {
				for (final CouponRedemption couponRedemption : couponRedemptions) {
					final String couponId = couponRedemption.getRedeemableId();
					// Coupons are marked redeemed and dirty, but punchcards below are only marked
					// dirty.
					if (mCacheManager.hasCoupon(couponId)) {
						final CBCachedCoupon coupon = mCacheManager.getCoupon(couponId);
						coupon.setIsRedeemed(true);
						coupon.setDirty(true);
						mCacheManager.putCoupon(coupon);
					}
				}
			}

			final PunchcardRedemption[] punchcardRedemptions = redemption.getPunchcardRedemptions();
			if (ArrayUtil.length(punchcardRedemptions) > 0) {
				for (final PunchcardRedemption punchcardRedemption : punchcardRedemptions) {
					final String punchcardId = Punchcard.getId(null, punchcardRedemption.getRedeemableId());
					if (mCacheManager.hasPunchcard(punchcardId)) {
						final CBCachedPunchcard punchcard = mCacheManager.getPunchcard(punchcardId);
						punchcard.setDirty(true);
						mCacheManager.putPunchcard(punchcard);
					}
				}
			}
		}
		else {
			mDatabase.updateRedemption(redemption);
		}

		if (useLocation) {
			final Location location = CBLocationManager.getInstance().getLastLocation();
			// Example: a fix with 12 m accuracy taken 30000 ms ago is used directly, while one
			// with 25 m accuracy or 90000 ms age triggers a fresh request.
			if (location != null && location.getAccuracy() < ACCEPTED_LOCATION_ACCURACY && GeoUtils.getLocationAgeMs(location) < MAX_LAST_LOCATION_AGE) {
				redemption.setLatitude(location.getLatitude());
				redemption.setLongitude(location.getLongitude());
				redemption.setAccuracy(location.getAccuracy());
			}
			else {
				final LocationRequest locationRequest = new LocationRequest();
				locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				// An interval of zero asks for updates as fast as the provider can deliver them.
				locationRequest.setInterval(0L);

				final LocationListener listener = new LocationListener() {
					@Override
					public final void onLocationChanged(final Location location) {
						if (location != null) {
							redemption.setLatitude(location.getLatitude());
							redemption.setLongitude(location.getLongitude());
							redemption.setAccuracy(location.getAccuracy());
						}
						// Re-enters with useLocation false, so no second wait starts; a null
						// location publishes the redemption without coordinates.
						publishRedemption(redemption, false, null);
					}
				};

				GeoUtils.tryUpdateLocation(locationRequest, listener, MAX_LOCATION_UPDATE_THRESHOLD, ACCEPTED_LOCATION_ACCURACY, true, true, handler);
				// Returns before marking the row deliverable, so it stays unsent until the
				// listener runs.
				return;
			}
		}

		// Marked deliverable and saved before dispatch so the publisher's database read includes
		// it.
		redemption.setDeliverable(true);
		mDatabase.updateRedemption(redemption);

		this.dispatchRedemptions();
	}

	public final void dispatchRedemptions() {
		synchronized (this) {
			// When offline or not in online mode nothing is started, and the rows wait for a
			// network or networking-mode event to dispatch again.
			if (mNetworkManager.isConnected()) {
				if (mApplication.getNetworkingMode() == CBApplication.NetworkingMode.ONLINE) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						mApplication.startService(new Intent(mApplication, RedemptionsPublisherService.class));
					}
					else {
						((JobScheduler) this.mJobScheduler).schedule(new JobInfo.Builder(RedemptionsPublisherJobService.JOB_ID, this.mRedemptionsPublisherJobServiceComponentName).setRequiredNetworkType(
								JobInfo.NETWORK_TYPE_ANY).build());
					}
				}
			}
		}
	}

	/**
	 * The intent's contents are ignored; only the current connectivity state matters.
	 */
	private final void onNetworkEvent(final Intent intent) {
		if (mNetworkManager.isConnected()) {
			synchronized (this) {
				if (mDatabase.countRedemptions() > 0) {
					this.dispatchRedemptions();
				}
			}
		}
	}
	
	private final void onEvent(final Event event) {
		if (event instanceof CBNetworkingModeEvent) {
			this.onNetworkingModeEvent((CBNetworkingModeEvent) event);
		}
	}

	private final void onNetworkingModeEvent(final CBNetworkingModeEvent event) {
		// Only a switch to online triggers a dispatch, and only when stored rows exist.
		if (event.networkingMode == CBApplication.NetworkingMode.ONLINE) {
			synchronized (this) {
				if (mDatabase.countRedemptions() > 0) {
					this.dispatchRedemptions();
				}
			}
		}
	}
}
