/*
 * Uploads local files by one of two routes: a two-step flow that first asks the backend for an
 * upload token and then sends the raw file bytes with an HTTP PUT to the URL in that token, or a
 * single multipart upload to the IM server whose reply carries thumbnail and original URLs. The
 * token route keeps its state in an IMUploaderContext: ids, path, MD5, size, timestamps, progress
 * and error text. That context passes through queryUploadToken, transmitToS3, transmitFileToS3 and
 * transmitStreamToS3, and its callbacks deliver the final result. Each layer reports failure as a
 * negative int, and some layers offset the codes they get from inner calls.
 */
package com.im.imlogic.uploader;

import android.text.TextUtils;

import com.im.imcore.IMCore;
import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpClient.CMHttpEventListener;
import com.im.imhttp.IMHttpConfig;
import com.im.imhttp.IMHttpConnection;
import com.im.imhttp.IMHttpHelper;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;
import com.im.imhttp.IMHttpUploadFile;
import com.im.imhttp.IMHttpUploadFile.CMHttpUploadFileListener;
import com.im.imhttp.IMHttpUploadFile.CMHttpUploadIMFileListener;
import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMBitmapHelper;
import com.im.imlogic.IMConfig;
import com.im.imlogic.IMJsonHelper;
import com.im.imlogic.LVIMSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public
class IMUploaderHelper
{
	/**
	 * Connect timeout of 15000 ms and, below, read timeout of 120000 ms, both handed to
	 * IMHttpConnection.initialize in transmitToS3.
	 */
	public static final int IM_AMAZON_S3_CONNECT_TIMEOUT = 15 * 1000;

	public static final int IM_AMAZON_S3_READ_TIMEOUT = 120 * 1000;

	/**
	 * Service indices into IM_UPLOAD_SERVICE_TYPES; MAX is the exclusive upper bound for the range
	 * checks, so valid values are 0 to 4.
	 */
	public static final int IM_UPLOAD_SERVICE_LOG = 0;
	public static final int IM_UPLOAD_SERVICE_CHATROOM = 1;
	public static final int IM_UPLOAD_SERVICE_PRIVATE = 2;
	public static final int IM_UPLOAD_SERVICE_GROUP = 3;
	public static final int IM_UPLOAD_SERVICE_CRASHES = 4;
	public static final int IM_UPLOAD_SERVICE_MAX = 5;

	/**
	 * Order must match the service indices above, because uploadFileToAS3 indexes this array
	 * directly after its range check: service 3 gives "group".
	 */
	public static final String[] IM_UPLOAD_SERVICE_TYPES =
	{
		"log",
		"chatroom",
		"private",
		"group",
		"crashes"
	};

	/**
	 * File-type indices into IM_UPLOAD_FILE_TYPES, valid 0 to 5; MAX is the exclusive bound
	 * checked by both upload methods.
	 */
	public static final int IM_UPLOAD_FILE_LOG = 0;
	public static final int IM_UPLOAD_FILE_PICTURE = 1;
	public static final int IM_UPLOAD_FILE_AUDIO = 2;
	public static final int IM_UPLOAD_FILE_VIDEO = 3;
	public static final int IM_UPLOAD_FILE_FILE = 4;
	public static final int IM_UPLOAD_FILE_JNIDUMP = 5;
	public static final int IM_UPLOAD_FILE_MAX = 6;

	/**
	 * These names serve as the directory key for getFileBasePath, as the fType token parameter and
	 * as the type query parameter in uploadFileToIMServer.
	 */
	public static final String[] IM_UPLOAD_FILE_TYPES =
	{
		"log",
		"picture",
		"audio",
		"video",
		"file",
		"jnidump"
	};

	public static final int IM_UPLOAD_IMAGE_WIDTH_LIMIT = 1024;
	public static final int IM_UPLOAD_IMAGE_HEIGHT_LIMIT = 1024;
	public static final int IM_UPLOAD_IMAGE_QUALITY_LIMIT = 70;

