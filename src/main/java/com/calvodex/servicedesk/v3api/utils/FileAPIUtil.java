package com.calvodex.servicedesk.v3api.utils;

import java.util.regex.Pattern;

/**
 * The files of the v3 API that belong to no record (SdpAuthenticationProviderImpl lets a GET of one with its key through).
 */
public class FileAPIUtil
{
	/** /api/v3/files/<id>, beside /api/v3/attachments/<id> of AttachmentAPIUtil. */
	public static final Pattern MISCELLANEOUS_FILE_URL_PATTERN = Pattern.compile("/api/v3/files/[0-9]+");
}
