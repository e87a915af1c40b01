/*
 * Exposes one ad view to a Unity game through plain Java methods that Unity calls, and reports the
 * SDK's ad events back to Unity as string messages. The constructor captures the current Unity
 * activity and queues creation of the VmaxAdView on the UI thread, and almost every other method
 * also queues its work with runOnUiThread. Calls made before that creation task runs therefore
 * find adView null. Results go back through UnityPlayer.UnitySendMessage to the object named by
 * the static callbackHandlerName, mostly as pipe-separated text that starts with the request code.
 * Getters copy SDK values into fields from a UI task and return the field, and the static members
 * (activity, callback name, native icon, reward listener) are shared by every instance.
 */
package com.dorvero.unity.plugin.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.millennialmedia.MMException;
import com.millennialmedia.MMSDK;
import com.unity3d.player.UnityPlayer;
import com.dorvero.android.ads.api.ViewMandatoryListener;
import com.dorvero.android.ads.api.VmaxAdPartner;
import com.dorvero.android.ads.api.VmaxAdReward;
import com.dorvero.android.ads.api.VmaxAdSettings;
import com.dorvero.android.ads.api.VmaxAdView;
import com.dorvero.android.ads.api.VmaxSdk;
import com.dorvero.android.ads.common.VmaxAdListener;
import com.dorvero.android.ads.exception.VmaxAdError;
import com.dorvero.android.ads.nativeHelper.Icon.VmaxNativeIcon;
import com.dorvero.android.ads.nativeads.NativeAd;
import com.dorvero.android.ads.nativeads.NativeViewListener;
import com.dorvero.android.ads.vast.VmaxVastAd;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one ad view together with its layout state and cached getter results. Each public method
 * is a separate entry point for the Unity side.
 */
public class UnityBridge {