	/**
	 * Empties the picture, audio and video base directories and leaves the log and jnidump ones
	 * alone; a type whose base path comes back empty is skipped.
	 */
	public static
	void removeAllUploaderTempFiles()
	{
		String localPath;
		localPath = IMBaseHelper.getInstance().getFileBasePath( IM_UPLOAD_FILE_TYPES[IM_UPLOAD_FILE_PICTURE] );
		if ( !TextUtils.isEmpty(localPath) )
		{
			IMBaseHelper.removeDirectory( localPath, false );
		}
		localPath = IMBaseHelper.getInstance().getFileBasePath( IM_UPLOAD_FILE_TYPES[IM_UPLOAD_FILE_AUDIO] );
		if ( !TextUtils.isEmpty(localPath) )
		{
			IMBaseHelper.removeDirectory( localPath, false );
		}
		localPath = IMBaseHelper.getInstance().getFileBasePath( IM_UPLOAD_FILE_TYPES[IM_UPLOAD_FILE_VIDEO] );
		if ( !TextUtils.isEmpty(localPath) )
		{
			IMBaseHelper.removeDirectory( localPath, false );
		}
	}

	/**
	 * Writes a scaled copy of the context's file into the base directory for its file type, naming
	 * the copy after the current MD5. It then points the context at that copy. Returns 0, or -1
	 * for a bad context, -2 for no base path, -3 if scaling fails and -4 if the new MD5 cannot be
	 * computed.
	 */
	private static
	int zoomAndClipImageFile( IMUploaderContext context, int maxWidth, int maxHeight, int compressQuality )
	{
		if ( null == context || context.invalid() )
		{
			return -1;
		}

		String localPath;
		localPath = IMBaseHelper.getInstance().getFileBasePath( context.mFileType );
		if ( localPath == null || localPath.isEmpty() )
		{
			return -2;
		}

		String newFileName;
		newFileName = localPath + "/" + context.mLocalFileMD5;
		int errorCode;
		errorCode = IMBitmapHelper.zoomAndClipImageFile( context.mLocalFileName, newFileName, maxWidth, maxHeight, compressQuality );
		if ( errorCode != 0 )
		{
			return -3;
		}

		// From here the context refers to the scaled copy rather than the caller's file, so even a
		// -4 return leaves the context switched over. The MD5 must be recomputed because the bytes
		// changed.
		context.mDeleteOnDone = true;
		context.mLocalFileName = newFileName;

		String fileMD5Str;
		fileMD5Str = IMHttpHelper.getFileMD5( newFileName );
		context.mLocalFileMD5 = fileMD5Str;
		if ( null == fileMD5Str || fileMD5Str.isEmpty() )
		{
			return -4;
		}
		return 0;
	}


	/**
	 * Builds the token-request parameters on top of the common HTTP params. The file must exist,
	 * be a regular file and be non-empty, or the result is null. It also fills the context's
	 * mFileSize, and mLocalFileMD5 when that is missing, which later steps rely on.
	 */
	private static
	Map<String, String> makeQueryUploadTokenParams(IMUploaderContext context)
	{
		if (null == context || context.invalid())
		{
			return null;
		}

		File file;
		file = new File( context.mLocalFileName );
		if ( !file.exists() || !file.isFile() )
		{
			return null;
		}

		// This size is what the token request announces; transmitFileToS3 rejects the file if its
		// length differs by then, and transmitStreamToS3 copies until exactly this many bytes are
		// counted.
		context.mFileSize = file.length();
		if ( context.mFileSize <= 0 )
		{
			return null;
		}

		Map<String, String> paramsMap;
		paramsMap = IMBaseHelper.getInstance().getHttpCommonParams();
		if ( null == paramsMap )
		{
			paramsMap = new HashMap<String, String>();
		}

		String fileMD5Str;
		if ( null == context.mLocalFileMD5 || context.mLocalFileMD5.isEmpty() )
		{
			fileMD5Str = IMHttpHelper.getFileMD5(context.mLocalFileName);
			context.mLocalFileMD5 = fileMD5Str;
			if ( null == fileMD5Str || fileMD5Str.isEmpty() )
			{
				return null;
			}
		}

		// Appending "" turns every value into a String, so a null field is sent as the text
		// "null".
		paramsMap.put( "userId", context.mUserID+"" );
		paramsMap.put( "appId", context.mAppID+"" );
		paramsMap.put( "appKey", context.mAppKey+"" );
		paramsMap.put( "fService", context.mServiceName+"" );
		paramsMap.put( "fType", context.mFileType+"" );
		paramsMap.put( "fSuffix", context.mFileSuffix+"" );
		paramsMap.put( "fSize", context.mFileSize+"" );
		paramsMap.put( "fMd5", context.mLocalFileMD5+"" );
		return paramsMap;
	}

