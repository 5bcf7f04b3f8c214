/*
 * The callback contract for an upload-token query, answered once with either a failure or a
 * success.
 */
package com.im.imlogic.uploader;

/**
 * Outcome of an upload-token query; on success the object is the IMUploadTokenModel.
 */
public
interface IMUploadTokenListener
{
	void onIMUploadTokenFailed( int errorCode, String errorTag, int statusCode, String statusMessage );

	void onIMUploadTokenQuerySuccessed( Object object );
}
