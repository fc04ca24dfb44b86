/*
 * Hosts a Cocos2d-x view and connects its native code to Android services. Native code sends JSON
 * requests to callOut, which reads functionName and params and hands them to exit, login, payment,
 * SMS, version, cache, support and link actions. Results go back through nativeCallIn as an
 * integer type plus a JSON string, such as type 2 for purchase outcomes from mIapListener and type
 * 9 for cache replies. onCreate must run first: it sets up the native side, stores the instance in
 * mIns for the static helpers, and wires Facebook, Firebase and HelperIAP.
 */
package com.valtavik.card;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.FacebookHelper;
import util.HelperDeviceID;
import util.HelperEmail;
import util.HelperIAP;
import util.HelperSMS;
import util.HelperStoreMgr;

public class CardActivity extends Cocos2dxActivity {

    private static final String TAG = "CardActivity";
    private FacebookHelper fbUtil;
	/**
	 * Set in onCreate and read by the static helpers setNotificationToken and getVersionCode,
	 * which fail with a NullPointerException if called before any instance has been created.
	 */
	private static CardActivity mIns;
	
	/**
	 * Created on demand by setScreenLock and set back to null on release, so the next lock request
	 * builds a fresh one.
	 */
	private PowerManager.WakeLock mWakeLock;
    private String paymentData;
    /**
     * Filled by checkVersion from params[1] and reused by action 7, so it stays null until a
     * version check has arrived.
     */
    private String versionLink;
	
	static {
		// Loads the native library at class load, before any native method such as nativeInitEnv
		// can be called.
		System.loadLibrary("card");
	}

    /**
     * Every purchase outcome is reported to native code as type 2, carrying HelperIAP's current
     * token; result 0 means success and result 1 means failure or cancel.
     */
    HelperIAP.IAPListener mIapListener = new HelperIAP.IAPListener() {
        @Override
        public void onPurchaseSuccess(String packId, String json, String sign, String iaptoken) {
            Toast.makeText(CardActivity.this, "Transaction successed, thank you for your payment!", Toast.LENGTH_LONG).show();
            // Values are concatenated without escaping, so sign and iaptoken must not contain
            // double quotes or backslashes for the JSON to stay valid.
            String strReturnData = "{\"token\":\"" + HelperIAP.getInstance().currentGGToken + "\",\"result\":0 ," +
                    " \"sign\":\"" + sign + "\", \"iaptoken\":\"" + iaptoken + "\"}";
            Log.v("IAP", "IAP ************* DEVIDE ID ***********" + strReturnData);
            nativeCallIn(2, strReturnData);
        }

        @Override
        public void onPerchaseFail() {
            Log.d("IAP", "IAP =======================onPerchaseFail");
            Toast.makeText(CardActivity.this, "Transaction failed, please try again!", Toast.LENGTH_LONG).show();
            String strReturnData = "{\"token\":\"" + HelperIAP.getInstance().currentGGToken + "\",\"result\":1}";
            nativeCallIn(2, strReturnData);
        }

        @Override
        public void cancel() {
            Log.d("IAP", "IAP =======================huy mua ban");
            String strReturnData = "{\"token\":\"" + HelperIAP.getInstance().currentGGToken + "\",\"result\":1}";
            nativeCallIn(2, strReturnData);
        }
    };

    private boolean isInitGui = false;
    /**
     * Local version compared in checkVersion; any server version above 1 triggers the update
     * dialog.
     */
    private int CLIENT_VERSION = 1;
    /**
     * Always 0 here, and used as the strKey part of every cache key built in setClientCache.
     */
    private int USER_ID = 0;

    protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so the native environment is set up before the Cocos2dx
		// activity setup starts.
		nativeInitEnv();
		super.onCreate(savedInstanceState);
		mIns = this;
        fbUtil = new FacebookHelper(this);
        fbUtil.onCreate(savedInstanceState);
		// Keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FirebaseApp.initializeApp(this);

        // Log the signing key hashes
        try {
            // For each signing certificate, a SHA digest is logged in Base64; lookup or digest
            // errors are ignored and startup continues.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.i("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {

        }