	/**
	 * Each of these wrappers fixes the file type and suffix: zip logs, dmp crash dumps, jpg images
	 * and amr audio. Only the log upload lets the caller choose the packaging endpoint.
	 */
	public static
	int uploadUserLogToAS3(String fileName, final IMUploadListener listener, boolean packaging )
	{
		return uploadFileToAS3( IM_UPLOAD_SERVICE_LOG, IM_UPLOAD_FILE_LOG, "zip", fileName, listener, packaging );
	}

	public static
	int uploadJniCrashFileToAS3(String fileName, final IMUploadListener listener)
	{
		return uploadFileToAS3( IM_UPLOAD_SERVICE_CRASHES, IM_UPLOAD_FILE_JNIDUMP, "dmp", fileName, listener, false );
	}

	public static
	int uploadImageFileToAS3(int service, String fileName, final IMUploadListener listener )
	{
		return uploadFileToAS3( service, IM_UPLOAD_FILE_PICTURE, "jpg", fileName, listener, false );
	}
	public static
	int uploadImageFileToIMServer(int service, String fileName, String ext, float rate, final CMHttpUploadFileListener listener, final CMHttpUploadIMFileListener imListener )
	{
		return uploadFileToIMServer( service, IM_UPLOAD_FILE_PICTURE, fileName, ext, rate, listener, imListener );
	}

