/*
 * The callback contract for one upload. The context passed in carries progress, the token answer
 * and the phase timestamps.
 */
package com.im.imlogic.uploader;

/**
 * Progress and outcome of one upload started by IMUploaderHelper.
 */
public
interface IMUploadListener
{
	void onIMUploadProgress( IMUploaderContext ctx );

	void onIMUploadSuccessed( IMUploaderContext ctx );

	void onIMUploadFailed( IMUploaderContext ctx, int errCode, String errMsg, int responseCode, String responseErrMsg );
}
