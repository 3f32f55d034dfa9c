package com.calvodex.fileupload.action;

import com.adventnet.iam.security.UploadedFileItem;

import javax.servlet.http.HttpServletRequest;

public class RequestParser
{
    private static String fileParameterName = "qqfile";
    private Long uploadItemSize = 0L;
    private String filename;
    private UploadedFileItem uploadedFileItem;

    private RequestParser() {
    }

    /**
     * Builds a RequestParser from the multipart parser's uploaded file if there is one,
     * otherwise from the "qqfile" request parameter.
     *
     * @param request The servlet request
     * @param multipartUploadParser MultipartUploadParser request parser
     * @return an instance of RequestParser
     */
    static RequestParser getInstance(HttpServletRequest request,
            MultipartUploadParser multipartUploadParser) throws Exception
    {
        RequestParser requestParser = new RequestParser();
        if (multipartUploadParser != null && multipartUploadParser.getFile()!= null){
            requestParser.uploadedFileItem = multipartUploadParser.getFile();
            requestParser.uploadItemSize = requestParser.uploadedFileItem.getFileSize();
            requestParser.filename = requestParser.uploadedFileItem.getFileName();
        } else {
            requestParser.filename = request.getParameter(fileParameterName);
        }

        return requestParser;
    }


    public String getFilename(){
        return filename;
    }

    public UploadedFileItem getUploadedFileItem(){
        return uploadedFileItem;
    }

}