	/**
	 * Single-request upload to the IM server. Validation failures return -1 to -7. -8 is returned
	 * both when the MD5 cannot be computed and when easyUpload returns false. A 0 return only
	 * means the request was handed off; the outcome arrives through imListener and listener.
	 */
	public static
	int uploadFileToIMServer(int service, int fileType, String fileName, String fileSuffix, float rate, final CMHttpUploadFileListener listener, final CMHttpUploadIMFileListener imListener )
	{
		if ( service < IM_UPLOAD_SERVICE_LOG || service >= IM_UPLOAD_SERVICE_MAX )
		{
			return -1;
		}
		if ( fileType < IM_UPLOAD_FILE_LOG || fileType >= IM_UPLOAD_FILE_MAX )
		{
			return -2;
		}
		if ( null == fileSuffix || fileSuffix.isEmpty() )
		{
			return -3;
		}
		if ( null == fileName || fileName.isEmpty() )
		{
			return -4;
		}
		// rate must lie in (0, 1]; 0.5 passes, while 0 or 1.5 return -5. It is sent as the scale
		// query value.
		if ( rate <= 0 || rate > 1 )
		{
			return -5;
		}
		IMConfig config;
		config =  LVIMSDK.sharedInstance().getConfig();
		if ( null == config || config.invalid() )
		{
			return -6;
		}

		String localPath = "";
		try {
			localPath = new URI(fileName).getPath();
		}catch (Exception e) {
			e.printStackTrace();

		}catch (Throwable e) {
			e.printStackTrace();

		}
		if ( null == localPath || localPath.isEmpty() )
		{
			return -7;
		}


		String fileMD5;
		fileMD5 = IMHttpHelper.getFileMD5( localPath );
		if ( null == fileMD5 || fileMD5.isEmpty() )
		{
			return -8;
		}
		// Upper-cased here because this exact string goes into the md5 query value.
		fileMD5 = fileMD5.toUpperCase();

		Map<String, String> paramsMap;
		// The common params provide the timestamp used in the token below and are also sent with
		// the upload itself.
		paramsMap = IMBaseHelper.getInstance().getHttpCommonParams();

		String userID;
		userID = config.mAppUserID;
		String tokenMD5 = IMCore.getIMToken( userID );
		// Service names sent to the IM server differ from IM_UPLOAD_SERVICE_TYPES: chatroom
		// becomes "room" and private becomes "chat". Log and crashes leave the name empty.
		String serviceName = "";
		if ( IM_UPLOAD_SERVICE_GROUP == service )
		{
			serviceName = "group";
		}
		else if ( IM_UPLOAD_SERVICE_CHATROOM == service )
		{
			serviceName = "room";
		}
		else if ( IM_UPLOAD_SERVICE_PRIVATE == service )
		{
			serviceName = "chat";
		}
		String timeStamp;
		timeStamp = paramsMap.get( "timestamp" );
		String tokenSource;
		// The token is the upper-cased MD5 of the IM token, service name, suffix, timestamp and
		// type name joined in that order. For a group picture with suffix jpg that is imToken +
		// "group" + "jpg" + timestamp + "picture".
		tokenSource = tokenMD5 + serviceName + fileSuffix + timeStamp + IM_UPLOAD_FILE_TYPES[fileType];
		tokenMD5 = IMHttpHelper.getStringMD5( tokenSource );
		tokenMD5 = tokenMD5.toUpperCase();

		CMHttpEventListener httpListener;
		// Success requires JSON with code 200 and a non-empty data array. The URLs come from the
		// first element's fdl_thumbnailUrl and fdl_originalUrl. Every other case goes to
		// onCMHttpEventFailed with the untouched request and response, including a missing key,
		// which getString throws on.
		httpListener = new IMHttpClient.CMHttpEventListener() {
			@Override
			public
			void onCMHttpEventFailed( IMHttpRequest httpRequest, IMHttpResponse response )
			{
				if ( null != imListener )
				{
					imListener.onCMHttpEventFailed( httpRequest, response );
				}
			}

			@Override
			public
			void onCMHttpEventSuccessed( IMHttpRequest httpRequest, IMHttpResponse response )
			{
				JSONObject jsonObject;
				jsonObject = response.getResponseJsonObject();
				if ( null != jsonObject )
				{
					try
					{
						int code = jsonObject.getInt("code");
						boolean isSuccess =  code == 200;
						if (isSuccess)
						{
							JSONArray dataList = jsonObject.getJSONArray("data");
							if (dataList.length() > 0) {
								JSONObject data = dataList.getJSONObject(0);
								String thumbnailUrl = data.getString("fdl_thumbnailUrl");
								String originalUrl = data.getString("fdl_originalUrl");
								if ( null != imListener )
								{
									imListener.onCMHttpUploadIMFileSuccessed( code, thumbnailUrl, originalUrl );
								}
							}
							else
							{
								if ( null != imListener )
								{
									imListener.onCMHttpEventFailed( httpRequest, response );
								}
							}
						}
						else
						{
							if ( null != imListener )
							{
								imListener.onCMHttpEventFailed( httpRequest, response );
							}
						}
					}
					catch ( Exception exception )
					{
						if ( null != imListener )
						{
							imListener.onCMHttpEventFailed( httpRequest, response );
						}
					}

				}
				else
				{
					if ( null != imListener )
					{
						imListener.onCMHttpEventFailed( httpRequest, response );
					}
				}
			}
		};

		CMHttpUploadFileListener uploadFileListener;
		// Forwards every upload lifecycle and progress event unchanged to the caller's listener
		// when one was given.
		uploadFileListener = new CMHttpUploadFileListener() {

			@Override
			public void onCMHttpUploadFileProgress( IMHttpUploadFile httpUploadFile, int completed, int total, long userData )
			{
				if (null != listener)
				{
					listener.onCMHttpUploadFileProgress( httpUploadFile, completed, total, userData );
				}

			}

			@Override
			public void onCMHttpUploadFileBegan( IMHttpUploadFile httpUploadFile )
			{
				if ( null != listener )
				{
					listener.onCMHttpUploadFileBegan( httpUploadFile );
				}
			}

			@Override
			public void onCMHttpUploadFileFailed( IMHttpUploadFile httpUploadFile, int errorCode, long userData )
			{
				if ( null != listener )
				{
					listener.onCMHttpUploadFileFailed( httpUploadFile, errorCode, userData );
				}
			}

			@Override
			public void onCMHttpUploadFileSuccessed( IMHttpUploadFile httpUploadFile, long userData )
			{
				if ( null != listener )
				{
					listener.onCMHttpUploadFileSuccessed( httpUploadFile, userData );
				}
			}

			@Override
			public void onCMHttpUploadFileCanceled( IMHttpUploadFile httpUploadFile, long userData )
			{
				if ( null != listener )
				{
					listener.onCMHttpUploadFileCanceled( httpUploadFile, userData );
				}
			}
		};

		String url;
		url = IMBaseHelper.getInstance().getIMUploadFileURL();


		// The URL is built by plain concatenation, so the float scale prints in Java form. A group
		// picture at rate 1 gives
		// ...?service=group&type=picture&suffix=jpg&md5=...&token=...&scale=1.0.
		url += "?service=" + serviceName + "&type=" + IM_UPLOAD_FILE_TYPES[fileType] + "&suffix=" + fileSuffix + "&md5=" + fileMD5 + "&token=" + tokenMD5 + "&scale=" + rate;


		boolean status;
		status = IMHttpHelper.easyUpload( null, url, paramsMap, null, "files", "filename", localPath, "files", httpListener, uploadFileListener );
		if ( !status )
		{
			return -8;
		}

		return 0;
	}

