/*
 * Bridges a Unity game to Android services and in-app billing, and sends results to the Unity
 * object "Iap" through UnityPlayer.UnitySendMessage. onCreate builds the purchase observer and
 * BillingService, so the billing calls depend on it having run first. Dialogs and toasts are
 * posted to a UIHandler on the main looper. The store query runs on its own thread. Device
 * identifiers are either hashed with MD5 and hex-encoded, or encrypted with CryptoManager, before
 * being returned.
 */
package com.peltevel.rtapdroid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.common.CryptoManager;
import com.google.gson.Gson;
import com.peltevel.dungeons.Consts;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RtapDroidActivity extends UnityPlayerActivity 
{
    /**
     * The index is a 4-bit value from 0 to 15, and the character at that index is its uppercase
     * hex digit; getHex reads it this way.
     */
    static final String HEXES = "0123456789ABCDEF";
    private static final String TAG = "Dungeons";
    private Handler mHandler;
    /**
     * Written only by the observer's onBillingSupported; once true, playInit skips re-registering
     * and re-checking.
     */
    boolean mBillingSupported = false;
    private BillingService		mBillingService;
    private DungeonsPurchaseObserver	mDungeonsPurchaseObserver;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The no-argument Handler binds to the looper of the thread running onCreate, which is the
        // main thread.
        mHandler = new Handler();
        mDungeonsPurchaseObserver = new DungeonsPurchaseObserver(mHandler); 
        // playInit, playPurchase and playConfirm use this service, so they fail with a null field
        // if called before onCreate.
        mBillingService = new BillingService();
        mBillingService.setContext(this);
        
    }
    
    
    public void openURL(String strURL) {

		Uri uri = Uri.parse(strURL);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				
        startActivity(intent);
    }
    
    /**
     * Returns 32 uppercase hex characters (a 16-byte MD5 digest) of the device id, or else the
     * serial number, followed by a fixed salt. Returns null if neither value is non-empty or if
     * hashing throws.
     */
    public String getDeviceId_2()
    {
    	TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	
    	String sRetVal = telManager.getDeviceId();
        
    	if(sRetVal == null) {
    		try {
				// SystemProperties is reached by reflection because it is not in the public SDK;
				// each reflection failure is printed, and sRetVal stays null.
				Class<?> spClazz = Class.forName("android.os.SystemProperties");

				Method getMethod = spClazz.getMethod("get", String.class);

				// The receiver argument is ignored for a static method, so passing the Class
				// object works.
				sRetVal = (String)getMethod.invoke(spClazz, "ro.serialno");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
    	}
    	
        // An empty string is treated the same as a missing id, so no hash of the salt alone is
        // returned.
        if (sRetVal != null && sRetVal.length() > 0){       	

			MessageDigest md;
			
			try {
				byte[] bytesOfMessage = sRetVal.getBytes("UTF-8");
				md = MessageDigest.getInstance("MD5");
				md.update(bytesOfMessage);
				// The salt bytes are added after the id bytes, so the digest covers id then salt;
				// changing that order changes every returned value.
				md.update("YOUR_SALT_HERE".getBytes("UTF-8"));
				byte[] thedigest = md.digest();
    		
	       		return getHex(thedigest);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
        }
        
       	return null;
    }
    
    
    /** Returns the bytes as an uppercase hex string, or null if raw is null. */
    public static String getHex(byte[] raw)
    {
            if (raw == null)
            {
                    return null;
            }
            StringBuilder hex = new StringBuilder(2 * raw.length);            
            for (final byte b : raw)
            {
                    // Masking before the shift keeps the result between 0 and 15 even for negative
                    // bytes. For example, (byte)0xA7 gives 0xA0>>4 = 10, which is 'A', and 0x07,
                    // which is '7', producing "A7".
                    hex.append(HEXES.charAt((b & 0xF0) >> 4))
                            .append(HEXES.charAt((b & 0x0F)));
            }
            return hex.toString();
    }
    
    /**
     * Returns the encrypted line-1 phone number, or null if reading or encrypting throws.
     */
    String getMdn()
    {
		String mdn = null;
		
		try {
			TelephonyManager tMgr =(TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
			mdn = CryptoManager.encrypt(tMgr.getLine1Number());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mdn;
	}
    
    /**
     * Each call makes its own UIHandler on the main looper. The fields are set before the message
     * is sent, so handleMessage reads this call's strings.
     */
    void openDialog(String titleStr, String msgStr, String okStr, String cancelStr) {
        UIHandler uiHandler = new UIHandler(getMainLooper()); 
        
        uiHandler.title = titleStr;
        uiHandler.message = msgStr;
        uiHandler.ok = okStr;
        uiHandler.cancel = cancelStr;
        
        // obtainMessage sets this handler as the target, so the dialog is built on the main thread
        // even when the caller is on another thread.
        Message msg = uiHandler.obtainMessage(UIHandler.DISPLAY_UI_DIALOG);
        uiHandler.sendMessage(msg);
    }
    
    void openToast(String msgStr) {
        // Only message is read for a toast; the dialog fields stay null.
        UIHandler uiHandler = new UIHandler(getMainLooper()); 
        
        uiHandler.message = msgStr;
        
        Message msg = uiHandler.obtainMessage(UIHandler.DISPLAY_UI_TOAST);
    	uiHandler.sendMessage(msg);
    }
    
    void tstoreQuery(String aid, String prodId) {
        // The charge setup and query run off the calling thread. The outcome reaches Unity only
        // through UnitySendMessage, as tstoreQueryOk or tstoreQueryFail.
        new Thread(new Runnable() {
        	public void run() {
        		// rlt becomes true only if initCharge and queryInfo both return true. A false
        		// return or any exception leads to the fail branch.
        		boolean rlt = false;
				TelephonyManager tMgr =(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        		TstoreWebKit twk = new TstoreWebKit();
                
        		try {
        			String mdn = CryptoManager.encrypt(tMgr.getLine1Number());
        			if(twk.initCharge(mdn, aid) == true) {
						if(twk.queryInfo(prodId) == true) {
							rlt = true;
						}
            		}
				} catch (Exception e) {
					e.printStackTrace();
				}
        			
            	if(rlt == true) {
            		Gson gson = new Gson();  
            		// Gson serializes only the result part of the query response, and that JSON is
            		// the single string Unity receives.
            		String json = gson.toJson(twk.mQueryInfoRes.result);
            		UnityPlayer.UnitySendMessage("Iap", "tstoreQueryOk", json);
            	}    	               		    	
		    	else {
		    		UnityPlayer.UnitySendMessage("Iap", "tstoreQueryFail", twk.mMsg);
		    	}		 	
        	}
        }).start();	
    }
    
    void playInit() {
    	// Once billing is known to be supported, further calls do nothing.
    	if(mBillingSupported == false) {
	        ResponseHandler.register(mDungeonsPurchaseObserver);
	        mBillingService.checkBillingSupported();
    	}
    }
    
    void playPurchase(String prodId) {
    	mBillingService.requestPurchase(prodId, null);
    }
    
    void playConfirm(String notifyId) {
    	// Wraps the single id in a one-element array so both overloads share one confirm path.
    	String[] notifyIds = { notifyId };
    	playConfirm(notifyIds);
    }
    
    void playConfirm(String[] notifyIds) {
    	mBillingService.confirmNotifications(-1, notifyIds);
    }
    
    private final class UIHandler extends Handler  
    {
    	
    	public static final int DISPLAY_UI_TOAST = 0;
    	public static final int DISPLAY_UI_DIALOG = 1;
    	
    	public String title;
    	public String message;
    	public String ok;
    	public String cancel;

    	public UIHandler(Looper looper)  
    	{
    		super(looper);    		
    	}

		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
				case DISPLAY_UI_TOAST:        						        	
		        	// The toast uses the application context, while the dialog below uses the
		        	// activity itself, because a dialog window must belong to an activity.
		        	Context context = getApplicationContext();		        	
		        	Toast t = Toast.makeText(context, message, Toast.LENGTH_LONG);
		        	t.show();
				break;
				
				case DISPLAY_UI_DIALOG:        						        	
					AlertDialog.Builder builder = new AlertDialog.Builder(RtapDroidActivity.this);
					// The dialog is not cancelable, so it closes only through its two buttons,
					// which report "ok" or "cancel" to Unity.
					builder.setTitle(title)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							UnityPlayer.UnitySendMessage("Iap", "openDialog", "ok");
							dialog.dismiss();
						}
					})
					.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							UnityPlayer.UnitySendMessage("Iap", "openDialog", "cancel");
							dialog.cancel();
						}
					})
					
					.show();
				break;
			}
		}
		
    }
    
    private class DungeonsPurchaseObserver extends PurchaseObserver {
    	
        public DungeonsPurchaseObserver(Handler handler) {
        	super(RtapDroidActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            Log.i(TAG, "supported: " + supported);
            // Storing true here makes any later playInit call a no-op.
            mBillingSupported = supported;
        }

        @Override
        public void onPurchaseStateChange(String signedData, String signature) {
            Log.i(TAG, "onPurchaseStateChange() itemId: ");
            
            // The signed data and the signature are sent as two separate messages, in this order.
            UnityPlayer.UnitySendMessage("Iap", "playPurchaseState", signedData);
            UnityPlayer.UnitySendMessage("Iap", "playPurchaseStateSig", signature);
        }

        @Override                                                                   
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, 
                Consts.ResponseCode responseCode) {
            Log.d(TAG, request.mProductId + ": " + responseCode);
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.i(TAG, "purchase was successfully sent to server");
                
                // Only RESULT_OK is forwarded to Unity; a user cancel or any other code is only
                // logged.
                UnityPlayer.UnitySendMessage("Iap", "playPurchaseOk", responseCode.toString());
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                Log.i(TAG, "user canceled purchase");

            } else {
                Log.i(TAG, "purchase failed");
            }
        
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            // Restore results are only logged, never forwarded to Unity.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.d(TAG, "completed RestoreTransactions request");
            } else {
                Log.d(TAG, "RestoreTransactions error: " + responseCode);
            }
        }
    }

}