        // The app's store key is not part of this project; HelperIAP makes no signature check.
        HelperIAP.getInstance().init(this, null);
        HelperIAP.getInstance().addIAPListener(mIapListener);
	}

        @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to both the Facebook helper and HelperIAP, so each can pick out
        // its own request codes.
        fbUtil.onActivityResult(requestCode, resultCode, data);
        HelperIAP.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Key is PREFIX_KEY_CACHE + cacheType + "_" + strKey; with cacheType 3 and strKey "0" that is
	 * PREFIX_KEY_CACHE + "3_0". On a read, the stored text is returned and isUpdate is 1 when
	 * nothing is stored or the stored value is "[]". On a write, strData is saved and the reply
	 * carries "[]". The reply always goes back as type 9.
	 */
	public void setClientCache(Context context, int cacheType, String strKey, String strData, int isRead) {
		
		String strValue = "[]";
		int isUpdate = 0;
		if (isRead == 1) {
			strValue = HelperStoreMgr.getInstance(context, HelperStoreMgr.NAME).getString(HelperStoreMgr.PREFIX_KEY_CACHE + cacheType + "_" + strKey, "[]");
			if (strValue.equals("[]"))
				isUpdate = 1;
		}else
			HelperStoreMgr.getInstance(context, HelperStoreMgr.NAME).putString(HelperStoreMgr.PREFIX_KEY_CACHE + cacheType + "_" + strKey, strData);
		
		// strValue is inserted raw, not quoted, so stored data must itself be valid JSON such as
		// an array.
		String strReturnData = "{\"cacheType\":" + cacheType + ",\"strData\":"+ strValue +",\"isRead\":" + isRead + ",\"isUpdate\":" + isUpdate + "}";
		Log.v(TAG, "************* CACHE  ***********: " + strReturnData);
		nativeCallIn(9, strReturnData);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * A network that is still CONNECTING counts as available, and no active network returns false.
	 */
	boolean isNetworkConnectionAvailable(){
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = cm.getActiveNetworkInfo();

	    if (info == null) return false;

	    if(info.getState() == NetworkInfo.State.CONNECTED ||
	       info.getState() == NetworkInfo.State.CONNECTING){
	    	return true;
	    }else
	    {
	    	return false;
	    }
	}
	
	/**
	 * Passing true acquires a dim-screen lock. Passing false releases it only if held, so
	 * onDestroy may call it safely when no lock was taken.
	 */
	protected void setScreenLock(boolean isLockOn) {
		if(mWakeLock == null) {
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
		}
		if(isLockOn) {
			mWakeLock.acquire();
		}else {
			if(mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			mWakeLock = null;
		}
	}
	
	public String getDeviceId_2() {
		HelperDeviceID.context = this;
		return HelperDeviceID.generateID();
	}

	/**
	 * Expects {"functionName":n,"params":[...]}. For example,
	 * {"functionName":4,"params":[3,"pkg"]} posts checkVersion, which shows the update dialog
	 * because 1 < 3. Unknown numbers do nothing, JSON errors are printed, and the return value is
	 * always "".
	 */
	public String callOut(String paramString) {
		try {
			JSONObject jsonData = new JSONObject(paramString);
			final int actionType =  jsonData.getInt("functionName");
			final JSONArray jsonParamArr = jsonData.getJSONArray("params");
			
		if ( actionType == 0) {
			runOnUiThread(new Runnable() {
			      @Override
			      public void run() {
                    doExit();
				}
			});
		} else

        // Login
        if (actionType == 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doLogin();
                }
            });
        } else

        // Payment
        if (actionType == 2) {
            // Payment runs on the calling thread, not on the UI thread.
            openPayment(jsonParamArr);
        } else

        // Send SMS
        if (actionType == 12) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendSMS(jsonParamArr);
                }
            });
        } else

        // Check version
        if (actionType == 4) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkVersion(jsonParamArr);
                }
            });
        } else

        if( actionType == 6 ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else

        if( actionType == 7 ) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StartOutsideApp(versionLink, false);
                }
            });
        } else

        if( actionType == 8 ) {
            nativeCallIn(0, "");
        } else
        if( actionType == 9 ) {
            // Params are [cacheType, unused, data, isRead]; the key part comes from USER_ID
            // instead of params[1].
            setClientCache(getApplicationContext(),jsonParamArr.getInt(0),USER_ID+""
                        ,jsonParamArr.getString(2),jsonParamArr.getInt(3));
        } else

        if( actionType == 11 ) {
            jsonParamArr.getInt(0);
            // params[1] picks the support channel: 1 email, 2 phone, 3 Facebook page, 4 store
            // page, and any other value opens params[2] as a URL if it is non-empty.
            int nType = jsonParamArr.getInt(1);
            if (nType == 1)
            {
                String strEmail = jsonParamArr.getString(2);
                HelperEmail.getInstant().feedBack(this, strEmail);
            }
            else if (nType == 2)
            {
               String strPhone = jsonParamArr.getString(2);
               HelperEmail.getInstant().callSupport(this, strPhone);

            }
            else if (nType == 3)
            {
               String strNewsLink = jsonParamArr.getString(2);

                String fanpageId = jsonParamArr.getString(3);

                if(!strNewsLink.equals("") )
                    fbUtil.openFacebookApp(strNewsLink,fanpageId);
            }
            else if (nType == 4)
            {
                String packagename = jsonParamArr.getString(2);
                GotoMarket(packagename);
            }
            else
            {
               String strNewsLink = jsonParamArr.getString(2);
                if(!strNewsLink.equals("") )
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent i = new Intent( Intent.ACTION_VIEW , Uri.parse(strNewsLink));
                            startActivity(i);
                        }
                    });
            }
        } else if( actionType == 13 ) {
            String strNewsLink = jsonParamArr.getString(0);
            // An empty link ends the process at once.
            if (strNewsLink.equals("")){
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent( Intent.ACTION_VIEW , Uri.parse(strNewsLink));
                    startActivity(i);
                }
            });
        } else

            if (actionType == 16)
            {
                Log.i(TAG, "jsonParamArr 1=" + jsonParamArr.toString());
                // Params are [type, link, fanpageId, phone]. Type 1 opens the dialer, type 2
                // prefers Messenger and falls back to the Facebook app, and type 3 opens the
                // Facebook app.
                final int nType = jsonParamArr.getInt(0);
                final String strNewsLink = jsonParamArr.getString(1);
                final String fanpageId = jsonParamArr.getString(2);
                final String phoneSupport = jsonParamArr.getString(3);
                Log.i(TAG, "jsonParamArr 2=" + jsonParamArr);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (nType == 1)
                        {
                            Intent in = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneSupport));
                            // Without a dialer, the failure is swallowed and nothing is shown.
                            try {
                                startActivity(in);
                            }catch(ActivityNotFoundException a){

                            }
                        }

                        if (nType == 2)
                        {
                            if (fbUtil.hasMessengerInstalled())
                                fbUtil.openFacebookMessager(fanpageId);
                            else
                                fbUtil.openFacebookApp(strNewsLink, fanpageId);
                        }
                        if (nType == 3 )
                        {
                            fbUtil.openFacebookApp(strNewsLink, fanpageId);
                        }

                    }
                });

            }

        } catch (JSONException e) {
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Path of the primary external storage directory as reported by Environment.
	 */
	public static String getSdcardPath(){
		return Environment.getExternalStorageDirectory().getPath();
	}

    /**
     * Tries the market: scheme first; if no activity handles it, the same page opens over http in
     * a browser.
     */
    public void GotoMarket(String appPackageName)
    {
		try {
			startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			startActivity(new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		}
    }

      private native void nativeInitEnv();
      /**
       * The type argument tells native code how to read strData; this class sends types 0, 1, 2, 9
       * and 17.
       */
      private native void nativeCallIn(int nType, String strData );

    /**
     * Login data is sent as type 1 even when offline; the toast only warns. deviceId comes from
     * HelperDeviceID, with an empty user name, avatar 3 and result 1.
     */
    public void doLogin() {
        if (!isNetworkConnectionAvailable()) {
            Toast.makeText(this, "Mất kết nối mạng, hãy bật Wifi hoặc 3G lên nhé!", Toast.LENGTH_LONG).show();
        }
        String userName="";
        int avatarId=3;
        String gcmToken="";

        String strReturnData = "{\"deviceId\":\"" + getDeviceId_2() + "\",\"userName\":\"" + userName + "\"," +
                "\"avatarId\":" + avatarId + ",\"gcmToken\":\"" + gcmToken + "\",\"newsInfo\":[],\"result\":1}";
        nativeCallIn(1, strReturnData);

    }

                /**
                 * Sends the token as type 17 through mIns, so an activity must already exist.
                 */
                public static void setNotificationToken(String pToken){
                    String strReturnData = "{\"notiToken\":\"" + pToken + "\"}";
                    Log.i("Main", strReturnData);
                    mIns.nativeCallIn(17, strReturnData);
                    Log.i("Main", "Finished");
                }

    /**
     * app_installed is set to false here, so the store page for packageName opens on the UI
     * thread; isFinish true also sends type 0 to native code.
     */
    public void StartOutsideApp(final String packageName,boolean isFinish) {

        PackageManager pm = getApplicationContext().getPackageManager();
        boolean app_installed = false;
        if (app_installed)
            startActivity(pm.getLaunchIntentForPackage(packageName));
        else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                }
            });
         }

        if (isFinish)
            nativeCallIn(0, "");
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap; only the positive button sends
     * type 0, and the negative one just closes it.
     */
    public void doExit() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Thông báo");
        alertDialog.setMessage("Bạn thực sự muốn thoát game?");
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Đồng ý", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                nativeCallIn(0, "");
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Bỏ qua", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.setIcon(R.drawable.icon);
        alertDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Releases any held wake lock before tearing down analytics and the purchase helper.
		setScreenLock(false);
        AppEventsLogger.deactivateApp(this);
        HelperIAP.getInstance().destroy();
	}
	
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Asks for RGB565 color, no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		
		return glSurfaceView;
	}

	/**
	 * If the model starts with the maker's name, only the model is capitalized and keeps its
	 * spaces. Otherwise, with maker "maker" and model "ab 12", the result is "Maker_ab 12" with
	 * spaces removed, giving "Maker_ab12".
	 */
	public static String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  if (model.startsWith(manufacturer)) {
		  return capitalize(model);
	  } else {
		  return (capitalize(manufacturer) + "_" + model).replaceAll("\\s+", ""); 
	  }
	}

	/**
	 * Params are [serverVersion, link]. The link is stored even when no update is needed.
	 * Accepting the dialog opens the store and sends type 0, and the dialog offers no way to
	 * decline.
	 */
	public void checkVersion(final JSONArray jsonParamArr) {
        try {
            versionLink = jsonParamArr.getString(1);
            if (CLIENT_VERSION < jsonParamArr.getInt(0)) {

                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Thông báo");
                alertDialog.setMessage("Đã có phiên bản mới [" + jsonParamArr.getInt(0) + "], vui lòng cập nhật nhé!");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Đồng ý", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        StartOutsideApp(versionLink, true);
                    }
                });
                alertDialog.setCancelable(false);
                alertDialog.setIcon(R.drawable.icon);
                alertDialog.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Upper-cases the first letter after each run of whitespace, so "ab cd" becomes "Ab Cd".
	 * Leading non-letters keep the flag set, so "1ab" becomes "1Ab". Null or empty input is
	 * returned as is.
	 */
	private static String capitalize(String str) {
	  if (TextUtils.isEmpty(str)) {
	    return str;
	  }
	  char[] arr = str.toCharArray();
	  boolean capitalizeNext = true;
	  String phrase = "";
	  for (char c : arr) {
	    if (capitalizeNext && Character.isLetter(c)) {
	      phrase += Character.toUpperCase(c);
	      capitalizeNext = false;
	      continue;
	    } else if (Character.isWhitespace(c)) {
	      capitalizeNext = true;
	    }
	    phrase += c;
	  }
	  return phrase;
	}

    /**
     * Returns versionCode as text, or "0" when the package lookup fails; this needs mIns to be
     * set.
     */
    public static String getVersionCode() {
        PackageInfo pInfo = null;
        try {
            pInfo = mIns.getPackageManager().getPackageInfo(mIns.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int version;
        if (pInfo != null) {
            version = pInfo.versionCode;
        } else {
            version = 0;
        }
        Log.d(TAG, "Version code: " + version);
        return Integer.toString(version);
    }

    public void openPayment(final JSONArray jsonParamArr) {
        try {
            paymentData = jsonParamArr.getString(0);
            jsonParamArr.getInt(1);
            // Every purchase uses pack "p1"; only the payload from params[0] changes between
            // calls.
            String strPack = "p1";
            HelperIAP.getInstance().buyItem(strPack, paymentData);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Params are [smsType, userId]. Type 1 charges 15000 and any other type charges 5000. The
     * first operator writes the full amount and the other two write it in thousands. With type 1
     * and user 42, that gives "MW 15000 BA1 NAP 42" or "MW BA1 NAP15 42". Any other operator name
     * shows a toast and sends nothing.
     */
    public void sendSMS(final JSONArray jsonParamArr) {
        try {
            final int smsType = jsonParamArr.getInt(0);
            final int userId = jsonParamArr.getInt(1);
            final String phoneNum = "9029";
            int money = 5000;
            if(smsType==1)
                money = 15000;
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String carrierName  = telephonyManager.getNetworkOperatorName();
            String message;
            if (carrierName.equals("VIETTEL")) {
                message = "MW "+money+" BA1 NAP";
            }  else if (carrierName.equals("MOBIFONE")) {
                message = "MW BA1 NAP"+(money/1000);
            } else if (carrierName.equals("VINAPHONE")) {
                message = "MW BA1 NAP"+money/1000;
            } else {
                Toast.makeText(this, "Chỉ hỗ trợ nạp SMS 3 mạng Mobi, Vina, Viettel!", Toast.LENGTH_LONG).show();
                return;
            }
            message= message + " "+userId;
            HelperSMS.getInstant().sendSMS(this, phoneNum, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getVersionOS(){
        // Android release string with all whitespace removed.
        return Build.VERSION.RELEASE.replaceAll("\\s+", "");
    }

}