	public static
	int uploadAudioFileToAS3(int service, String fileName, final IMUploadListener listener )
	{
		return uploadFileToAS3( service, IM_UPLOAD_FILE_AUDIO, "amr", fileName, listener, false );
	}

	/**
	 * Two-step upload entry point. Validation returns -1 to -5, path parsing -6, MD5 -7 and an
	 * invalid context -10. Returns -20 when the token request cannot be started. A 0 return means
	 * only that the token query was sent: the PUT runs later inside the token success callback,
	 * and the final result comes through the context's callbacks.
	 */
	public static
	int uploadFileToAS3(int service, int fileType, String fileSuffix, String fileName, final IMUploadListener listener, boolean packaging )
	{
		if ( service < IM_UPLOAD_SERVICE_LOG || service >= IM_UPLOAD_SERVICE_MAX )
		{
			return -1;
		}
		if ( fileType < IM_UPLOAD_FILE_LOG || fileType >= IM_UPLOAD_FILE_MAX )
		{
			return -2;
		}
		if (null == fileSuffix || fileSuffix.isEmpty())
		{
			return -3;
		}
		if (null == fileName || fileName.isEmpty())
		{
			return -4;
		}
		IMConfig config;
		config = LVIMSDK.sharedInstance().getConfig();
		if ( null == config || config.invalid() )
		{
			return -5;
		}

		String localPath;
		IMUploaderContext context;
		context = new IMUploaderContext();
		context.mUserID = config.mAppUserID;
		context.mAppID = IMBaseHelper.getInstance().getAppID();
		context.mAppKey = IMBaseHelper.getInstance().getAppKEY();
		context.mServiceName = IMUploaderHelper.IM_UPLOAD_SERVICE_TYPES[service];
		context.mFileType = IMUploaderHelper.IM_UPLOAD_FILE_TYPES[fileType];
		context.mFileSuffix = fileSuffix;
		context.mListener = listener;
		// The three timestamp pairs measure the token query, the whole upload step and the raw
		// data transfer.
		context.mBeginQueryTokenTimestamp = System.currentTimeMillis();
		localPath = "";

		try
		{
			localPath = new URI( fileName ).getPath();
		}
		catch ( Exception exception )
		{
			exception.printStackTrace();
		}
		catch ( Throwable throwable )
		{
			throwable.printStackTrace();
		}
		if (null == localPath || localPath.isEmpty())
		{
			return -6;
		}
		context.mLocalFileName = localPath;

		context.mLocalFileMD5 = IMHttpHelper.getFileMD5( localPath );
		if ( null == context.mLocalFileMD5 || context.mLocalFileMD5.isEmpty() )
		{
			return -7;
		}

		if ( context.invalid() )
		{
			return -10;
		}
		int errorCode;
		errorCode = queryUploadToken( null, context, new IMUploadTokenListener() {
			@Override
			public
			void onIMUploadTokenFailed( int errorCode, String errorTag, int statusCode, String statusMessage )
			{
				context.callbackFailed( errorCode, errorTag, statusCode, statusMessage );
			}

			@Override
			public
			void onIMUploadTokenQuerySuccessed( Object object )
			{
				// The order matters here: the token query is closed first, then the model is
				// checked, then transmitToS3 blocks on this callback's thread while the upload
				// timestamps bracket it. A failure tag carries mTransmitError so the reason
				// survives the int code.
				context.mEndQueryTokenTimestamp = System.currentTimeMillis();
				context.mUploadModel = (IMUploadTokenModel) object;
				IMUploadTokenModel model = context.mUploadModel;
				if ( null == model || model.invalid() )
				{
					context.callbackFailed( -1000, "AS3-TOKEN-MODEL-INVALID", 0, null );
					return;
				}

				context.mBeginUploadTimestamp = System.currentTimeMillis();

				int errorCode;
				errorCode = transmitToS3( context );

				context.mEndUploadTimestamp = System.currentTimeMillis();
				if ( 0 != errorCode )
				{
					context.callbackFailed( errorCode, "AS3-UPLOAD-FAILED " + context.mTransmitError, 0, null );
					return;
				}

				context.callbackSuccessed();;
			}
		}, packaging );
		// No context callback is made on this path; the caller sees only -20, with both end
		// timestamps set so the context holds a finished timeline.
		if ( 0 != errorCode )
		{
			context.mEndQueryTokenTimestamp = System.currentTimeMillis();
			context.mEndUploadTimestamp = System.currentTimeMillis();
			return -20;
		}

		return 0;
	}

