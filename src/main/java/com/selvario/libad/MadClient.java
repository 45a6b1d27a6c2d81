/*
 * Sends ad requests and event logs to ad servers over HTTPS and hands the parsed results to
 * callers. init stores a context, an app id and a SHA-256 hex hash of a device identifier in
 * static fields, and every request method checks the init flag before building a JSON body from
 * those values. Each request runs on a new Thread (PostTask, getImageTask or getFileTask), and its
 * handler is called on that worker thread, not on the caller's. reqAd and reqVideoAd turn the
 * server's JSON into AdInfo or VideoAdInfo objects for a receiver, and send failures through
 * onError, which maps exception types to ErrDesc values for MadAdManager and posts an error log
 * for some of them.
 */
package com.selvario.libad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state, so there is one configuration per process, and a later init replaces
 * the values from an earlier one.
 */
class MadClient {

	private static final String TAG = "MAD-CLIENT";
	/**
	 * POST target of reqAd; reqVideoAd uses VIDEO_AD_SERVER_URL, and the log methods add a path
	 * such as /AD/Click to LOG_SERVER_URL.
	 */
	private static final String AD_SERVER_URL = "https://ad-dist.ads.example:8187/ad_req_1";
	private static final String LOG_SERVER_URL = "https://agg.ads.example:8187";
	private static final String VIDEO_AD_SERVER_URL = "https://ad-dist.ads.example:8187/video_ad";

	/** 광고 요청 중 에러 발생 시 send log data 코드 정의
	 * - 2001 : 광고 리소스를 찾지 못한 경우
	 * - 2002 : JSON parsing 에러
	 * - 2003 : 광고 정보가 없는 경우
	 */
	static final String AD_SERVER_ERR_NO_AD_CONTENT = "2001";
	/**
	 * Like the other two codes, only onError uses this, passing it to sendLogAdErr with an empty
	 * ADID.
	 */
	private static final String AD_SERVER_ERR_JSON_PARSING = "2002";
	private static final String AD_SERVER_ERR_NO_INFO = "2003";

	/**
	 * Gates every Log.w debug line in this class. init reads it once to switch the
	 * HttpURLConnection logger off, so setDebugable must be called before init for that logger to
	 * stay on.
	 */
	protected static boolean isDebugable =false;
	private static Context _context = null;
	private static String _appId = "";
	private static String _deviceId = "";
	/**
	 * Set to true only at the end of init; until then reqAd, reqVideoAd and every sendLog method
	 * return false and send nothing.
	 */
	private static boolean _isInit = false;

