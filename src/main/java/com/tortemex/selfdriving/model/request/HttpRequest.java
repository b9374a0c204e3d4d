/*
 * Runs one HTTP exchange for a subclass and turns the reply text into a result item. doRequest
 * takes getRequestURL, removes query pairs whose names the subclass also sends, and opens a
 * ProxyHttpClient. It sends a POST or GET with the subclass's params and headers and returns the
 * body, gunzipped when the server marks it gzip, or null for a non-200 status. parseData then
 * fills an item of the class given to setAutoParseItem, or asks parseDataByHand, and hands the
 * item to handleResult. Subclasses supply the URL, params, headers and these parsing hooks.
 */
package com.tortemex.selfdriving.model.request;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.tortemex.selfdriving.model.Cache;
import com.tortemex.selfdriving.model.ParseDataException;
import com.tortemex.selfdriving.model.RequestException;
import com.tortemex.selfdriving.model.item.AbstractRequestItem;
import com.tortemex.selfdriving.net.ProxyHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * 用来执行网络请求的Http方式的HTTPRequest
 *
 */
public class HttpRequest extends BaseRequest {

	/**
	 * 请求网络的时候，带的请求参数
	 */
	public static class HttpRequestParams {
		/**
		 * 请求的方式，POST还是GET
		 */
		public enum RequestType {
			POST, GET
		}

		/**
		 * 请求的方式，默认为POST
		 */
		public RequestType requestType = sDefaultRequestType;

		/**
		 * 编码，默认为UTF-8
		 */
		public String encoding = sDefaultEncoding;
	}

	public static final String sDefaultEncoding = "UTF-8";

	private static final HttpRequestParams.RequestType sDefaultRequestType = HttpRequestParams.RequestType.POST;

	/**
	 * 请求的参数
	 */
	private HttpRequest.HttpRequestParams mRequestParams = null;

	/**
	 * 自动解析的对象
	 */
	private Class<? extends AbstractRequestItem> mAutoParseItemClass = null;

	protected Context mContext;

	public HttpRequest() {

	}

	/**
	 * 构建一个request的对象
	 * 
	 * @param context
	 * @param handler
	 * @param cache
	 */
	public HttpRequest(Context context, Handler handler, Cache cache) {
		super(handler, cache);
		this.mContext = context;
		this.mRequestParams = new HttpRequest.HttpRequestParams();
	}

	public HttpRequest(Context context, Handler handler, Cache cache, HttpRequestParams param) {
		super(handler, cache);
		this.mContext = context;
		this.mRequestParams = param;
	}

	public HttpRequest(Handler handler) {
		super(handler);
	}

	public HttpRequest(Context context, Handler handler) {
		super(handler, null);
		this.mContext = context;
		this.mRequestParams = new HttpRequest.HttpRequestParams();
	}

	/**
	 * 设定参数
	 * 
	 * @param param
	 */
	public void setRequestParams(HttpRequestParams param) {
		this.mRequestParams = param;
	}

	/**
	 * 设定自动解析的对象
	 * 
	 * @param clazz
	 */
	public void setAutoParseItem(Class<? extends AbstractRequestItem> clazz) {
		this.mAutoParseItemClass = clazz;
	}

	@Override
	public void parseData(Object data) throws ParseDataException {
		// A null body, such as the one doHttpRequest returns for a non-200 status, is rejected
		// here.
		if (data == null || !(data instanceof String)) {
			throw new ParseDataException("data is null");
		}

		// 自动解析
		if (canAutoParseData()) {
			// Auto parsing is used only when getInstance yields an item; a null falls through to
			// parseDataByHand, whose default throws, so subclasses without an auto-parse class
			// must override it.
			final AbstractRequestItem item = AbstractRequestItem.getInstance(mAutoParseItemClass);
			if (item != null) {
				item.parseData(data);
				handleResult(item);
				return;
			}
		}

		// 手动解析
		final AbstractRequestItem item = parseDataByHand(data);

		handleResult(item);

	}

	/**
	 * 是否能自动解析结果
	 */
	private boolean canAutoParseData() {
		return mAutoParseItemClass != null;
	}