	/**
	 * Posts the token request. config may be null, and uploadFileToAS3 always passes null.
	 * packaging selects the alternate token URL. Returns -1, -3 or -4 for local failures. A post
	 * failure is shifted by -1000, so a post result of -1 becomes -1001.
	 */
	private static
	int queryUploadToken(IMHttpConfig config, IMUploaderContext context, final IMUploadTokenListener listener, boolean packaging )
	{
		if (null == context || context.invalid())
		{
			return -1;
		}

		IMHttpClient httpClient;
		httpClient = IMHttpClient.getInstance();
		if ( null == httpClient )
		{
			return -3;
		}

		Map<String, String> paramsMap;
		paramsMap = makeQueryUploadTokenParams(context);
		if ( null == paramsMap )
		{
			return -4;
		}

		IMHttpRequest request;
		request = new IMHttpRequest( config );
		String url;
		if (packaging)
		{
			url = IMBaseHelper.getInstance().getNewQueryUploadTokenS3URL();
		}
		else
		{
			url = IMBaseHelper.getInstance().getQueryUploadTokenS3URL();
		}
		request.initialize( 2, url );
		request.putParams(paramsMap);

		int errorCode;
		// Failures report -1000 with the HTTP status when a response exists and -1001 without one.
		// Success-path problems report -2000 for no response, -2001 for an empty body and -2002
		// when the JSON does not map to IMUploadTokenModel.
		errorCode = httpClient.post( request, null, new IMHttpClient.CMHttpEventListener() {
			@Override
			public
			void onCMHttpEventFailed( IMHttpRequest httpRequest, IMHttpResponse httpResponse )
			{
				if ( null == listener )
				{
					return;
				}

				if ( null != httpResponse )
				{
					listener.onIMUploadTokenFailed( -1000, "QUERY-UPLOAD-TOKEN-FAILED", httpResponse.mResponseCode, httpResponse.mResponseMessage );
				}
				else
				{
					listener.onIMUploadTokenFailed( -1001, "QUERY-UPLOAD-TOKEN-FAILED", 0, null );
				}
			}

			@Override
			public
			void onCMHttpEventSuccessed( IMHttpRequest httpRequest, IMHttpResponse httpResponse )
			{
				if ( null == listener )
				{
					return;
				}
				if ( null == httpResponse )
				{
					listener.onIMUploadTokenFailed(-2000, "QUERY-UPLOAD-TOKEN-FAILED", 0, null);
					return;
				}
				String JSONString;
				JSONString = httpResponse.getStringContent();
				if ( null == JSONString || JSONString.isEmpty() )
				{
					listener.onIMUploadTokenFailed(-2001, "QUERY-UPLOAD-TOKEN-FAILED", httpResponse.mResponseCode, httpResponse.mResponseMessage);
					return;
				}

				IMUploadTokenModel model;
				model = IMJsonHelper.modelFromJson( JSONString, IMUploadTokenModel.class );
				if ( null == model )
				{
					listener.onIMUploadTokenFailed(-2002, "QUERY-UPLOAD-TOKEN-FAILED", httpResponse.mResponseCode, httpResponse.mResponseMessage);
					return;
				}

				listener.onIMUploadTokenQuerySuccessed(model);
			}
		} );
		if ( errorCode != 0 )
		{
			return errorCode-1000;
		}
		return 0;
	}

