/*
 * Turns a work item's params into a bitmap. Local items are decoded straight from their path. Net
 * items are downloaded into their storage path only when that file is absent, with start,
 * progress, storage, finish or failure calls to the item's listener, and then decoded from that
 * file at the requested size.
 */
package com.tortemex.selfdriving.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.tortemex.selfdriving.utils.ImageWorker.ImageWorkCustomer.CUSTOMER_TYPE;
import com.tortemex.selfdriving.utils.ImageWorker.ImageWorkCustomer.ImageWorkCustomerInterface;
import com.tortemex.selfdriving.utils.ImageWorker.ImageWorkCustomer.ImageWorkCustomerParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads local pictures from their files, and net pictures by downloading them once to their
 * storage path.
 */
public class ImageFetcher extends ImageWorker {

	public ImageFetcher(Context context) {
		super(context);
	}

	@Override
	protected Bitmap processBitmap(ImageWorkCustomerParams params) {
		if (params.customerType == CUSTOMER_TYPE.LOCAL) {
			return params.localPath == null ? null
					: ImageUtils.decodeSampledBitmapFromFile(params.localPath, params.mReqWidth, params.mReqHeight);
		}
		ImageWorkCustomerInterface listener = params.mImageWorkCustomerInterface;
		File file = new File(params.storagePath);
		// An existing file is reused, so each address is downloaded once per storage path.
		if (!file.exists()) {
			if (listener != null) {
				listener.onProcessStart(params.customerKey);
			}
			if (!download(params, file)) {
				// A failed download can leave a partial file; it is deleted so the next request
				// downloads again instead of decoding a broken file.
				file.delete();
				if (listener != null) {
					listener.onProcessFailed(params.customerKey);
				}
				return null;
			}
			if (listener != null) {
				listener.onStorageFinish(params.customerKey, params.storagePath);
				listener.onProcessFinish(params.customerKey);
			}
		}
		return ImageUtils.decodeSampledBitmapFromFile(params.storagePath, params.mReqWidth, params.mReqHeight);
	}

	private boolean download(ImageWorkCustomerParams params, File file) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(params.netAddress).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// getContentLength gives -1 when the size is unknown, and then no progress is
			// reported.
			long total = connection.getContentLength();
			file.getParentFile().mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
					done += n;
					if (total > 0 && params.mImageWorkCustomerInterface != null) {
						// Percent of bytes done. For example, 4096 of 16384 bytes gives 25.
						params.mImageWorkCustomerInterface.onProcessProgress(params.customerKey, (int) (done * 100 / total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