	@Override
	public Object doRequest() throws RequestException {
		// Built outside the try, so an exception from getRequestURL, the subclass param hooks or
		// filterParams reaches the caller as is rather than as RequestException.
		String adjustedUrl = getAdjustedURL(getRequestURL());
		Log.d("request", "request adjusted Url : " + adjustedUrl);
		ProxyHttpClient client = null;
		try {
			client = new ProxyHttpClient(mContext);
			return doHttpRequest(client, adjustedUrl, mRequestParams);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RequestException("request error");
		} finally {
			if (null != client)
				client.close();
		}
	}

	private String doHttpRequest(ProxyHttpClient client, String url, HttpRequestParams params)
			throws ClientProtocolException, IOException {
		HttpUriRequest request = createUriRequest(url, mRequestParams);
		if (request == null)
			throw new IllegalArgumentException("request create fail");
		// 增加HTTPHeader
		List<NameValuePair> headers = getRequestHeaders();
		// setHeader replaces an earlier header of the same name, so a repeated name keeps only its
		// last value.
		if (headers != null && !headers.isEmpty()) {
			for (NameValuePair nvp : headers) {
				request.setHeader(nvp.getName(), nvp.getValue());
			}
		}
		HttpResponse response = client.execute(request);
		String returnStr = null;
		int statuCode = response.getStatusLine().getStatusCode();
		Log.d("request", "doHttpRequest status Code == " + statuCode);
		if (statuCode == HttpStatus.SC_OK) {
			boolean bIsGzip = false;
			// Gzip is detected only from the entity's Content-Encoding elements, matched without
			// case, e.g. "GZIP" or "deflate, gzip".
			Header xgzip = response.getEntity().getContentEncoding();
			if (xgzip != null) {
				HeaderElement[] codecs = xgzip.getElements();
				for (HeaderElement e : codecs) {
					if (e.getName().equalsIgnoreCase("gzip")) {
						bIsGzip = true;
						break;
					}
				}
			}
			if (bIsGzip) {
				GZIPInputStream gin = null;
				BufferedReader buffer = null;
				try {
					gin = new GZIPInputStream(response.getEntity().getContent());
					// The reader uses the platform default charset, not params.encoding, and lines
					// are appended with no separator, so line breaks in the body are dropped.
					buffer = new BufferedReader(new InputStreamReader(gin));
					StringBuffer bufferStr = new StringBuffer();
					for (;;) {
						String subStr = buffer.readLine();
						if (subStr == null)
							break;
						bufferStr.append(subStr);
					}

					returnStr = bufferStr.toString();
				} finally {
					// Closing the reader also closes the wrapped gzip stream; closing gin again
					// covers the case where the reader was never created.
					if (buffer != null)
						buffer.close();
					if (gin != null)
						gin.close();
				}

			} else {
				returnStr = EntityUtils.toString(response.getEntity());
			}
		} else {
			// A non-200 status is not thrown as an error here: it is only logged and the method
			// returns null.
			Log.d("request", "doHttpRequest status Code not " + HttpStatus.SC_OK);
		}
		return returnStr;
	}

	/**
	 * 创建请求
	 * 
	 * @param url
	 * @param params
	 * @throws UnsupportedEncodingException
	 */
	private HttpUriRequest createUriRequest(String url, HttpRequestParams params)
			throws UnsupportedEncodingException {
		HttpUriRequest request = null;

		// A requestType of neither POST nor GET leaves request null, which doHttpRequest turns
		// into IllegalArgumentException.
		if (params.requestType == HttpRequestParams.RequestType.POST) {
			request = new HttpPost(url);

			// POST sends every param form-encoded in the body using params.encoding; getAllParams
			// runs again here, so the subclass param hooks are called twice per request.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(getAllParams(), params.encoding);
			((HttpPost) request).setEntity(entity);

		} else if (params.requestType == HttpRequestParams.RequestType.GET) {
			StringBuffer paramsBuffer = new StringBuffer();
			if (url.indexOf('?') < 0) {
				url = url + '?';
			}

			List<NameValuePair> allParams = getAllParams();
			if (allParams != null && !allParams.isEmpty()) {
				for (NameValuePair nvp : allParams) {
					if (paramsBuffer.length() != 0) {
						paramsBuffer.append("&");
					}
					paramsBuffer.append(nvp.getName()).append("=").append(nvp.getValue());
				}
			}

			request = new HttpGet(url + paramsBuffer.toString());
		}
		return request;
	}

