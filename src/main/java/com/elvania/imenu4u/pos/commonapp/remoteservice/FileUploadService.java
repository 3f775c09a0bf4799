/*
 * Sends one multipart/form-data POST to the app's request-processor URL (action a1011 plus the
 * caller's sub-action), carrying the given form fields and one image part named CAPTURED_IMAGE,
 * and parses the server's reply with CloudRespSAXParser into a ResponseVO. The body is written in
 * a fixed order: all part headers as one text block, then the image bytes, then the closing
 * boundary. The image bytes come from the given file, or from the byteData field when no file is
 * passed. Any failure becomes an ApplicationException with a generic message, and the streams and
 * connection are released in finally.
 */
package com.elvania.imenu4u.pos.commonapp.remoteservice;

import android.content.Context;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.parser.CloudRespSAXParser;
import com.elvania.imenu4u.pos.commonapp.common.service.ServerCommunicationService;
import com.elvania.imenu4u.pos.commonapp.common.vo.ResponseVO;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;

public class FileUploadService extends ServerCommunicationService {

	private static final String CLASS_ID = "FileUploadService: ";
	
	public FileUploadService(Context context) {
		super(context);
	}

	/**
	 * With these values, each separator line is "--*****\r\n" and the final one is
	 * "--*****--\r\n".
	 */
	private static final String TWO_HYPHENS = "--";
	private static final String BOUNDARY = "*****";
	private static final String LINE_END = "\r\n";

	/**
	 * When uploadFile is null, these bytes are sent as the image content, so they must be assigned
	 * before such a call.
	 */
	byte[] byteData;

	public ResponseVO uploadFile(File uploadFile, Map<String, String> uploadData, String subAction) throws ApplicationException{
		ResponseVO respVO = null;
		HttpURLConnection uc = null;
		FileInputStream fis = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			StringBuffer postInputFormat = new StringBuffer();
			
			respVO = new ResponseVO();
			String strURL = AndroidAppUtil.getAppRequestProcessorURL(context)
					+ "_action=a1011&_subAction=" + subAction;
			URL url = new URL(strURL);
			uc = ( HttpURLConnection )url.openConnection();
			uc.setDoInput( true );
			uc.setDoOutput( true );
			uc.setUseCaches(false);
			uc.setRequestMethod("POST");
			uc.setRequestProperty("ENCTYPE", "multipart/form-data");
			uc.setRequestProperty("Connection", "Keep-Alive");
			// This boundary has to match the separators written into the body, or the server
			// cannot split the parts.
			uc.setRequestProperty("Content-Type", "multipart/form-data;boundary="+BOUNDARY);
			uc.setRequestProperty("facilityId", String.valueOf(RestoAppCache.getAppConfig(context).getFacilityId()));
			// Waits at most 10 seconds to connect.
			uc.setConnectTimeout(10000);

			os = uc.getOutputStream();
			// The opening separator goes before the first part, and each part that follows ends
			// with its own separator.
			postInputFormat.append( TWO_HYPHENS + BOUNDARY + LINE_END );

			if(uploadData != null){
				Set<String> keys = uploadData.keySet();
				// Each entry becomes one part: its disposition header, a blank line, the trimmed
				// value, then a separator. For {"table":"5"} this writes name="table", a blank
				// line, "5", then "--*****".
				for(String key: keys){
					key = AppUtil.trim(key);
					String value =  AppUtil.trim(uploadData.get(key));
					postInputFormat.append( "Content-Disposition: form-data; name=\"" + key +
							"\"" + LINE_END);
					postInputFormat.append( LINE_END);
					postInputFormat.append( value ).append( LINE_END);
					postInputFormat.append( TWO_HYPHENS + BOUNDARY + LINE_END );
				}
			}

			// The image part's filename comes from the file, or from the "fileName" entry of
			// uploadData when no file is given.
			if(uploadFile != null){
				postInputFormat.append( "Content-Disposition: form-data; name=\"" + 
						"CAPTURED_IMAGE" + "\";" +" filename=\"" + uploadFile.getName() +"\"" + LINE_END );
				postInputFormat.append( "Content-Type: " + "image/jpg"  + LINE_END );
				postInputFormat.append( LINE_END);
			}else{
				postInputFormat.append( "Content-Disposition: form-data; name=\"" + 
						"CAPTURED_IMAGE" + "\";" +" filename=\"" +uploadData.get("fileName") +"\"" + LINE_END );
				postInputFormat.append( "Content-Type: " + "image/jpg"  + LINE_END );
				postInputFormat.append( LINE_END);
			}
			
			// The header text is encoded with the platform default charset.
			os.write( postInputFormat.toString().getBytes());
			
			if(uploadFile != null){
				fis = new FileInputStream(uploadFile);
			}else{
				os.write(byteData);
			}

			// The file is copied in chunks of up to 1024 bytes, sized by available(). A 2500-byte
			// file goes out as 1024, 1024 and 452 bytes. When available() reaches 0, the read asks
			// for 0 bytes and the loop ends.
			if(fis != null){
				//upload file data
				int bytesAvailable = fis.available();
				int maxBufferSize = 1024;
				int bufferSize = Math.min( bytesAvailable, maxBufferSize );
				byte[] buffer = new byte[bufferSize];

				int bytesRead = fis.read( buffer, 0, bufferSize );
				while( bytesRead > 0 ){
					os.write( buffer, 0, bufferSize );
					bytesAvailable = fis.available();
					bufferSize = Math.min( bytesAvailable, maxBufferSize );
					bytesRead = fis.read( buffer, 0, bufferSize );
				}
			}

			// The CRLF ends the image data before the closing separator.
			os.write(LINE_END.getBytes());
			os.write( ( TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END ).getBytes());

			is = uc.getInputStream();

			// Calling getInputStream sends the request and waits for the reply, which is then
			// parsed into respVO.
			if(is != null)
			{			
				CloudRespSAXParser cloudRespSAXParser = new CloudRespSAXParser(is,respVO);
				cloudRespSAXParser.parseDocument();
			}			
		} catch (Exception e) {
			// Every exception, including errors from parsing, is reported to the caller with the
			// same generic message. The real cause only reaches the log.
			respVO.addError("Error occured while uploading file.Please try again");
			AppLoggingUtility.logError(context, "Upload File Error: "+e.getMessage());
			throw new ApplicationException(respVO.getErrorMessage());
		} finally {
			// Errors while closing are ignored, so they cannot replace the returned result or the
			// exception already thrown.
			try{
				if(fis != null){
					fis.close();
				}
				if(is != null){
					is.close();
				}
				if(os != null){
					os.flush();
					os.close();
				}
				if(uc != null){
					uc.disconnect();
				}

			}catch (Exception e) {}
			System.gc();

		}		
		return respVO;
	}
}