	/**
	 * Both setters write the same field; this one is package-private and the next is public.
	 */
	static void setIsDebugable(boolean is){isDebugable = is;}
	public static void setDebugable(boolean b){isDebugable = b;}
	/**
	 * Always returns true. It can be called again, which overwrites the context, the app id and
	 * the hashed device id.
	 */
	public static boolean init(Context context, String appId) {
		_context = context;

		// Loads the AsyncTask class only on the first init; any failure is printed and ignored.
		if(!_isInit) {
			try {
				Class.forName("android.os.AsyncTask");
			} catch (Throwable ignore) {
				ignore.printStackTrace();
			}
		}

		// The logger level is only ever set to OFF here and never turned back on, even if
		// debugging is enabled later.
		Logger httpLogger = Logger.getLogger("sun.net.www.protocol.http.HttpURLConnection");
		if(!isDebugable) {httpLogger.setLevel(Level.OFF);}

		String id = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// When ANDROID_ID equals this one fixed value, the telephony device id is used instead. Without
		// telephony or the phone-state permission there is none, and ANDROID_ID is kept.
		if("9774d56d682e549c".equals(id)) {
			TelephonyManager tm = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				String deviceId = tm.getDeviceId();
				if(deviceId != null) id = deviceId;
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		_appId = appId;
		// Only the hex digest is kept and later sent as DUID; the raw identifier is not stored.
		_deviceId = encodeSHA256(id);
		MadClient._isInit = true;

		return true;
	}

	public static String getAppId(){return _appId;}

	/**
	 * getAdInfo and sendLog both start a PostTask; sendLog passes a null receiver, so its
	 * handler's onSuccess gets adReceiver null.
	 */
	public static void getAdInfo(String url, JSONObject body, Object adReceiver, PostResponseHandler handler) {
		(new PostTask(url, body, adReceiver, handler)).start();
	}

	public static void sendLog(String url, JSONObject body, PostResponseHandler handler) {
		(new PostTask(url, body, null, handler)).start();
	}

	public static void getBitmap(String url, GetImageResponseHandler handler) {
		(new getImageTask(url, handler)).start();
	}

	public static void getFile(String url, GetFileResponseHandler handler){
		(new getFileTask(url, handler)).start();
	}

	public interface PostResponseHandler {
		void onSuccess(int resCode, String adType, Object adReceiver, JSONObject contents);
		/**
		 * In every call shown here, contents is null, because PostTask passes null on failure.
		 */
		void onFailure(int resCode, Throwable e, JSONObject contents);
	}

	public interface GetImageResponseHandler {
		void onSuccess(int statusCode,String url, Bitmap contents);
		void onFailure(int statusCode, String url, Throwable error);
	}

	public interface GetFileResponseHandler {
		void onSuccess(int statusCode, String url, InputStream is);
		void onFailure(int statusCode, String url, Throwable error);
	}

	/**
	 * One-shot worker thread: it posts reqBody as JSON to reqUrl and calls handler at most once,
	 * onSuccess or onFailure.
	 */
	private static class PostTask extends Thread {
		private String reqUrl = null;
		private JSONObject reqBody = null;
		private PostResponseHandler handler = null;
		private Object adReceiver = null;
		private int resCode = 0;
		private String adType = null;

		PostTask(String reqURL, JSONObject reqBody, Object adReceiver, PostResponseHandler handler) {
			reqUrl = reqURL;
			this.reqBody = reqBody;
			this.handler = handler;
			this.adReceiver = adReceiver;
			try{
				// Log bodies have no ADType key, so for them adType stays null and onSuccess
				// receives null.
				adType = reqBody.getString("ADType");
			}catch (JSONException e){
				adType = null;
			}
		}

		@Override
		public void run() {
			// With a null URL or body the thread ends without calling the handler at all.
			if (reqUrl != null && reqBody != null) {
				StringBuilder response = new StringBuilder();
				InputStream is = null;
				OutputStream os = null;
				BufferedReader rd = null;
				HttpsURLConnection httpURLConnection = null;
				String result = null;
				try {

					if (isDebugable) {
						Log.w(TAG, "ReqPostTask - reqUrl : " + reqUrl + ", request = " + reqBody.toString());
					}

					URL url = new URL(reqUrl);
					httpURLConnection = (HttpsURLConnection) url.openConnection();
					httpURLConnection.setRequestMethod("POST");
					// Connect timeout 1 s, read timeout 2 s; a timeout raises
					// SocketTimeoutException, which reqAd's onFailure passes to onError, which
					// maps it to ERR_SOCK_TIMEOUT.
					httpURLConnection.setConnectTimeout(1000);
					httpURLConnection.setReadTimeout(2000);
					httpURLConnection.setDoInput(true);
					httpURLConnection.setDoOutput(true);
					httpURLConnection.setUseCaches(false);

					httpURLConnection.setRequestProperty("Content-Type", "application/json");

					os = httpURLConnection.getOutputStream();
					os.write(reqBody.toString().getBytes("UTF-8"));
					os.flush();
					os.close();
					os = null;

					is = httpURLConnection.getInputStream();
					rd = new BufferedReader(new InputStreamReader(is));
					// On an HTTP error status getInputStream throws first (FileNotFoundException
					// for 404), so this line is skipped and the catch reports resCode 0.
					resCode = httpURLConnection.getResponseCode();

					String line = null;
					// Lines are joined with '\r'; the JSON parser treats it as whitespace. For
					// example, "{", "\"a\":1", "}" becomes "{\r\"a\":1\r}".
					while ((line = rd.readLine()) != null) {
						response.append(line);
						response.append('\r');
					}

					rd.close();
					rd = null;
					result = response.toString();

				} catch (Exception e) {
					// Without a handler the error is only printed.
					if(handler != null) {
						handler.onFailure(resCode, e, null);
					} else {
						e.printStackTrace();
					}
				} finally {
					// Runs on success and on failure, so the connection is released before the
					// response is parsed.
					if (httpURLConnection != null) {
						httpURLConnection.disconnect();
						httpURLConnection = null;
					}
				}

				// result is null only when the catch above already reported the error, so the
				// handler is never called twice.
				if (result != null) {
					// Responses of 3 characters or fewer are not logged.
					if (isDebugable && result.length() > 3) {
						Log.w(TAG, "onPostExecute : " + result);
					}
					try {
						// The body must be a JSON object; an empty body or a top-level array
						// throws JSONException and goes to onFailure.
						JSONObject jsonResult = new JSONObject(result);
						if(handler != null) {
							handler.onSuccess(resCode, adType, adReceiver, jsonResult);
						}
					} catch (JSONException e) {
						if(handler != null) {
							handler.onFailure(resCode, e, null);
						}else {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * One-shot GET that decodes the response body into a Bitmap.
	 */
	private static class getImageTask extends Thread {
		private String reqUrl = null;
		private GetImageResponseHandler handler = null;
		private int resCode = 0;

		getImageTask(String reqUrl, GetImageResponseHandler handler) {
			this.reqUrl = reqUrl;
			this.handler = handler;
		}

		@Override
		public void run() {
			if (reqUrl != null) {
				HttpsURLConnection urlConnection = null;
				try {
					if (isDebugable) {
						Log.w(TAG, "getImageTask - reqUrl : " + reqUrl);
					}
					URL url = new URL(reqUrl);
					urlConnection = (HttpsURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(1000);
					urlConnection.setReadTimeout(2000);
					urlConnection.connect();

					// Here the status is read before the stream, unlike PostTask.
					resCode = urlConnection.getResponseCode();

					InputStream is = urlConnection.getInputStream();
					// BitmapFactory returns null for data it cannot decode, and that null still
					// reaches onSuccess when the status is 200.
					Bitmap bmp = BitmapFactory.decodeStream(is);
					is.close();
					is = null;

					// Only 200 counts as success; any other status that got this far is reported
					// as FileNotFoundException with its real code.
					if (resCode == HttpsURLConnection.HTTP_OK) {
						if(handler != null) {
							handler.onSuccess(resCode,reqUrl,bmp);
						}
					} else {
						if(handler != null) {
							handler.onFailure(resCode,reqUrl, new FileNotFoundException());
						}
					}

				} catch (Exception e) {
					if(handler != null) {
						handler.onFailure(resCode,reqUrl,e);
					} else {
						e.printStackTrace();
					}
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
						urlConnection = null;
					}
				}
			}
		}
	}


	/**
	 * Casts to plain HttpURLConnection, so unlike the other tasks it accepts both http and https
	 * URLs.
	 */
	private static class getFileTask extends Thread {
		private String reqUrl = null;
		private GetFileResponseHandler handler = null;
		private int resCode = 0;

		getFileTask(String reqUrl, GetFileResponseHandler handler) {
			this.reqUrl = reqUrl;
			this.handler = handler;
		}

		@Override
		public void run() {
			if (reqUrl != null) {
				HttpURLConnection urlConnection = null;
				try {
					if (isDebugable) {
						Log.w(TAG, "getFileTask - reqUrl : " + reqUrl);
					}
					URL url = new URL(reqUrl);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setConnectTimeout(1000);
					urlConnection.setReadTimeout(2000);
					urlConnection.connect();

					resCode = urlConnection.getResponseCode();

					if (resCode == HttpsURLConnection.HTTP_OK) {
						if(handler != null) {
							// The finally block disconnects as soon as onSuccess returns, so the
							// handler has to read the stream fully inside onSuccess.
							handler.onSuccess(resCode,reqUrl,urlConnection.getInputStream());
						}
					} else {
						if(handler != null) {
							handler.onFailure(resCode,reqUrl, new FileNotFoundException());
						}
					}

				} catch (Exception e) {
					if(handler != null) {
						handler.onFailure(resCode,reqUrl,e);
					} else {
						e.printStackTrace();
					}
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
						urlConnection = null;
					}
				}
			}
		}
	}

	/**
	 * Returns true once the request thread has started, not when an ad arrives; it returns false,
	 * with no callback, when init has not run.
	 */
	public static boolean reqAd(String adTypeName, final reqAdReceiver adReceiver){

		boolean isReq = false;

		if(!_isInit){
			madApiDebugLog("reqAd - error : not init", null);
			isReq = false;
		}else {

			JSONObject reqBody = new JSONObject();

			try {
				// A failed put is only printed, and the request is still sent.
				reqBody.put("DUID",_deviceId);
				reqBody.put("AppID",_appId);
				reqBody.put("ADType",adTypeName);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Every failure reaches MadAdManager through onError first, then the receiver, so that a
			// banner releases its lock and tries again.
			getAdInfo(AD_SERVER_URL, reqBody, adReceiver, new PostResponseHandler() {
				@Override
				public void onSuccess(int resCode, String adTypeName, Object adReceiver, JSONObject res) {

					madApiDebugLog("reqAd - onSuccess : " + resCode, res);

					try {
						String resultCode = res.getString("ResCode");
						// ResCode is compared as a string. "1001" and "1002" become the messages
						// onError recognizes, and any other non-zero code passes null, which gives
						// ERR_ETC; the receiver then gets "ResCode " plus the code.
						if (resultCode.compareTo("0") != 0) {
							if (resultCode.compareTo("1001") == 0) {
								onError("reqAd", new Throwable("ERR_INVALID_APP"));
							} else if (resultCode.compareTo("1002") == 0) {

								onError("reqAd", new Throwable("ERR_NO_ASSIGNED_AD"));

							} else {
								onError("reqAd", null);
							}
							if(adReceiver != null) {
								((reqAdReceiver) adReceiver).onError(new Throwable("ResCode " + resultCode));
							}
						} else {
							// getString accepts either a nested array or a string holding one,
							// because org.json turns an array into text, which is then parsed
							// again.
							JSONArray ArrayAD = new JSONArray(res.getString("ADInfoList"));
							ArrayList<AdInfo> adList = new ArrayList<>(ArrayAD.length());

							for(int i = 0; i < ArrayAD.length(); i++){
								JSONObject adObj = ArrayAD.getJSONObject(i);
								// Every ad gets the same fixed frame URL. interval comes as a
								// string, so "30" gives 30, while "abc" throws
								// NumberFormatException, which goes to the generic catch and
								// becomes ERR_ETC.
								AdInfo adInfo = new AdInfo(	adObj.getString("TURL"),adObj.getString("CURL"),
										"https://ad-dist.ads.example:8187/frame_test.png"
										, adObj.getString("ADID")
										, Integer.parseInt(adObj.getString("interval")), false);
								adList.add(adInfo);
							}

							// An empty ADInfoList is reported as IndexOutOfBoundsException, which
							// onError maps to ERR_RES_NOT_FOUND and logs with code 2003.
							if(adList.size() != 0){

								if(adReceiver != null) {
									 ((reqAdReceiver) adReceiver).onNewAd(adList);
								}
							}else{
								MadClient.onError("reqAd", new IndexOutOfBoundsException());
								if(adReceiver != null){
									((reqAdReceiver) adReceiver).onError(new IndexOutOfBoundsException());
								}
							}

						}
					} catch (JSONException je) {
						// A missing or mistyped field maps to ERR_PARAM_PARSING_FAIL and sends
						// error log 2002.
						MadClient.onError("reqAd", je);
						if(adReceiver != null) {
							((reqAdReceiver) adReceiver).onError(je);
						}

					} catch (Exception e) {
						MadClient.onError("reqAd", e);
						if(adReceiver != null) {
							((reqAdReceiver) adReceiver).onError(e);
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Throwable error, JSONObject response) {
					// Network failures and unparsable bodies from PostTask arrive here.
					MadClient.onError("reqAd", error);
					if(adReceiver != null) {
						adReceiver.onError(error);
					}
				}
			});
			isReq = true;
		}

		return isReq;
	}

	/**
	 * Same preconditions and return value as reqAd, but it posts to the video endpoint and expects
	 * a single ad object instead of a list.
	 */
	public static boolean reqVideoAd(String adTypeName, final reqVideoAdReceiver adReceiver){

		boolean isReq = false;

		if(!_isInit){
			madApiDebugLog("reqAd - error : not init", null);
			isReq = false;
		}else {

			JSONObject reqBody = new JSONObject();

			try {
				reqBody.put("DUID",_deviceId);
				reqBody.put("AppID",_appId);
				reqBody.put("ADType",adTypeName);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			getAdInfo(VIDEO_AD_SERVER_URL, reqBody, adReceiver, new PostResponseHandler() {
				@Override
				public void onSuccess(int resCode, String adTypeName, Object adReceiver, JSONObject res) {

					madApiDebugLog("reqAd - onSuccess : " + resCode, res);

					try {
						String resultCode = res.getString("ResCode");
						// Here a non-zero ResCode is reported only to MadAdManager through
						// onError; the receiver gets no callback.
						if (resultCode.compareTo("0") != 0) {
							if (resultCode.compareTo("1001") == 0) {
								onError("reqAd", new Throwable("ERR_INVALID_APP"));
							} else if (resultCode.compareTo("1002") == 0) {

								onError("reqAd", new Throwable("ERR_NO_ASSIGNED_AD"));

							} else {
								onError("reqAd", null);
							}
						} else {

							String title = null;
							String iconURL = null;
							String ratingCountString = null;
							String desc = null;
							// The four optional fields share one try block, so the first missing
							// key stops the rest. For example, if iconURL is missing, ratingCount
							// and description stay null even when they are present.
							try {
								title = res.getString("title");
								iconURL = res.getString("iconURL");
								ratingCountString = res.getString("ratingCount");
								desc = res.getString("description");
							} catch (JSONException e) {
								if (MadClient.isDebugable) Log.w(TAG, "optional data is null");
							}

							// A missing ratingCount leaves 0.0f; "4.5" gives 4.5f; text that is
							// not a number throws NumberFormatException into the generic catch.
							float rating = 0.0f;

							if(ratingCountString != null){
								rating = Float.parseFloat(ratingCountString);
							}

							// TURL, CURL, VURL, ADID and mvt are required; mvt is parsed from a
							// string into an int.
							VideoAdInfo adInfo = new VideoAdInfo(		res.getString("TURL")
																		,res.getString("CURL")
																		,res.getString("VURL")
																		,res.getString("ADID")
																		,Integer.parseInt(res.getString("mvt"))
																		,title
																		,iconURL
																		,rating
																		,desc
																);

							if (adReceiver != null) {
								((reqVideoAdReceiver) adReceiver).onNewAd(adInfo);
							}
						}
					} catch (JSONException je) {
						MadClient.onError("reqAd", je);
						if(adReceiver != null) {
							((reqVideoAdReceiver) adReceiver).onError(je);
						}

					} catch (Exception e) {
						MadClient.onError("reqAd", e);
						if(adReceiver != null) {
							((reqVideoAdReceiver) adReceiver).onError(e);
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Throwable error, JSONObject response) {
					// On a transport failure only MadAdManager is told; the receiver is not
					// called.
					MadClient.onError("reqAd", error);
				}
			});
			isReq = true;
		}

		return isReq;
	}
	/**
	 * Like every sendLog method below, it returns true once the POST thread has started, whatever
	 * the server answers.
	 */
	public static boolean sendLogAdReq(String AdId){

		if(!_isInit) return false;

		JSONObject params = new JSONObject();
		try {
			params.put("DUID",_deviceId);
			params.put("AppID",_appId);
			params.put("ADID",AdId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		sendLog(LOG_SERVER_URL + "/AD/Request", params, new PostResponseHandler() {
			@Override
			public void onSuccess(int resCode, String adType, Object adReceiver, JSONObject res) {
				madApiDebugLog("sendLogAdReq - onSuccess : " + resCode, res);
			}

			@Override
			public void onFailure(int statusCode, Throwable error, JSONObject response) {
				// response is always null here, so only the message is logged.
				madApiDebugLog("sendLogAdReq : Log Server 고장", response);
			}
		});

		return true;
	}

	public static boolean sendLogAdRcv(String AdId){

		if(!_isInit) return false;

		JSONObject params = new JSONObject();
		try {
			params.put("DUID",_deviceId);
			params.put("AppID",_appId);
			params.put("ADID",AdId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		sendLog(LOG_SERVER_URL+"/AD/Received",params, new PostResponseHandler() {
			@Override
			public void onSuccess(int resCode, String adType, Object adReceiver, JSONObject res) {
				madApiDebugLog("sendLogAdRcv - onSuccess : " + resCode, res);
			}

			@Override
			public void onFailure(int statusCode, Throwable error, JSONObject response) {
				madApiDebugLog("sendLogAdRcv : Log Server 고장", response);
			}
		});

		return true;
	}

	public static boolean sendLogAdImp(String AdId){

		if(!_isInit) return false;

		JSONObject params = new JSONObject();
		try {
			params.put("DUID",_deviceId);
			params.put("AppID",_appId);
			params.put("ADID",AdId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		sendLog(LOG_SERVER_URL+"/AD/Impressed",params, new PostResponseHandler() {
			@Override
			public void onSuccess(int resCode, String adType, Object adReceiver, JSONObject res) {
				madApiDebugLog("sendLogAdImp - onSuccess : " + resCode, res);
			}

			@Override
			public void onFailure(int statusCode, Throwable error, JSONObject response) {
				madApiDebugLog("sendLogAdImp : Log Server 고장", response);
			}
		});

		return true;
	}

	public static boolean sendLogAdClick(String adId){

		if(!_isInit) return false;

		JSONObject params = new JSONObject();
		try {
			params.put("DUID",_deviceId);
			params.put("AppID",_appId);
			params.put("ADID",adId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		sendLog(LOG_SERVER_URL+"/AD/Click",params, new PostResponseHandler() {
			@Override
			public void onSuccess(int resCode, String adType, Object adReceiver, JSONObject res) {
				madApiDebugLog("sendLogAdClick - onSuccess : " + resCode, res);
			}

			@Override
			public void onFailure(int statusCode, Throwable error, JSONObject response) {
				madApiDebugLog("sendLogAdClick : Log Server 고장", response);
			}
		});

		return true;
	}

	/**
	 * The error code goes under the key "Error Code", with a space. Its failure handler only logs
	 * and never calls onError, so errors logged from onError cannot start a loop.
	 */
	public static boolean sendLogAdErr(String adId, String errCode){

		if(!_isInit) return false;

		JSONObject params = new JSONObject();
		try {
			params.put("DUID",_deviceId);
			params.put("AppID",_appId);
			params.put("ADID",adId);
			params.put("Error Code",errCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		sendLog(LOG_SERVER_URL+"/AD/Error",params, new PostResponseHandler() {
			@Override
			public void onSuccess(int resCode, String adType, Object adReceiver, JSONObject res) {
				madApiDebugLog("sendLogAdErr - onSuccess : " + resCode, res);
			}

			@Override
			public void onFailure(int statusCode, Throwable error, JSONObject response) {
				madApiDebugLog("sendLogAdErr : Log Server 고장", response);
			}
		});

		return true;
	}

	/**
	 * The app lifecycle logs (install, exec, pause, exit) send only DUID and AppID, each to its
	 * own path.
	 */
	public static boolean sendLogAppInstall(){

		if(!_isInit) return false;

		JSONObject params = new JSONObject();
		try {
			params.put("DUID",_deviceId);
			params.put("AppID",_appId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		sendLog(LOG_SERVER_URL+"/App/Inst",params, new PostResponseHandler() {
			@Override
			public void onSuccess(int resCode, String adType, Object adReceiver, JSONObject res) {
				madApiDebugLog("sendLogAppInstall - onSuccess : " + resCode, res);
			}

			@Override
			public void onFailure(int statusCode, Throwable error, JSONObject response) {
				madApiDebugLog("sendLogAppInstall : Log Server 고장", response);
			}
		});

		return true;
	}

	public static boolean sendLogAppExec(){

		if(!_isInit) return false;

		JSONObject params = new JSONObject();
		try {
			params.put("DUID",_deviceId);
			params.put("AppID",_appId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		sendLog(LOG_SERVER_URL+"/App/Exec",params, new PostResponseHandler() {
			@Override
			public void onSuccess(int resCode, String adType, Object adReceiver, JSONObject res) {
				madApiDebugLog("sendLogAppExec - onSuccess : " + resCode, res);
			}

			@Override
			public void onFailure(int statusCode, Throwable error, JSONObject response) {
				madApiDebugLog("sendLogAppExec : Log Server 고장", response);
			}
		});

		return true;
	}

	public static boolean sendLogAppPause(){

		if(!_isInit) return false;

		JSONObject params = new JSONObject();
		try {
			params.put("DUID",_deviceId);
			params.put("AppID",_appId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		sendLog(LOG_SERVER_URL+"/App/Pause",params, new PostResponseHandler() {
			@Override
			public void onSuccess(int resCode, String adType, Object adReceiver, JSONObject res) {
				madApiDebugLog("sendLogAppPause - onSuccess : " + resCode, res);
			}

			@Override
			public void onFailure(int statusCode, Throwable error, JSONObject response) {
				madApiDebugLog("sendLogAppPause : Log Server 고장", response);
			}
		});

		return true;
	}

	public static boolean sendLogAppExit(){

		if(!_isInit) return false;

		JSONObject params = new JSONObject();
		try {
			params.put("DUID",_deviceId);
			params.put("AppID",_appId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		sendLog(LOG_SERVER_URL+"/App/Exit",params, new PostResponseHandler() {
			@Override
			public void onSuccess(int resCode, String adType, Object adReceiver, JSONObject res) {
				madApiDebugLog("sendLogAppExit - onSuccess : " + resCode, res);
			}

			@Override
			public void onFailure(int statusCode, Throwable error, JSONObject response) {
				madApiDebugLog("sendLogAppExit : Log Server 고장", response);
			}
		});

		return true;
	}

	/**
	 * Values are sent as given under the short keys DEV, MN, DSN, OSV and CC; null arguments are
	 * not checked here.
	 */
	public static boolean sendDeviceInfo(String deviceManufacturer, String deviceModel, String deviceSerial, String osVersion, String countryCode){

		if(!_isInit) return false;

		JSONObject params = new JSONObject();
		try {
			params.put("DUID",_deviceId);
			params.put("AppID",_appId);
			params.put("DEV",deviceManufacturer);
			params.put("MN",deviceModel);
			params.put("DSN",deviceSerial);
			params.put("OSV",osVersion);
			params.put("CC",countryCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		sendLog(LOG_SERVER_URL+"/di",params, new PostResponseHandler() {
			@Override
			public void onSuccess(int resCode, String adType, Object adReceiver, JSONObject res) {
				madApiDebugLog("sendDeviceInfo - onSuccess : " + resCode, res);
			}

			@Override
			public void onFailure(int statusCode, Throwable error, JSONObject response) {
				madApiDebugLog("sendDeviceInfo : Log Server 고장", response);
			}
		});

		return true;
	}

	/**
	 * Both receiver interfaces are called on the request's worker thread.
	 */
	public interface reqAdReceiver{
		void onNewAd(ArrayList<AdInfo> adList);
		void onError(Throwable e);
	}

	public interface reqVideoAdReceiver{
		void onNewAd(VideoAdInfo adInfo);
		void onError(Throwable e);
	}

	/* private methods */
	private static String encodeSHA256(String text){
		// Returns an empty string if SHA-256 is unavailable; otherwise it returns 64 lowercase hex
		// characters.
		String SHA = "";
		try{
			MessageDigest sh = MessageDigest.getInstance("SHA-256");
			sh.update(text.getBytes());
			byte byteData[] = sh.digest();
			StringBuilder sb = new StringBuilder();
			for (byte aByteData : byteData) {
				// Adding 0x100 gives a value from 256 to 511, which is always three hex digits,
				// and dropping the first keeps two with zero padding. For example, 0x0a gives 266,
				// "10a", then "0a"; the byte -1 gives 511, "1ff", then "ff".
				sb.append(Integer.toString((aByteData & 0xff) + 0x100, 16).substring(1));
			}
			SHA = sb.toString();
		}catch(NoSuchAlgorithmException e){
			e.printStackTrace();
		}
		return SHA;
	}

	/**
	 * Pretty-prints res with an indent of 4 below the message, only in debug mode.
	 */
	private static void madApiDebugLog(String s, JSONObject res){
		if(isDebugable) {
			Log.w(TAG, s);
			if(res != null) {
				try {
					Log.w(TAG, "  |- " + res.toString(4));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Maps a failure to an ErrDesc for MadAdManager. ConnectException is a subclass of
	 * SocketException, so it must be checked before SocketException, or it would be reported as
	 * ERR_SOCK_TIMEOUT.
	 */
	private static void onError(String from, Throwable e){
		// null comes from a non-zero ResCode other than 1001 or 1002.
		if(e == null){ // server error code
			MadAdManager.onFailToReceiveAd(ErrDesc.ERR_ETC);

		}else if(e instanceof UnknownHostException) {
			MadAdManager.onFailToReceiveAd(ErrDesc.ERR_CONN_FAIL);

		}else if(e instanceof IndexOutOfBoundsException) {
			MadAdManager.onFailToReceiveAd(ErrDesc.ERR_RES_NOT_FOUND);
			sendLogAdErr("", AD_SERVER_ERR_NO_INFO);

		}else if(e instanceof ConnectException) {
			MadAdManager.onFailToReceiveAd(ErrDesc.ERR_CONN_FAIL);

		}else if(e instanceof SocketTimeoutException) {
			MadAdManager.onFailToReceiveAd(ErrDesc.ERR_SOCK_TIMEOUT);

		}else if(e instanceof SocketException) {
			MadAdManager.onFailToReceiveAd(ErrDesc.ERR_SOCK_TIMEOUT);

		}else if(e instanceof FileNotFoundException) {
			MadAdManager.onFailToReceiveAd(ErrDesc.ERR_RES_NOT_FOUND);
			sendLogAdErr("", AD_SERVER_ERR_NO_AD_CONTENT);

		}else if(e instanceof JSONException) {
			MadAdManager.onFailToReceiveAd(ErrDesc.ERR_PARAM_PARSING_FAIL);
			sendLogAdErr("", AD_SERVER_ERR_JSON_PARSING);

		}else{
			// These messages must stay identical to the Throwable messages built in reqAd and
			// reqVideoAd. ERR_INVALID_APP goes to onFailToInit, not onFailToReceiveAd.
			if(e.getMessage() != null){ // server error code

				// The match is exact; any other message, such as a NumberFormatException's, falls
				// through to ERR_ETC with a stack trace.
				if(e.getMessage().compareTo("ERR_INVALID_APP") == 0) {
					MadAdManager.onFailToInit(ErrDesc.ERR_INVALID_APP);

				}else if(e.getMessage().compareTo("ERR_NO_ASSIGNED_AD") == 0) {
					MadAdManager.onFailToReceiveAd(ErrDesc.ERR_NO_ASSIGNED_AD);

				}else {
					MadAdManager.onFailToReceiveAd(ErrDesc.ERR_ETC);
					Log.e(TAG, ErrDesc.ERR_ETC.getDesc() + " from : " + from);
					e.printStackTrace();
				}
			}else {
				MadAdManager.onFailToReceiveAd(ErrDesc.ERR_ETC);
				Log.e(TAG, ErrDesc.ERR_ETC.getDesc() + " from : "+from);
				e.printStackTrace();
			}
		}
	}

}