	/**
	 * 为避免重复添加重复的参数，将URL后的参数进行过滤(若有重复的参数，默认覆盖原来的)
	 * 
	 * @param requestUrl
	 */
	private String getAdjustedURL(String requestUrl) {
		List<NameValuePair> allParams = getAllParams();
		return filterParams(requestUrl, allParams);
	}

	/**
	 * 请求参数与附加参数的合集
	 */
	private List<NameValuePair> getAllParams() {
		// Request params come before extra params, which fixes the order of the form body and the
		// GET query; a name in both lists is sent twice.
		List<NameValuePair> allParams = new LinkedList<NameValuePair>();

		List<NameValuePair> params = getRequestParams();
		if (params != null && !params.isEmpty()) {
			allParams.addAll(params);
		}

		params = getExtraParams();
		if (params != null && !params.isEmpty()) {
			allParams.addAll(params);
		}
		// 只记录参数名，避免密码等参数值进入日志
		List<String> paramNames = new LinkedList<String>();
		for (NameValuePair nvp : allParams) {
			paramNames.add(nvp.getName());
		}
		Log.d("request", "all params : " + paramNames);
		return allParams;
	}

	/**
	 * 过滤掉参数在 字符串 中的重复参数，选择以新的为主
	 * <p />
	 * 即如果在 URL 中， aaa=>bbb 则保留新的，当做 aaa=>ccc 处理好了(如果有的话）
	 * 
	 * @param orginalUrl
	 *            原始URL
	 * @param nvps
	 *            传递的参数
	 * @return 过滤掉重复参数的URL
	 */
	private String filterParams(String orginalUrl, List<NameValuePair> nvps) {
		if (nvps != null && !nvps.isEmpty()) {
			for (NameValuePair nvp : nvps) {
				Pattern p = Pattern.compile("[\\?\\&]" + nvp.getName() + "\\=[^\\&\\?]*");
				Matcher m = p.matcher(orginalUrl);
				if (m.find()) {
					// When the match opens the query, the '?' is put back so the remaining pairs
					// still follow one.
					if (m.group().startsWith("?")) {
						orginalUrl = m.replaceAll("?");
					} else {
						orginalUrl = m.replaceAll("");
					}
				}
			}
		}
		if (orginalUrl.length() < "http://".length()
				|| !"http://".equalsIgnoreCase(orginalUrl.substring(0, "http://".length()))) {
			orginalUrl = "http://" + orginalUrl;
		}
		return orginalUrl;
	}

	/**
	 * 请求参数
	 */
	protected List<NameValuePair> getRequestParams() {
		return null;
	}

	/**
	 * 附加参数(除公共参数外)
	 */
	protected List<NameValuePair> getExtraParams() {
		return null;
	}

	/**
	 * 请求的Header参数
	 */
	protected List<NameValuePair> getRequestHeaders() {
		return null;
	}

	/**
	 * 子类重写。若子类不能使用自动解析的话，则需要手动解析结果
	 * 
	 * @param data
	 * @throws ParseDataException
	 */
	protected AbstractRequestItem parseDataByHand(Object data) throws ParseDataException {
		throw new ParseDataException("child class should override parseDataByHand func");
	}

	/**
	 * 处理结果
	 * 
	 * @param item
	 * @throws ParseDataException
	 */
	protected void handleResult(AbstractRequestItem item) throws ParseDataException {

	}

	/**
	 * 子类返回请求的URL
	 */
	protected String getRequestURL() {
		// This default null makes filterParams throw NullPointerException, so every subclass must
		// override it.
		return null;
	}

}