	/**
	 * PUTs the file to uploadData.ful from the token model. Every exit after the connection is set
	 * up releases it. Returns -1 to -3 for missing context or token data, -10 and -11 for
	 * connection setup, the transmitFileToS3 code minus 10000 (so -4 becomes -10004) and -20 for
	 * any status other than 200.
	 */
	public static
	int transmitToS3(IMUploaderContext context)
	{
		if (null == context || context.invalid())
		{
			return -1;
		}
		if ( null == context.mUploadModel )
		{
			return -2;
		}

		IMUploadTokenModel.IMUploadTokenDataModel uploadData = context.mUploadModel.data;
		if ( null == uploadData || uploadData.invalid() )
		{
			return -3;
		}

		int initializeStatus;
		IMHttpConnection httpConnection = new IMHttpConnection();
		String method = "PUT";
		String fileURL = uploadData.ful;


		initializeStatus = httpConnection.initialize( method, fileURL, IM_AMAZON_S3_CONNECT_TIMEOUT, IM_AMAZON_S3_READ_TIMEOUT, true );
		if ( 0 != initializeStatus )
		{
			context.mTransmitError = "INITIALIZE_CONN_FAILED " + initializeStatus;
			httpConnection.release();
			return -10;
		}


		HttpURLConnection connection;
		connection = (HttpURLConnection)httpConnection.getConnection();
		if ( null == connection )
		{
			httpConnection.release();
			return -11;
		}





		int errorCode;
		// The data timestamps span both the body write and the wait for the response status.
		context.mBeginUploadDataTimestamp = System.currentTimeMillis();

		errorCode = transmitFileToS3( connection, context );
		if ( 0 != errorCode )
		{
			httpConnection.release();
			return errorCode - 10000;
		}

		int responseCode;
		responseCode = 0;
		// getResponseCode completes the exchange and reads the status. If it throws, responseCode
		// stays 0, the error text is kept in mTransmitError and the method returns -20.
		try
		{
			responseCode = connection.getResponseCode();
		}
		catch ( IOException exception )
		{
			context.mTransmitError = exception.toString();
			exception.printStackTrace();

		}
		catch ( Exception exception )
		{
			context.mTransmitError = exception.toString();
			exception.printStackTrace();

		}
		catch ( Throwable throwable )
		{
			context.mTransmitError = throwable.toString();
			throwable.printStackTrace();

		}

		context.mEndUploadDataTimestamp = System.currentTimeMillis();
		httpConnection.release();
		// Only exactly 200 counts as success; 201 or 204 also return -20.
		if ( 200 != responseCode )
		{
			return -20;
		}

		return 0;
	}