	/**
	 * Stores the zone and UX type at once, but builds the view only when the UI thread runs the
	 * queued task, so adView stays null until then. Methods with a null check do nothing in that
	 * window, and methods without one need the task to have run first. The activity is read from
	 * UnityPlayer.currentActivity, so a Unity player activity must exist before construction.
	 */
	public UnityBridge(String zoneId, final int uxType) {
		activity = UnityPlayer.currentActivity;
        this.zoneId = zoneId;
        this.mUxType = uxType;
        vmaxAdSettings = new VmaxAdSettings();
        if (log_Enabled) {
			Log.i("vmax", "Zone id " + zoneId);
			Log.i("vmax", "M Ux type " + uxType);
		}
        activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView = new VmaxAdView(activity, zoneId, uxType);
			}
		});
	}
	
	public void onBackPressed() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adView!=null){
					adView.onBackPressed();
				}
			}
		});
	}

	/**
	 * A view hidden by hideBanner is GONE, so it is made visible before the request; otherwise a
	 * new ad would load into a view that cannot be seen.
	 */
	public void loadAd() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adView!=null){
					if(adView.getVisibility()==View.GONE){
						adView.setVisibility(View.VISIBLE);
					}
					adView.loadAd();
				}
			}
		});
	}

	/**
	 * Only UX type 0 views that are currently visible are affected. Refresh is switched off
	 * together with hiding, and showBanner switches both back, so the two calls must stay paired.
	 */
	public void hideBanner() {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adView!=null){
					int uxType=adView.getUxType();
					if (uxType == 0) {
						if (adView.getVisibility() == View.VISIBLE) {
							adView.setRefresh(false);
							adView.setVisibility(View.GONE);
						}
					}
				}
			}
		});

	}
	
	
	 /**
	  * Returns isLogEventSuccess as it stands when the method returns. From a non-UI thread the
	  * queued task has not run yet, so the result is the one stored by an earlier call, false on
	  * the first call. From the UI thread, runOnUiThread runs the task at once and the result is
	  * current.
	  */
	 public boolean logEvent(final String eventId) {
			Log.i("vmax", "unity bridge logEvent :"+eventId);
		 activity.runOnUiThread(new Runnable() {
			 @Override
			 public void run() {
				 if(adView!=null){
					 isLogEventSuccess = adView.logEvent(eventId);
				 }
			 }
		 });
			return isLogEventSuccess;
		}
		 /**
		  * Same caching pattern as logEvent: returns videoLength as last stored by a UI task. It
		  * is 0 until such a task has run, and stays 0 while adView is null.
		  */
		 public int getVideoLength(){
		 	Log.i("vmax", "unity bridge getVideoLength");
			 activity.runOnUiThread(new Runnable() {
				 @Override
				 public void run() {
					 if(adView!=null){
						 videoLength = adView.getVideoLength();
					 }
				 }
			 });
			return videoLength;
		}
		 /**
		  * Same caching pattern as logEvent; adSkipTime starts at 0.
		  */
		 public int getAdSkipTime(){
		 	Log.i("vmax", "unity bridge getAdSkipTime");
		 	activity.runOnUiThread(new Runnable() {
			 	@Override
			 	public void run() {
				 	if(adView!=null){
						 adSkipTime = adView.getAdSkipTime();
				 	}
			 	}
		 	});
			return adSkipTime;
		 } 
		 /**
		  * Same caching pattern as logEvent; adExposureTime starts at 0.
		  */
		 public int getAdExposureTime(){
		 	Log.i("vmax", "unity bridge getAdExposureTime");
			 activity.runOnUiThread(new Runnable() {
				 @Override
				 public void run() {
					 if(adView!=null){
						 adExposureTime = adView.getAdExposureTime();
					 }
				 }
			 });
			return adExposureTime;
		 }
	
	public void hideAd() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adView!=null){
					adView.hideAd();
				}
			}
		});
	}


	/**
	 * Mirror of hideBanner: applies only to UX type 0 views that are GONE, re-enables refresh and
	 * shows the view again.
	 */
	public void showBanner() {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adView!=null){
					int uxType=adView.getUxType();
					if (uxType == 0) {
						if (adView.getVisibility() == View.GONE) {
							adView.setRefresh(true);
							adView.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});

	}

	/**
	 * Chooses which image of a native ad onAdReady reports. It is read when a native ad attaches,
	 * so it must be set before that. Only the names tested in setAdListener match; any other value
	 * leaves the reported image object empty.
	 */
	public void setNativeIconAdElement(final String elementName){
		Log.d("vmax", "SETTER:elementName " + elementName);
		this.elementName  = elementName;
	}

	/**
	 * Updates only the view; the zoneId field keeps the value given to the constructor.
	 */
	public void setAdSpotId(final String zoneId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adView!=null){
					adView.setAdSpotId(zoneId);
				}
			}
		});
	}

	public void setKeyword(final String keyword) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adView!=null){
					adView.setKeyword(keyword);
				}
			}
		});
	}

	public void setAdviewBackgroundColor(final String bgColor) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adView!=null){
					adView.setAdviewBackgroundColor(bgColor);
				}
			}
		});
	}

	/**
	 * Reuses the single settings object created in the constructor, so the scale is kept together
	 * with anything else set on it, and the whole object is applied to the view again on each
	 * call.
	 */
	public void setAdScale(final int adScale) {
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adView!=null && vmaxAdSettings!=null){
					vmaxAdSettings.setAdScale(adScale);
					adView.setAdSettings(vmaxAdSettings);
				}
			}
		});
		
	}

	/**
	 * The request code set here is the first field of almost every message that setAdListener
	 * sends to Unity.
	 */
	public void setRequestCode(final int requestCode) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adView!=null){
					adView.setRequestCode(requestCode);
				}
			}
		});
	}

	/**
	 * mUxType changes only inside the UI task and only when the view exists. setPosition reads
	 * mUxType to choose the height, so call this before setPosition for the size to match the new
	 * type.
	 */
	public void setUxType(final int uxType) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(adView!=null){
					mUxType=uxType;
					adView.setUxType(uxType);
				}
			}
		});

	}

	/**
	 * Converts dp to whole pixels with the system display metrics, rounding to the nearest
	 * integer. Zero and negative values pass through unchanged, so layout constants such as
	 * WRAP_CONTENT (-2) survive. Example: 90dp at density 2.0 gives 180px; 250dp at density 3.0
	 * gives 750px.
	 */
	private int convertDpToPixel(float dp) {
		int value;

		if (dp <= 0) {
			value = (int) dp;
		} else {
			DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

			value =Math.round( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					dp, metrics));

		}

		return value;
	}

	/**
	 * True for large and extra-large screens: the size bits of screenLayout are compared against
	 * SCREENLAYOUT_SIZE_LARGE.
	 */
	private boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Stores the position, then on the UI thread builds fresh layout params sized by mUxType and
	 * sets the gravity for the position. The first successful call attaches the view with
	 * addContentView and sets viewAdded. Later calls only replace the view's params, so the view
	 * is never added twice.
	 */
	public void setPosition(final int position) {
		this.position = position;
		if(log_Enabled)
			Log.i("vmax", "banner ad position is : " + position);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adView!=null){
					adView.setBackgroundColor(Color.TRANSPARENT);
					if(!viewAdded){
						try {
							Log.i("vmax", "mUxType : " + mUxType);
							// banners get a fixed 90dp height on tablets, ux type 5 a fixed 250dp height
							if (mUxType == 0) {
								if (isTablet(activity)) {
									layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, convertDpToPixel(90));
								} else {
									layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
								}
							} else if (mUxType == 5) {
								layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, convertDpToPixel(250));
							} else {
								layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
							}
							// If an exception is thrown here, viewAdded stays false and the next
							// call tries to attach the view again.
							activity.addContentView(adView, layoutParams);
							viewAdded = true;
						} catch (Exception e) {
						}
					} else {
						// Same sizing rules as the first branch. The view is already attached, so
						// only its params are replaced.
						try {
							if (mUxType == 0) {
								if (isTablet(activity)) {
									layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, convertDpToPixel(90));
								} else {
									layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
								}
							} else if (mUxType == 5) {
								layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, convertDpToPixel(250));
							} else {
								layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
							}
							adView.setLayoutParams(layoutParams);
						} catch (Exception e) {
						}
					}
					// Positions 1 to 9 form a 3x3 grid read row by row from the top left; any
					// other value, such as 0 or 10, falls to bottom center. Example: 6 gives
					// CENTER_VERTICAL | RIGHT, and 7 gives BOTTOM | LEFT. The switch reads the
					// final parameter, not the field.
					switch (position) {
						case TOP_LEFT:
							layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
							break;
						case TOP_CENTER:
							layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
							break;
						case TOP_RIGHT:
							layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
							break;
						case CENTER_LEFT:
							layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
							break;
						case CENTER:
							layoutParams.gravity = Gravity.CENTER;
							break;
						case CENTER_RIGHT:
							layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
							break;
						case BOTTOM_LEFT:
							layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
							break;
						case BOTTOM_CENTER:
							layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
							break;
						case BOTTOM_RIGHT:
							layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
							break;
						default:
							layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
							break;
					}
					// The gravity is changed on the same params object after it was handed to the
					// view, so the params are applied again for the view to lay out with that
					// gravity.
					adView.setLayoutParams(layoutParams);
				}
			}
		});
	}

	/**
	 * Like loadAd, restores a GONE view to visible before showing.
	 */
	public void showAd() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adView!=null){
					Log.i("vmax", "showAd called");
					if(adView.getVisibility()==View.GONE){
						adView.setVisibility(View.VISIBLE);
					}
					adView.showAd();
				}
			}
		});
	}

	public void cancelAd() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adView!=null){
					adView.cancelAd();
				}
			}
		});
	}

	/**
	 * The requested orientation is read on the calling thread; the visibility is set on the UI
	 * thread before the load. Only 0 (sensor landscape) and 1 (portrait) are handled; any other
	 * value loads nothing. The requested orientation is changed only when it differs, and the load
	 * call is queued before that change in the same task.
	 */
	public void loadAdWithOrientation(final int adOrientation) {
		// Nothing at all happens when the view has not been created yet, including the visibility
		// change.
		if(adView!=null){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(adView.getVisibility()==View.GONE){
						adView.setVisibility(View.VISIBLE);
					}
				}
			});
			int current = activity.getRequestedOrientation();
			// Example: adOrientation 0 while the activity requests portrait queues one task that
			// loads and then requests sensor landscape. If the activity already requests sensor
			// landscape, only the load is queued.
			if (adOrientation == 0) {
				if (current != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adView.loadAdWithOrientation(adOrientation);
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						}
					});
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adView.loadAdWithOrientation(adOrientation);
						}
					});
				}
			} else if (adOrientation == 1) {
				if (current != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adView.loadAdWithOrientation(adOrientation);
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
					});
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adView.loadAdWithOrientation(adOrientation);
						}
					});
				}
			}
		}
	}

	/**
	 * Set by the constructor's UI task, and replaced by the view that the SDK passes to some
	 * listener callbacks in setAdListener.
	 */
	VmaxAdView adView;
	/**
	 * Values accepted by setPosition; see the grid mapping there.
	 */
	final int TOP_LEFT = 1;
	final int TOP_CENTER = 2;
	final int TOP_RIGHT = 3;
	final int CENTER_LEFT = 4;
	final int CENTER = 5;
	final int CENTER_RIGHT = 6;
	final int BOTTOM_LEFT = 7;
	final int BOTTOM_CENTER = 8;
	final int BOTTOM_RIGHT = 9;
	/**
	 * Set once the view is attached to the activity content; nothing here clears it.
	 */
	boolean viewAdded = false;
	/**
	 * Gates most logging, and also whether onConfigurationChanged reaches the view.
	 */
	boolean log_Enabled = true;
	/**
	 * When true, the listener callbacks also show a short toast naming the event.
	 */
	boolean toast_enabled = false;
	/**
	 * Last params built by setPosition; a new object is built on each call.
	 */
	FrameLayout.LayoutParams layoutParams;
	/**
	 * Static, so shared by all instances. The constructor and the static reward methods each
	 * reassign it from UnityPlayer.currentActivity.
	 */
	static Activity activity;
	LinearLayout layout;
	String adState;
	String vastMarkup = null;
	String sdkversion = null;
	boolean isVideoComplete;
	int watchedMillis = 0;
	int totalDurationMillis = 0;
	VmaxAdListener mAdListener;
	String mAdvertisingId;
	/**
	 * Static: names the Unity object that receives every message, shared by all instances, so the
	 * last setCallbackHandlerName call wins. Most senders skip when it is null; onAdPaused,
	 * onAdResumed, onAttachFailed and getIdThread send without checking it.
	 */
	static String callbackHandlerName;
	/**
	 * Defaults to the icon image when setNativeIconAdElement is never called.
	 */
	private String elementName = "imageIcon";

	/**
	 * Written by getIdThread from the Play services answer.
	 */
	boolean isLimitAdTrackingEnabled;

	
	int position;
	FrameLayout frame;
	String zoneId;
	int mUxType;
	/**
	 * One settings object per bridge, created in the constructor and reused by setAdScale.
	 */
	VmaxAdSettings vmaxAdSettings;
	
	
	
	int seconds;
	/**
	 * The fields from here to adExposureTime hold cached results for the matching getters; each is
	 * written only from a UI task.
	 */
	boolean isLogEventSuccess = false;
	String partnerDetails = "";
	int videoLength = 0;
	int adSkipTime = 0;
	int adExposureTime = 0;
	protected String adViewState = "";
	/**
	 * Static, replaced each time a native ad becomes ready on any instance. The orientation,
	 * pop-up and click methods act on whichever icon was created last.
	 */
	static  VmaxNativeIcon vmaxNativeIcon;
	
	/**
	 * Forwards connection failures to Unity as onConnectionFailure with the request code. The view
	 * must exist when the UI task runs.
	 */
	public void setViewMandatoryListener() {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setViewMandatoryListener(new ViewMandatoryListener() {
					@Override
					public void onConnectionFailure() {
						if (callbackHandlerName != null)
							UnityPlayer.UnitySendMessage(callbackHandlerName, "onConnectionFailure", adView.getRequestCode() + "");
					}
				});
			}
		});

	}

	/**
	 * Like the setters from here through setLoginId, this passes the value straight to the view on
	 * the UI thread with no null check, so the view must already exist.
	 */
	public void setRefresh(final boolean refresh) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setRefresh(refresh);
			}
		});
	}

    /**
     * Returns null until a UI task has stored the version; see logEvent for when the returned
     * value is current.
     */
    public String getSDkVersion() {
    	Log.i("vmax", "unity bridge getSDkVersion");
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sdkversion = VmaxSdk.getSDKVersion();
			}
		});
        return sdkversion;
    }


    public boolean isVideoComplete() {
    	Log.i("vmax", "unity bridge isVideoComplete");
        return isVideoComplete;
    }

    public int watchedMillis() {
    	Log.i("vmax", "unity bridge watchedMillis");
        return watchedMillis;
    }

    public int totalDurationMillis() {
    	Log.i("vmax", "unity bridge totalDurationMillis");
        return totalDurationMillis;
    }
    
    /**
     * Kept static so that unregister passes the same listener object that register gave the SDK.
     */
    static VmaxAdReward adReward;
	
	/**
	 * Static; it refreshes the shared activity first, so it can run before any bridge is
	 * constructed.
	 */
	public static void initWithRewardedInterstitial(final String accountKey) {
		Log.i("unity", "initWithRewardedInterstitial : " + accountKey);
		activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VmaxSdk.initWithRewardedInterstitial(activity, accountKey);
			}
		});
	}

	/**
	 * Each call builds a new listener and overwrites adReward, so only the newest one can be
	 * unregistered later. Rewards reach Unity as onReward with the SDK's message text, but only
	 * while a callback name is set.
	 */
	public static void registerVmaxAdRewardListener() {
		activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				adReward = new VmaxAdReward() {
					@Override
					public void onReward(String message) {
						Log.v("Unity", "onReward"+message);
						if (callbackHandlerName != null) {
							UnityPlayer.UnitySendMessage(callbackHandlerName, "onReward", message);
						}
					}
				};
				VmaxSdk.registerVmaxAdRewardListener(adReward);
			}
		});
	}

	/**
	 * Passes adReward as stored; before any registration it is null.
	 */
	public static void unregisterVmaxAdRewardListener() {
		activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VmaxSdk.unregisterVmaxAdRewardListener(adReward);
			}
		});
	}
        
    public void setRefreshRate(final int refreshRate) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setRefreshRate(refreshRate);
			}
		});
	}

    public void setAge(final String age) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setAge(age);
			}
		});
	}

    public void setCity(final String city) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setCity(city);
			}
		});
	}

    public void setEmail(final String email) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setEmail(email);
			}
		});
	}

    public void setGender(final String gender) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setGender(gender);
			}
		});
	}

    public void stopRefresh() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.stopRefresh();
			}
		});
	}

    public void setTestDevices(final int testMode, final String testDeviceAvdId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setTestDevices(testMode, testDeviceAvdId);
			}
		});
	}

    /**
     * A static field set through an instance method, so the name applies to every bridge.
     */
    public void setCallbackHandlerName(String pCallbackHandlerName) {
        callbackHandlerName = pCallbackHandlerName;
    }

    public void setTimeOut(final int seconds) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setTimeOut(seconds);
			}
		});
    }

	public void setBlockAd(final boolean isBlocking) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setBlockAd(isBlocking);
			}
		});

	}


	public void setShowAdsSessionCount(final int showAdsAfterSession) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setShowAdsSessionCount(showAdsAfterSession);
			}
		});

	}

	
	public void setDisplayOffline(final boolean displayOffline) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setDisplayOffline(displayOffline);
			}
		});

	}

	

	public void setLanguageOfArticle(final String languageOfArticle) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setLanguageOfArticle(languageOfArticle);
			}
		});

	}

	public void setSection(final String section) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setSection(section);
			}
		});

	}

	public void setUserDidIAP(final boolean userDidIAP) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setUserDidIAP(userDidIAP);
			}
		});

	}

	public void setUserDidIncent(final boolean userDidIncent) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setUserDidIncent(userDidIncent);
			}
		});

	}


    public void setLoginId(final String loginId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.setLoginId(loginId);
			}
		});
	}

	/**
	 * The view is notified only while log_Enabled is true.
	 */
	public void onConfigurationChanged() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(log_Enabled) {
					adView.onConfigurationChanged();
				}
			}
		});
	}

	/**
	 * Static; acts on the most recent native icon, if one exists.
	 */
	public static void changePopUpOrientation() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (vmaxNativeIcon != null) {
					Log.i("vmax", "changePopUpOrientation called of UnityBridge");
					vmaxNativeIcon.onConfigurationChanged();
				}
			}
		});
	}


	/**
	 * Only native-type views that already have an icon are notified; the portrait method below
	 * uses the same test.
	 */
	public void onOrientationChangedToLandscape() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adView!=null && adView.getUxType() == VmaxAdView.UX_NATIVE && vmaxNativeIcon != null) {
					vmaxNativeIcon.onOrientationChangedToLandscape();
				}
			}
		});
	}


	public void onOrientationChangedToPortrait() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (adView!=null && adView.getUxType() == VmaxAdView.UX_NATIVE && vmaxNativeIcon != null) {
					vmaxNativeIcon.onOrientationChangedToPortrait();
				}
			}
		});
	}


	/**
	 * Shows the native icon ad created in onAdReady, and does nothing until one exists.
	 */
	public void onNativeIconClick() {
		if(log_Enabled)
			Log.i("unity", "onNativeIconClick for Icon Ad");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (vmaxNativeIcon != null) {
					Log.i("unity", "onNativeIconClick for Icon Ad initiate showUnityNativeIconAd");
					vmaxNativeIcon.showUnityNativeIconAd();
				}
			}
		});

	}

	/**
	 * Static relay that sends the orientation string to Unity unchanged. Any exception from the
	 * send is ignored.
	 */
	public static void setOrientation(String orientation) {
		Log.i("vmax", "setOrientation called of UnityBridge: " + orientation);
		try {
			if (callbackHandlerName != null) {
				UnityPlayer.UnitySendMessage(callbackHandlerName, "setOrientation", orientation);
			}
		} catch (Exception ignore) {
		}
	}


	/**
	 * onPause, onResume and onDestroy forward the lifecycle event without a null check, so the
	 * view must exist when each task runs.
	 */
	protected void onPause() {

		if(log_Enabled)
			Log.i("unity", "onPause called");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.onPause();
			}
		});
	}

	protected void onResume() {
		if(log_Enabled)
			Log.i("unity", "onResume called");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.onResume();
			}
		});
	}

	
	protected void onDestroy() {
		if(log_Enabled)
			Log.i("unity", "onDestroy called");
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adView.onDestroy();
			}
		});
		
	}

	/**
	 * Flattens a JSON object into a string map: each top-level key maps to the string form that
	 * getString gives its value, so {"level":5} becomes level -> "5". Malformed JSON is printed as
	 * a stack trace, and the view's custom data is not touched by this call.
	 */
	public void setCustomData(final String jsonString) {
		Log.i("unity", "setCustomData: " + jsonString);

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject(jsonString);
					 HashMap<String, String> customData = new HashMap<>();
					Iterator<String> keys = jsonObject.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						String value = jsonObject.getString(key);
						customData.put(key, value);
						Log.i("unity", "Key: " + key);
						Log.i("unity", "Value: " + value);

					}
					adView.setCustomData(customData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}


	public void downloadVastMediaOnCache(final boolean enableVastCaching) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adView!=null) {
					adView.downloadVastMediaOnCache(enableVastCaching);
				}
			}
		});
	}

	/**
	 * Only interstitial and in-stream video views are dismissed; other UX types ignore the call.
	 */
	public void dismissAd() {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adView!=null && (adView.getUxType() == VmaxAdView.UX_INTERSTITIAL || adView.getUxType() == VmaxAdView.UX_INSTREAM_VIDEO)){
					adView.dismissAd();
				}
			}
		});
	}

	public void cacheAdWithOrientation(final int adOrientation) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adView!=null){
					adView.cacheAdWithOrientation(adOrientation);
				}
			}
		});

	}

	public void cacheAd() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adView!=null){
					adView.cacheAd();
				}
			}
		});
	}

	/**
	 * Same caching pattern as logEvent: returns vastMarkup as last stored. It is null until a UI
	 * task finds a VAST ad, and it keeps the older markup when the view later has none.
	 */
	public String getVastMarkup() {
		try{
		   if(log_Enabled)
			Log.i("vmax", "getVastMarkup : ");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(adView!=null){
					VmaxVastAd vmaxVastAd= adView.getVastAd();
					if(vmaxVastAd!=null){
						vastMarkup = vmaxVastAd.getVastMarkup();
					}
				}
			}
		});
		return vastMarkup;
		}
		catch(Exception e){

		}
		return null;
	}

	/**
	 * Looks up Play services classes by reflection, so the plugin builds and runs without that
	 * library; a missing class, method or field ends in a catch and nothing is sent. With tracking
	 * allowed, the id goes to Unity as advId and is also stored in the static
	 * VmaxAdView.mAdvertisingId; with tracking limited, null is stored. getAdvertisingIdInfo
	 * blocks and throws when called on the main thread, which ends in the
	 * InvocationTargetException catch.
	 */
	public void getIdThread() {
		try {
			Class<?> playServicesUtilClass = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
			Method isAvailableMethod = playServicesUtilClass.getMethod("isGooglePlayServicesAvailable", Context.class);
			int availability = ((Number) isAvailableMethod.invoke(null, activity)).intValue();
			Field successField = Class.forName("com.google.android.gms.common.ConnectionResult").getField("SUCCESS");
			int success = ((Number) successField.get(null)).intValue();
			if(log_Enabled){
				Log.i("google", "connectionResultSuccessReturnValue:"+success);
				Log.i("google", "isGooglePlayServicesAvailableMethodReturnValue:"+availability);
			}
			// Both values are read at runtime rather than compiled in; a match with SUCCESS means
			// the services are present and usable.
			if (availability == success) {
				Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
				Method getInfoMethod = advertisingIdClientClass.getMethod("getAdvertisingIdInfo", Context.class);
				Object advertisingIdInfoObject = getInfoMethod.invoke(null, activity);
				Method isLimitAdTrackingEnabledMethod = advertisingIdInfoObject.getClass().getMethod("isLimitAdTrackingEnabled");
				isLimitAdTrackingEnabled = (Boolean) isLimitAdTrackingEnabledMethod.invoke(advertisingIdInfoObject);
				if(log_Enabled)
					Log.i("google", "LAT is ====> "+isLimitAdTrackingEnabled);
				if(!isLimitAdTrackingEnabled){	
					Method getAdvertisingIdMethod = advertisingIdInfoObject.getClass().getMethod("getId");
					mAdvertisingId = (String) getAdvertisingIdMethod.invoke(advertisingIdInfoObject);
					Log.i("google", "ADVID is ====> "+mAdvertisingId);
					if (mAdvertisingId != null) {
						UnityPlayer.UnitySendMessage(callbackHandlerName, "advId", mAdvertisingId);
		                Log.v("Unity", "Device Advertisement Id: " + mAdvertisingId);
		            }
				}
				else{
					mAdvertisingId = null;
					if(log_Enabled)
					Log.i("google", "Cant get ADVID");

				}
				// Reached only when the services are available, so on other devices the static id
				// keeps its earlier value.
				VmaxAdView.mAdvertisingId = mAdvertisingId;
			}
			else{
				if(log_Enabled)
				Log.i("google", "Cant get ADVID");

			}

		} catch (ClassNotFoundException e) {
			
		} catch (NoSuchMethodException e) {
			
		} catch (IllegalAccessException e) {
			
		} catch (IllegalArgumentException e) {
			
		} catch (InvocationTargetException e) {
			
		} catch (NoSuchFieldException e) {
			
		}
		 catch(Exception e){
			
		 }
	}

	 /**
	  * Installs the listener that turns SDK events into Unity messages. Each message uses the
	  * event name as the method name and carries the request code first, then any pipe-separated
	  * details. Example: onAdEnd with request code 2, a rewarded view and quantity 5 sends
	  * "2|true|5". The view must exist when the UI task runs.
	  */
	 public void setAdListener(){
		 activity.runOnUiThread(new Runnable() {
			 @Override
			 public void run() {
				 adView.setAdListener(new VmaxAdListener() {

					 @Override
					 public void onAdReady(VmaxAdView vmaxAdView) {
                         if (callbackHandlerName != null){
                        	 if(toast_enabled)
							 Toast.makeText(activity, "onAdReady", Toast.LENGTH_SHORT).show();
							 // Native ads are not reported at once: a native icon is built around
							 // the view, and onAdReady is sent only after it attaches. Other types
							 // report ready right away, with the ad state as the detail.
							 if (adView.getUxType() == VmaxAdView.UX_NATIVE) {
							 //vmax native
                                 vmaxNativeIcon = new VmaxNativeIcon(adView);
								 vmaxNativeIcon.setImageElement(elementName);
                                 vmaxNativeIcon.setNativeViewListener(new NativeViewListener() {
									 @Override
									 public void onAttachSuccess(ViewGroup nativeAdWrapperView) {

										 NativeAd nativeAd = adView.getNativeAd();
										 JSONObject adReadyJson = new JSONObject();
										 JSONObject imageIcon = new JSONObject();
										 //url and size of the selected image element
										 try {
											 // Only the branch that matches elementName is tried,
											 // and only when that image has a non-empty URL;
											 // otherwise imageIcon stays an empty object. The JSON
											 // key is "imageIcon" whichever element was chosen.
											 if (elementName.equals("imageIcon") && nativeAd.getIcon() != null && nativeAd.getIcon().getUrl() != null && !nativeAd.getIcon().getUrl().equals("")) {
												 imageIcon.put("imageurl", nativeAd.getIcon().getUrl());
												 imageIcon.put("width", nativeAd.getIcon().getWidth());
												 imageIcon.put("height", nativeAd.getIcon().getHeight());

											 } else if (elementName.equals("imageMain") && nativeAd.getImageMain() != null && nativeAd.getImageMain().getUrl() != null && !nativeAd.getImageMain().getUrl().equals("")) {
												 imageIcon.put("imageurl", nativeAd.getImageMain().getUrl());
												 imageIcon.put("width", nativeAd.getImageMain().getWidth());
												 imageIcon.put("height", nativeAd.getImageMain().getHeight());

											 } else if (elementName.equals("imageMedium") && nativeAd.getImageMedium() != null && nativeAd.getImageMedium().getUrl() != null && !nativeAd.getImageMedium().getUrl().equals("")) {
												 imageIcon.put("imageurl", nativeAd.getImageMedium().getUrl());
												 imageIcon.put("width", nativeAd.getImageMedium().getWidth());
												 imageIcon.put("height", nativeAd.getImageMedium().getHeight());


											 } else if (elementName.equals("imageBanner") && nativeAd.getImageBanner() != null && nativeAd.getImageBanner().getUrl() != null && !nativeAd.getImageBanner().getUrl().equals("")) {
												 imageIcon.put("imageurl", nativeAd.getImageBanner().getUrl());
												 imageIcon.put("width", nativeAd.getImageBanner().getWidth());
												 imageIcon.put("height", nativeAd.getImageBanner().getHeight());

											 } else if (elementName.equals("imageTile") && nativeAd.getImageTile() != null && nativeAd.getImageTile().getUrl() != null && !nativeAd.getImageTile().getUrl().equals("")) {
												 imageIcon.put("imageurl", nativeAd.getImageTile().getUrl());
												 imageIcon.put("width", nativeAd.getImageTile().getWidth());
												 imageIcon.put("height", nativeAd.getImageTile().getHeight());

											 }

											 adReadyJson.put("imageIcon", imageIcon);
											 adReadyJson.put("requestCode", adView.getRequestCode());
											 // The payload is the request code, a pipe, and a JSON
											 // object that holds the chosen image's URL, width and
											 // height under imageIcon plus the request code again.
											 UnityPlayer.UnitySendMessage(callbackHandlerName, "onAdReady", adView.getRequestCode() + "|" + adReadyJson.toString());
										 } catch (JSONException e) {
											 e.printStackTrace();
										 }

									 }

									 @Override
									 public void onAttachFailed(String msg) {
										 Log.i("vmax", "onAttachFailed : " + msg);
										 // Takes the SDK's registered error object for code 1010
										 // and overwrites its fields, so for request code 4 Unity
										 // receives onAdError with
										 // "4|1010|ERROR_RENDITION_ERROR|onAttachFailed".
										 VmaxAdError vmaxAdError = (VmaxAdError) VmaxAdError.getErrorList().get("1010");
										 vmaxAdError.setErrorDescription("onAttachFailed");
										 vmaxAdError.setErrorCode("1010");
										 vmaxAdError.setErrorTitle("ERROR_RENDITION_ERROR");
										 UnityPlayer.UnitySendMessage(callbackHandlerName, "onAdError", adView.getRequestCode() + "|" + vmaxAdError.getErrorCode() + "|" + vmaxAdError.getErrorTitle() + "|" + vmaxAdError.getErrorDescription());
									 }
								 });
								 // Starts attaching the native ad; the listener set above reports
								 // success or failure.
								 vmaxNativeIcon.setUnityNativeAd();

						 	}		
                            else{
								 Log.i("unity", "AdState : " + adView.getAdState().toString());
								 UnityPlayer.UnitySendMessage(callbackHandlerName, "onAdReady", adView.getRequestCode() + "|" + adView.getAdState());
                            }
						}
					 }

					 @Override
					 public void onAdError(VmaxAdError vmaxAdError) {
						 if (callbackHandlerName != null){
							 // Format: requestCode|errorCode|errorTitle|errorDescription.
							 UnityPlayer.UnitySendMessage(callbackHandlerName, "onAdError", adView.getRequestCode() + "|" + vmaxAdError.getErrorCode() + "|" + vmaxAdError.getErrorTitle() + "|" + vmaxAdError.getErrorDescription());
							 if(toast_enabled)
							 Toast.makeText(activity, "onAdError", Toast.LENGTH_SHORT).show();
						}
                         }
					 @Override
					 public void onAdEnd(boolean rewardedView, long rewardQuantity) {
						 if (callbackHandlerName != null) {
							 UnityPlayer.UnitySendMessage(callbackHandlerName, "onAdEnd", adView.getRequestCode() + "|" + rewardedView + "|" + rewardQuantity);
							 if(toast_enabled)
								 Toast.makeText(activity, "onAdEnd", Toast.LENGTH_SHORT).show();
						 }
					 }

					@Override
					public void onAdDismissed(VmaxAdView vmaxAdView) {
					 if (callbackHandlerName != null) {
						 UnityPlayer.UnitySendMessage(callbackHandlerName, "onAdDismissed", adView.getRequestCode()+"");
						 if(toast_enabled)
							 Toast.makeText(activity, "onAdDismissed", Toast.LENGTH_SHORT).show();
					 }
					}

					 @Override
					 public void onAdInteracted(VmaxAdView vmaxAdView) {
						 super.onAdInteracted(vmaxAdView);
						 // This callback, onAdLeftApplication and onAdStarted replace adView with
						 // the view that the SDK passes, so later bridge calls act on that view.
						 adView = vmaxAdView;
						 if (callbackHandlerName != null) {
							 Log.i("vmax","didInteractWithAd");
							 if(toast_enabled)
								 Toast.makeText(activity, "onAdInteracted", Toast.LENGTH_SHORT).show();
							 // An interaction also closes any open expanded native icon view
							 // before Unity is told.
							 if(vmaxNativeIcon!=null) {
								 vmaxNativeIcon.dismissExpandView();
							 }
							 UnityPlayer.UnitySendMessage(callbackHandlerName, "onAdInteracted", vmaxAdView.getRequestCode()+"");
						 }
					 }

					 @Override
					 public void onAdLeftApplication(VmaxAdView vmaxAdView) {
						 super.onAdLeftApplication(vmaxAdView);
						 adView = vmaxAdView;
						 if (callbackHandlerName != null){
							 Log.i("vmax","onAdLeftApplication");
							 if(toast_enabled)
								 Toast.makeText(activity, "onAdLeftApplication", Toast.LENGTH_SHORT).show();
						     UnityPlayer.UnitySendMessage(callbackHandlerName, "onAdLeftApplication", vmaxAdView.getRequestCode()+"");
						 }
					 }

					 @Override
					 public void onAdStarted(VmaxAdView vmaxAdView) {
						 super.onAdStarted(vmaxAdView);
						 adView = vmaxAdView;
						 if (callbackHandlerName != null) {
							 if(toast_enabled)
								 Toast.makeText(activity, "onAdStarted", Toast.LENGTH_SHORT).show();
							 UnityPlayer.UnitySendMessage(callbackHandlerName, "onAdStarted", vmaxAdView.getRequestCode()+"");
						 }
					 }

					@Override
					public void onAdCollapsed() {
						super.onAdCollapsed();
						 // Any exception from building or sending the message is printed and does
						 // not reach the SDK.
						 try{
							 if (callbackHandlerName != null) {
								 if(toast_enabled)
								 Toast.makeText(activity, "onAdCollapsed", Toast.LENGTH_SHORT).show();
							     UnityPlayer.UnitySendMessage(callbackHandlerName, "onAdCollapsed", adView.getRequestCode()+"");

							 }
						 }catch (Exception e ){
							e.printStackTrace();
						 }
					}

					@Override
					public void onAdExpand() {
						super.onAdExpand();
						try{
						if (callbackHandlerName != null) {
							if(toast_enabled)
								Toast.makeText(activity, "onAdExpand", Toast.LENGTH_SHORT).show();
							UnityPlayer.UnitySendMessage(callbackHandlerName, "onAdExpand", adView.getRequestCode()+"");

						}
						 }catch (Exception e ){
							 e.printStackTrace();
						 }
					}
					
					@Override
					public void onAdPaused() {
						super.onAdPaused();
						try {
						// Sent without a callback-name check; the try catches any failure of the
						// send, and onAdResumed below works the same way.
						UnityPlayer.UnitySendMessage(callbackHandlerName, "onAdPaused", adView.getRequestCode()+"");
						}catch (Exception e){
							e.printStackTrace();
						}
					}
					
					@Override
					public void onAdResumed() {
						super.onAdResumed();
						try {
						UnityPlayer.UnitySendMessage(callbackHandlerName, "onAdResumed", adView.getRequestCode()+"");
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				 });
			 }
		 });
	 }

	 /**
	  * Returns "partnerName|partnerSDKVersion" as last stored by a UI task, and "" until then; see
	  * logEvent for when the returned value is current.
	  */
	 public String getVmaxAdPartner() {
    	 try {
    		 activity.runOnUiThread(new Runnable() {
    			 @Override
    			 public void run() {
    				 if (adView != null) {
    					 VmaxAdPartner vmaxAdPartner = adView.getVmaxAdPartner();
    					 if (vmaxAdPartner != null) {
    						 partnerDetails = vmaxAdPartner.getPartnerName() + "|" + vmaxAdPartner.getPartnerSDKVersion();
    					 }
    				 }
    			 }
    		 });
    	 } catch (Exception e) {
    	 }
    	 return partnerDetails;
	 }

	 public String getAdState() {
    	 activity.runOnUiThread(new Runnable() {
    		 @Override
    		 public void run() {
    			 if (adView != null) {
    				 adViewState = adView.getAdState().toString();
    			 }
    		 }
    	 });
    	 // When the view exists, the state is read directly on the calling thread. The field is
    	 // the answer only while adView is null, and it starts as "".
    	 return adView != null ? adView.getAdState().toString() : adViewState;
	 }

	 /**
	  * Applies to native views only; other UX types ignore the flag.
	  */
	 public void setNativeMediaViewAutoPlayMode(final boolean flag){
    	 try {
    		 activity.runOnUiThread(new Runnable() {
    			 @Override
    			 public void run() {
    				 if (adView != null) {
    					 if(adView.getUxType() == VmaxAdView.UX_NATIVE){
    						 adView.setNativeMediaViewAutoPlayMode(flag);
    					 }
    				 }
    			 }
    		 });
    	 }catch(Exception e){
    	 }
	 }

	 /**
	  * Plays the native media view only for native UX types; other types ignore the call.
	  */
	 public void playVmaxNativeMediaView() {
    	 try{
    		activity.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				if (adView != null) {
    					if(adView.getUxType() == VmaxAdView.UX_NATIVE){
    						adView.playVmaxNativeMediaView();
    					}
    				}
    			}
    		});
    	 } catch (Exception e){	 }
	 }

    /**
     * Initializes the MMSDK library with the application object on the UI thread. A failure there
     * is printed and otherwise ignored.
     */
    public void initializeMMSDK(){
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MMSDK.initialize(activity.getApplication());
                    } catch (MMException e) {
                        e.printStackTrace();
                    }

                }
            });
        }catch (Exception e){

        }
    }

}
