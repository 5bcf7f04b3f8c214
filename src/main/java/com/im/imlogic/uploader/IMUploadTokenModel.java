/*
 * The token answer. invalid() rejects it when the code is not 200, the data is missing, or the PUT
 * or download URL is empty.
 */
package com.im.imlogic.uploader;

/**
 * Gson model of the upload-token answer: {"code":200,"msg":"..","data":{"ful":"<PUT url>","fdl":"<download url>"}}.
 */
public
class IMUploadTokenModel
{
	public int code;
	public String msg;
	public IMUploadTokenDataModel data;

	public static
	class IMUploadTokenDataModel
	{
		/**
		 * The URL the file is PUT to.
		 */
		public String ful;
		/**
		 * The URL the file is downloaded from afterwards.
		 */
		public String fdl;

		public
		boolean invalid()
		{
			return null == ful || ful.isEmpty() || null == fdl || fdl.isEmpty();
		}
	}

	public
	boolean invalid()
	{
		// For example, code 200 with data holding an empty fdl is still invalid.
		return 200 != code || null == data || data.invalid();
	}
}
