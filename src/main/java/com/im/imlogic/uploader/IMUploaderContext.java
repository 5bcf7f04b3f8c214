/*
 * The shared state of one upload, passed to every listener call. Callers fill the request fields;
 * the uploader adds the token model, progress and timestamps; and the callback methods relay each
 * outcome to mListener.
 */
package com.im.imlogic.uploader;

import java.io.File;

/**
 * The state of one upload: what is sent, the token answer, progress, phase timestamps, and the
 * listener its outcome goes to.
 */
public
class IMUploaderContext
{
	public String mUserID;
	public String mAppID;
	public String mAppKey;
	public String mServiceName;
	public String mFileType;
	public String mFileSuffix;
	public String mLocalFileName;
	public String mLocalFileMD5;
	/**
	 * Delete mLocalFileName (a temporary copy) once the upload succeeded or failed.
	 */
	public boolean mDeleteOnDone;
	public long mFileSize;
	public long mCompleted;
	public IMUploadTokenModel mUploadModel;
	public String mTransmitError;
	public IMUploadListener mListener;

	public long mBeginQueryTokenTimestamp;
	public long mEndQueryTokenTimestamp;
	public long mBeginUploadTimestamp;
	public long mEndUploadTimestamp;
	public long mBeginUploadDataTimestamp;
	public long mEndUploadDataTimestamp;

	public
	boolean invalid()
	{
		// Only these six fields must be non-empty; mAppID and mAppKey are not checked.
		return isEmpty( mUserID ) || isEmpty( mServiceName ) || isEmpty( mFileType ) || isEmpty( mFileSuffix )
				|| isEmpty( mLocalFileName ) || isEmpty( mLocalFileMD5 );
	}

	public
	boolean isCompleted()
	{
		// A zero-byte file counts as completed from the start, since 0 >= 0.
		return mCompleted >= mFileSize;
	}

	public
	void callbackProgress()
	{
		// The listener is read once into a local, so a concurrent change of mListener can't clear
		// it between the check and the call.
		IMUploadListener listener = mListener;
		if ( null != listener )
		{
			listener.onIMUploadProgress( this );
		}
	}

	public
	void callbackSuccessed()
	{
		// The temporary copy is deleted before the listener runs. When mDeleteOnDone is set, a
		// listener can no longer read mLocalFileName.
		deleteIfDone();
		IMUploadListener listener = mListener;
		if ( null != listener )
		{
			listener.onIMUploadSuccessed( this );
		}
	}

	public
	void callbackFailed( int errorCode, String errorTag, int statusCode, String statusMessage )
	{
		deleteIfDone();
		IMUploadListener listener = mListener;
		if ( null != listener )
		{
			listener.onIMUploadFailed( this, errorCode, errorTag, statusCode, statusMessage );
		}
	}

	private
	void deleteIfDone()
	{
		if ( mDeleteOnDone && null != mLocalFileName )
		{
			try
			{
				new File( mLocalFileName ).delete();
			}
			catch ( Exception exception )
			{
				exception.printStackTrace();
			}
			catch ( Throwable throwable )
			{
				throwable.printStackTrace();
			}
		}
	}

	private static
	boolean isEmpty( String s )
	{
		return null == s || s.isEmpty();
	}
}
