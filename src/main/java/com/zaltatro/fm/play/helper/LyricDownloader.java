/*
 * Fetches a lyric file with a GET request to the given url and writes the bytes under savePath,
 * choosing a .krc or .lrc extension from the first three bytes. download() runs the request
 * through NetworkClient, takes the bytes the response handler holds and returns filePath. filePath
 * stays unset, which is null on a new instance, when the data is missing or too short.
 */
package com.zaltatro.fm.play.helper;

import com.zaltatro.common.network.NetworkClient;
import com.zaltatro.common.network.HttpProtocol;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.fm.common.BaseRequest;
import com.zaltatro.fm.common.BaseResponseHandler;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class LyricDownloader {
	
	private String url;
	private String fileName;
	private String savePath;
	private String filePath;
	
	public LyricDownloader(String url,String fileName,String savePath) {
		this.fileName=fileName;
		this.url=url;
		this.savePath=savePath;
	}
	
	class LyricResponse extends BaseResponseHandler<Object> {

		private byte[] data;
		
		public void setContext(byte[] data) {
			this.data = data;
		}

		@Override
		public void getResponseData(Object response) {
		}
		
		public byte[] getData() {
			return data;
		}

		public HttpProtocol.ResponseType getResponseType() {
			return HttpProtocol.ResponseType.BYTES;
		}

		public void onHeaderException(int netException, String url, int statusCode,
				Header[] headers) {
			
		}

		public void onContentException(int netException, String url, int statusCode, byte[] content) {
		}
		
	}
	
	class LyricRequest extends BaseRequest {

		public String getUrl() {
			return LyricDownloader.this.url;
		}

		public String getRequestType() {
			return "GET";
		}

		public HttpEntity getPostRequestEntity() {
			return null;
		}

		public String getRequestModuleName() {
			return null;
		}
		
	}
	
	public String download() throws Exception {
		
		LyricRequest request = new LyricRequest();
		LyricResponse response = new LyricResponse();
		
		NetworkClient.getInstance().request(request, response);

		byte[] data=response.getData();
		
		this.saveLyric(data);
		
		return filePath;
	}
	
	private void saveLyric(byte[] buffer) {

		boolean isSaveable = prepareFilePath(buffer);
		
		if(isSaveable) {
			FileUtil.createFile(filePath, 1);
			// 将歌词写入文档
			FileUtil.writeFile(filePath, buffer);
		}
	}
	
	private boolean prepareFilePath(byte[] buffer) {
		
		boolean saveable = false;
		
		// The data must be longer than the 3-byte header; null, empty or exactly 3-byte data
		// leaves filePath unchanged, and nothing is written.
		if(buffer!=null&&buffer.length>"krc".getBytes().length) {
			
			// Get header
			byte[] header = new byte[3];
			System.arraycopy(buffer, 0, header, 0, header.length);
			String headStr = new String(header);
			
			if ("krc".equals(headStr)) {
				// savePath is joined without a separator, so it must end with one. For example,
				// savePath "/sdcard/lyrics/" and fileName "a" give "/sdcard/lyrics/a.krc" when the
				// data starts with krc, and "/sdcard/lyrics/a.lrc" otherwise.
				filePath = savePath + fileName + ".krc";
			} else {
				filePath = savePath + fileName + ".lrc";
			}
			
			saveable = true;
			
		}
		return saveable;
	}

}