	/**
	 * Streams the context's file into the connection's output stream. An mFileSize of 0 or less
	 * returns 0 without writing anything. Otherwise it returns -1, -2, -4, -5, -10 or -20 before
	 * copying, and -30 for any copy failure, so the inner copy code is not passed on.
	 */
	private static
	int transmitFileToS3( URLConnection urlConnection, IMUploaderContext context )
	{
		if ( null == urlConnection )
		{
			return -1;
		}
		if (null == context || context.invalid())
		{
			return -2;
		}
		if (context.mFileSize <= 0)
		{
			return 0;
		}

		File file;
		file = new File( context.mLocalFileName );
		if ( !file.exists() || !file.isFile() )
		{
			return -4;
		}

		// The length must still equal the size sent with the token request; a file that grew or
		// shrank in between returns -5.
		if ( context.mFileSize != file.length() )
		{
			return -5;
		}

		InputStream fileStream;
		fileStream = null;
		try
		{
			fileStream = new FileInputStream( file );
		}
		catch ( FileNotFoundException exception )
		{
			context.mTransmitError = exception.toString();
			exception.printStackTrace();

		}
		catch ( Exception exception )
		{
			context.mTransmitError = exception.toString();
			exception.printStackTrace();

		}
		catch ( Throwable throwable )
		{
			context.mTransmitError = throwable.toString();
			throwable.printStackTrace();
		}

		if ( null == fileStream )
		{
			return -10;
		}

		OutputStream urlStream;
		urlStream = null;
		try
		{
			urlStream = urlConnection.getOutputStream();
		}
		catch ( IOException exception )
		{
			context.mTransmitError = exception.toString();
			exception.printStackTrace();

		}
		catch ( Exception exception )
		{
			context.mTransmitError = exception.toString();
			exception.printStackTrace();

		}
		catch ( Throwable throwable )
		{
			context.mTransmitError = throwable.toString();
			throwable.printStackTrace();

		}

		// The already opened file stream is closed before returning so the descriptor is not left
		// open.
		if ( null == urlStream )
		{
			try
			{
				fileStream.close();
			}
			catch ( IOException exception )
			{
				exception.printStackTrace();

			}
			catch ( Exception exception )
			{
				exception.printStackTrace();

			}
			catch ( Throwable throwable )
			{
				throwable.printStackTrace();

			}
			return -20;
		}

		int errorCode;
		errorCode = transmitStreamToS3( fileStream, urlStream, context );

		// Both streams are closed whether or not the copy succeeded. Closing the output stream
		// ends the request body before transmitToS3 asks for the status.
		try
		{
			fileStream.close();
		}
		catch ( IOException exception )
		{
			exception.printStackTrace();
		}
		catch ( Exception exception )
		{
			exception.printStackTrace();
		}
		catch ( Throwable throwable )
		{
			throwable.printStackTrace();
		}
		try
		{
			urlStream.close();
		}
		catch ( IOException exception )
		{
			exception.printStackTrace();
		}
		catch ( Exception exception )
		{
			exception.printStackTrace();
		}
		catch ( Throwable throwable )
		{
			throwable.printStackTrace();
		}
		if ( 0 != errorCode )
		{
			return -30;
		}
		return 0;
	}

	/**
	 * Copies in 40960-byte chunks until mCompleted reaches mFileSize, adding each chunk to
	 * mCompleted and calling callbackProgress. A 100000-byte file is read as 40960, 40960 and
	 * 18080 bytes, which gives three progress calls. End of stream or an exception stops the loop
	 * early, and context.isCompleted() decides the result.
	 */
	private static
	int transmitStreamToS3(InputStream inputStream, OutputStream outputStream, IMUploaderContext context)
	{
		if ( null == inputStream || null == outputStream )
		{
			return -1;
		}
		if (null == context || context.invalid())
		{
			return -2;
		}
		if (context.mFileSize <= 0)
		{
			return 0;
		}

		context.mCompleted = 0;
		byte[] newBuffer;
		newBuffer = new byte[40 * 1024];
		while ( context.mCompleted < context.mFileSize )
		{
			int readDataSize;
			try
			{
				readDataSize = inputStream.read( newBuffer );
				if ( -1 == readDataSize )
				{
					break;
				}
				// A zero-length read adds nothing and reports no progress; the loop simply reads
				// again.
				if ( 0 == readDataSize )
				{
					continue;
				}

				outputStream.write( newBuffer, 0, readDataSize );
			}
			catch ( IOException exception )
			{
				context.mTransmitError = exception.toString();
				exception.printStackTrace();
				break;
			}
			catch ( Exception exception )
			{
				context.mTransmitError = exception.toString();
				exception.printStackTrace();
				break;
			}
			catch ( Throwable throwable )
			{
				context.mTransmitError = throwable.toString();
				throwable.printStackTrace();
				break;
			}
			// This line is reached only after a successful write, because every exception path
			// breaks out first.
			context.mCompleted += readDataSize;
			context.callbackProgress();
		}

		if ( !context.isCompleted() )
		{
			return -10;
		}

		return 0;
	}
}
