/*
 * Loads bitmaps into ImageViews off the main thread, trying the memory cache first, then the disk
 * cache, then the subclass's processBitmap. The load methods turn an image item, gallery item or
 * local path into an ImageWorkCustomer that carries a cache key, a local or network source and a
 * requested size, and all of them end in loadImage(ImageWorkCustomer). Each started task is tied
 * to its view through an AsyncDrawable holding a weak reference to it, so a newer request for the
 * same view cancels or supersedes the older one, and only the task still attached may set its
 * result. Background tasks read shared state: the cache, the pause flag guarded by mPauseWorkLock,
 * and the exit-early flag. Caching only applies after addImageCache, and cache init, clear, flush
 * and close run as CacheAsyncTask messages.
 */
package com.tortemex.selfdriving.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import com.tortemex.selfdriving.R;
import com.tortemex.selfdriving.utils.AppUtils.MEDIA_TYPE;
import com.tortemex.selfdriving.utils.GalleryPool.GalleryItem;
import com.tortemex.selfdriving.utils.ImageWorker.ImageWorkCustomer.CUSTOMER_TYPE;
import com.tortemex.selfdriving.utils.ImageWorker.ImageWorkCustomer.ImageWorkCustomerInterface;
import com.tortemex.selfdriving.utils.ImageWorker.ImageWorkCustomer.ImageWorkCustomerParams;

import java.lang.ref.WeakReference;

/**
 * This class wraps up completing some arbitrary long running work when loading a bitmap to an
 * ImageView. It handles things like using a memory and disk cache, running the work in a background
 * thread and setting a placeholder image.
 * 
 */
public abstract class ImageWorker {
	private static final String TAG = "ImageWorker";
	/**
	 * Length of the fade-in transition in milliseconds, passed to
	 * TransitionDrawable.startTransition.
	 */
	private static final int FADE_IN_TIME = 200;
	/**
	 * Message codes that CacheAsyncTask.doInBackground switches on to pick a cache operation.
	 */
	private static final int MESSAGE_CLEAR = 0;
	private static final int MESSAGE_INIT_DISK_CACHE = 1;
	private static final int MESSAGE_FLUSH = 2;
	private static final int MESSAGE_CLOSE = 3;

	/**
	 * Null until an addImageCache call and again after closeCacheInternal; every use checks for
	 * null, so loads without a cache skip both cache lookups and storing.
	 */
	private ImageCache mImageCache;
	private ImageCache.ImageCacheParams mImageCacheParams;
	/**
	 * Bitmap drawn by the AsyncDrawable while a task runs, and used as the background during
	 * fade-in; it stays null unless setLoadingImage was called.
	 */
	private Bitmap mLoadingBitmap;
	private boolean mFadeInBitmap = false;
	/**
	 * When true, running tasks skip the disk cache and processBitmap and drop any result in
	 * onPostExecute.
	 */
	private boolean mExitTasksEarly = false;
	/**
	 * Read and written under mPauseWorkLock; background tasks block in doInBackground while it is
	 * true.
	 */
	protected boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();

	protected Resources mResources;

	/**
	 * Kept to build external cache file paths for network images.
	 */
	private Context mContext;

	protected ImageWorker(Context context) {
		mResources = context.getResources();
		mContext = context;
	}

	/**
	 * Loads the thumbnail of the given image item into the ImageView, falling back to the detail image
	 * when the item has neither a thumbnail path nor a thumbnail URL. A null item only shows the loading
	 * background.
	 * 
	 * @param _imageItem
	 *                The image item to show.
	 * @param _imageView
	 *                The ImageView to bind the image to.
	 */
	public void loadImage(ImagePool.ImageItem _imageItem, ImageView _imageView, int _imgWidth, int _imgHeight,
			ImageWorkCustomerInterface _thumbInterface, ImageWorkCustomerInterface _detailInterface) {
		if (_imageItem == null) {
			_imageView.setBackgroundResource(R.drawable.loading_img);
		} else {
			// The thumbnail wins when both kinds are present; if the item has none of the four
			// values, nothing is loaded and the view keeps whatever it showed before.
			if (_imageItem.hasValue("thumbPath") || _imageItem.hasValue("thumbUrl")) {
				loadThumbImage(_imageItem, _imageView, _imgWidth, _imgHeight, _thumbInterface);
			} else if (_imageItem.hasValue("detailPath") || _imageItem.hasValue("detailUrl")) {
				loadDetailImage(_imageItem, _imageView, _imgWidth, _imgHeight, _detailInterface);
			}
		}
	}
	
	/**
	 * Mirrors loadImage but prefers the detail image over the thumbnail; an item with none of the
	 * four values leaves the view unchanged.
	 */
	public void loadGalleryImage(ImagePool.ImageItem _imageItem, ImageView _imageView, int _imgWidth, int _imgHeight,
			ImageWorkCustomerInterface _thumbInterface,  ImageWorkCustomerInterface _detailInterface) {
		if (_imageItem == null) {
			_imageView.setBackgroundResource(R.drawable.loading_img);
		} else {
			if (_imageItem.hasValue("detailPath") || _imageItem.hasValue("detailUrl")) {
				loadDetailImage(_imageItem, _imageView, _imgWidth, _imgHeight, _detailInterface);
			} else if (_imageItem.hasValue("thumbPath") || _imageItem.hasValue("thumbUrl")) {
				loadThumbImage(_imageItem, _imageView, _imgWidth, _imgHeight, _thumbInterface);
			}
		}
	}
	
	/**
	 * Loads only when the item has a cover URL, keyed by its galleryKey; otherwise the view is
	 * left as it was.
	 */
	public void loadGalleryCoverImageURL(GalleryItem _galleryItem,ImageView _imageView, int _imgWidth, int _imgHeight, ImageWorkCustomerInterface _iImageWorkCustomerInterface) {
		if (_galleryItem.hasValue("galleryCoverUrl")) {
			ImageWorkCustomer customer = new ImageWorkCustomer();
			customer.imageView = _imageView;
			ImageWorkCustomerParams param = customer.getCustomerParams();
			param.customerKey = _galleryItem.getValue("galleryKey");
			param.customerType = CUSTOMER_TYPE.NET;
			param.netAddress = _galleryItem.getValue("galleryCoverUrl");
			// The downloaded cover is stored as "<key>.thumb.jpg" in the thumbnail cache folder,
			// for example key "g1" gives "g1.thumb.jpg".
			param.storagePath = AppUtils.getExternalCacheFilePath(mContext, MEDIA_TYPE.MEDIA_THUMB, param.customerKey + ".thumb.jpg");
			param.setImageWorkCustomerInterface(_iImageWorkCustomerInterface);
			param.mReqWidth = _imgWidth;
			param.mReqHeight = _imgHeight;
			loadImage(customer);
		}
	}

	/**
	 * A local thumbPath is preferred over thumbUrl, and the item's "shakey" value becomes the
	 * cache key; only the network branch attaches the callback interface.
	 */
	public void loadThumbImage(ImagePool.ImageItem _imageItem, ImageView _imageView, int _imgWidth, int _imgHeight,
			ImageWorkCustomerInterface _iImageWorkCustomerInterface) {
		if (_imageItem == null) {
			_imageView.setBackgroundResource(R.drawable.loading_img);
		} else {
			if (_imageItem.hasValue("thumbPath")) {
				ImageWorkCustomer customer = new ImageWorkCustomer();
				customer.imageView = _imageView;
				ImageWorkCustomerParams param = customer.getCustomerParams();
				param.customerKey = _imageItem.getValue("shakey");
				param.customerType = CUSTOMER_TYPE.LOCAL;
				param.localPath = _imageItem.getValue("thumbPath");
				param.mReqWidth = _imgWidth;
				param.mReqHeight = _imgHeight;
				loadImage(customer);
			} else if (_imageItem.hasValue("thumbUrl")) {
				ImageWorkCustomer customer = new ImageWorkCustomer();
				customer.imageView = _imageView;
				ImageWorkCustomerParams param = customer.getCustomerParams();
				param.customerKey = _imageItem.getValue("shakey");
				param.customerType = CUSTOMER_TYPE.NET;
				param.netAddress = _imageItem.getValue("thumbUrl");
				// For key "abc" the thumbnail file is "abc.thumb.jpg" under MEDIA_THUMB, while
				// loadDetailImage stores "abc.jpg" under MEDIA_IMG.
				param.storagePath = AppUtils.getExternalCacheFilePath(mContext, MEDIA_TYPE.MEDIA_THUMB, param.customerKey + ".thumb.jpg");
				param.setImageWorkCustomerInterface(_iImageWorkCustomerInterface);
				param.mReqWidth = _imgWidth;
				param.mReqHeight = _imgHeight;
				loadImage(customer);
			} else {
				// With neither a path nor a URL, only the loading background is set and no task
				// starts.
				Log.d(TAG, "no net and local address");
				_imageView.setBackgroundResource(R.drawable.loading_img);
			}
		}
	}

	/**
	 * Same shape as loadThumbImage, using the detail values; a local detailPath wins over
	 * detailUrl.
	 */
	public void loadDetailImage(ImagePool.ImageItem _imageItem, ImageView _imageView, int _imgWidth, int _imgHeight,
			ImageWorkCustomerInterface _iImageWorkCustomerInterface) {
		if (_imageItem == null) {
			_imageView.setBackgroundResource(R.drawable.loading_img);
		} else {
			if (_imageItem.hasValue("detailPath")) {
				ImageWorkCustomer customer = new ImageWorkCustomer();
				customer.imageView = _imageView;
				ImageWorkCustomerParams param = customer.getCustomerParams();
				param.customerKey = _imageItem.getValue("shakey");
				param.customerType = CUSTOMER_TYPE.LOCAL;
				param.localPath = _imageItem.getValue("detailPath");
				param.mReqWidth = _imgWidth;
				param.mReqHeight = _imgHeight;
				loadImage(customer);
			} else if (_imageItem.hasValue("detailUrl")) {
				ImageWorkCustomer customer = new ImageWorkCustomer();
				customer.imageView = _imageView;
				ImageWorkCustomerParams param = customer.getCustomerParams();
				param.customerKey = _imageItem.getValue("shakey");
				param.customerType = CUSTOMER_TYPE.NET;
				param.netAddress = _imageItem.getValue("detailUrl");
				// Detail images are stored as "<key>.jpg" under MEDIA_IMG, apart from the
				// ".thumb.jpg" thumbnails.
				param.storagePath = AppUtils.getExternalCacheFilePath(mContext, MEDIA_TYPE.MEDIA_IMG, param.customerKey + ".jpg");
				param.setImageWorkCustomerInterface(_iImageWorkCustomerInterface);
				param.mReqWidth = _imgWidth;
				param.mReqHeight = _imgHeight;
				loadImage(customer);
			} else {
				Log.d(TAG, "no net and local address");
				_imageView.setBackgroundResource(R.drawable.loading_img);
			}
		}
	}

	/**
	 * The path itself serves as the cache key, so two calls with the same path share one cached
	 * bitmap; no callback interface is set.
	 */
	public void loadImageLocal(String _localPath, ImageView _imageView, int _imgWidth, int _imgHeight) {
		ImageWorkCustomer customer = new ImageWorkCustomer();
		customer.imageView = _imageView;
		ImageWorkCustomerParams param = customer.getCustomerParams();
		param.customerKey =_localPath;
		param.customerType = CUSTOMER_TYPE.LOCAL;
		param.localPath = _localPath;
		param.mReqWidth = _imgWidth;
		param.mReqHeight = _imgHeight;
		loadImage(customer);
	}
	/**
	 * The customer needs a view, a key and a non-zero width and height, or the call returns
	 * silently; for example a width of 0 leaves the view untouched.
	 */
	public void loadImage(ImageWorkCustomer _customer) {
		if (_customer == null || !_customer.checkValidate())
			return;

		BitmapDrawable value = null;

		if (mImageCache != null) {
			// A memory-cache hit is set at once on the calling thread with no task and no fade.
			value = mImageCache.getBitmapFromMemCache(_customer.imageWorkCustomerParams.customerKey);
		}

		if (value != null) {
			// Bitmap found in memory cache
			_customer.imageView.setImageDrawable(value);
		} else if (cancelPotentialWork(_customer)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(_customer);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mLoadingBitmap, task);
			// The AsyncDrawable must be on the view before the task runs, because the task's
			// getAttachedImageView looks for itself through the view's drawable and skips all work
			// if it is not found.
			_customer.imageView.setImageDrawable(asyncDrawable);

			task.executeOnExecutor(JBAsyncTask.DUAL_THREAD_EXECUTOR);
		}
	}

	/**
	 * Set placeholder bitmap that shows when the the background thread running {@link ImageWorker#loadImage}
	 * is still processing.
	 * 
	 * @param bitmap
	 */
	public void setLoadingImage(Bitmap bitmap) {
		mLoadingBitmap = bitmap;
	}

	/**
	 * Set placeholder bitmap that shows when the the background thread running {@link ImageWorker#loadImage}
	 * is still processing.
	 * 
	 * @param resId
	 */
	public void setLoadingImage(int resId) {
		// Decodes the resource right away on the calling thread.
		mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
	}

	/**
	 * Adds an {@link ImageCache} to this {@link ImageWorker} to handle disk and memory bitmap hold. This
	 * cache will be used to handle all disk and memory bitmap storage.
	 * 
	 * @param fragmentManager
	 * @param cacheParams
	 *                The cache parameters to use for the image cache.
	 */
	public void addImageCache(FragmentManager fragmentManager, String cacheParamsTag,
			ImageCache.ImageCacheParams cacheParams) {
		mImageCacheParams = cacheParams;
		// The cache comes from ImageCache.getInstance under the given tag; the disk cache is then
		// initialised on a background task, so this method returns before that is done.
		mImageCache = ImageCache.getInstance(fragmentManager, cacheParamsTag, mImageCacheParams);
		new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
	}

	/**
	 * Adds an {@link ImageCache} to this {@link ImageWorker} to handle disk and memory bitmap hold. This
	 * cache will be used to handle all disk and memory bitmap storage.
	 * 
	 * @param fragmentManager
	 * @param cacheParams
	 *                The cache parameters to use for the image cache.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCacheParams = cacheParams;
		mImageCache = ImageCache.getInstance(fragmentManager, mImageCacheParams);
		new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
	}

	/**
	 * Adds an {@link ImageCache} to this {@link ImageWorker} to handle disk and memory bitmap hold. This
	 * cache will be used to handle all disk and memory bitmap storage.
	 * 
	 * @param activity
	 * @param diskCacheDirectoryName
	 *                See
	 *                {@link ImageCache.ImageCacheParams#ImageCacheParams(android.content.Context, String)}.
	 */
	public void addImageCache(FragmentActivity activity, String diskCacheDirectoryName) {
		// Builds default cache parameters from the activity and the directory name, then follows
		// the same steps as the other overloads.
		mImageCacheParams = new ImageCache.ImageCacheParams(activity, diskCacheDirectoryName);
		mImageCache = ImageCache.getInstance(activity.getSupportFragmentManager(), mImageCacheParams);
		new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
	}

	/**
	 * If set to true, the image will fade-in once it has been loaded by the background thread.
	 */
	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		// Unpausing wakes any tasks waiting on the pause lock, so they proceed, see the exit flag
		// and finish without doing work.
		setPauseWork(false);
	}

	/**
	 * Subclasses should override this to define any processing work that must happen to produce the
	 * final bitmap. This will be executed in a background thread and be long running. For example, you
	 * could resize a large bitmap here, or pull down an image from the network.
	 * 
	 * @param _customerParams
	 *                The parameters identifying which image to process, as built by the load methods.
	 * @return The processed bitmap
	 */
	protected abstract Bitmap processBitmap(ImageWorkCustomerParams _customerParams);

	/**
	 * @return The {@link ImageCache} object currently being used by this {@link ImageWorker}.
	 */
	protected ImageCache getImageCache() {
		return mImageCache;
	}

	/**
	 * Cancels any pending work attached to the customer's ImageView.
	 * 
	 * @param _customer
	 */
	public static void cancelWork(ImageWorkCustomer _customer) {
		// Only a task still referenced by the view's AsyncDrawable can be found; once the view
		// shows a finished bitmap there is nothing to cancel.
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(_customer.imageView);
		if (bitmapWorkerTask != null) {
			bitmapWorkerTask.cancel(true);
			Log.d(TAG, "cancelWork - cancelled work for " + _customer.imageWorkCustomerParams.customerKey);
		}
	}

	/**
	 * Returns true if the current work has been canceled or if there was no work in progress on this
	 * image view. Returns false if the work in progress deals with the same data. The work is not stopped
	 * in that case.
	 */
	public static boolean cancelPotentialWork(ImageWorkCustomer _customer) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(_customer.imageView);

		// Example: the view runs a task for key "a"; a request for "b" cancels it and returns
		// true, while a new request for "a" returns false and the running task is kept.
		if (bitmapWorkerTask != null) {
			final ImageWorkCustomer bitmapCustomer = bitmapWorkerTask.mCustomer;
			// If bitmapData is not yet set or it differs from the new data
			if (bitmapCustomer == null
					|| !bitmapCustomer.imageWorkCustomerParams.customerKey
							.equals(_customer.imageWorkCustomerParams.customerKey)) {
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
				Log.d(TAG, "cancelPotentialWork - cancelled work for " + bitmapCustomer.imageWorkCustomerParams.customerKey);
			} else {
				// The same work is already in progress
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}
	
	/**
	 * if you are not sure whether it is valid to cancel, you can use the method follow 
	 * @param imageView
	 */
	public static void cancelPotentialWorkForcely(ImageView imageView){
		 // Cancels whatever task the view is bound to, without comparing keys.
		 final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		 if (bitmapWorkerTask != null) {
			 Log.d(TAG, "cancelPotentialWorkForcely");
			 bitmapWorkerTask.cancel(true);
		 }
	}
	
	/**
	 * Only a plain BitmapDrawable is recycled, so a faded-in image held in a TransitionDrawable is
	 * left alone; the view keeps the drawable, so it must get another image before it draws again.
	 */
	public static void recycleBitmap(ImageView imageView){
		if(imageView != null){
			Drawable drawable = imageView.getDrawable();
			Log.d(TAG, "drawable == " + drawable);
			// The loading picture (an AsyncDrawable) is shared by every view, and a bitmap that a
			// memory cache holds is shown again from it: neither is recycled.
			if(drawable != null && drawable instanceof BitmapDrawable && !(drawable instanceof AsyncDrawable)
					&& !ImageCache.inMemCache((BitmapDrawable) drawable)){
				Log.d(TAG, "drawable != null");
				 BitmapDrawable b = (BitmapDrawable)drawable; 
				 Bitmap bitmap = b.getBitmap();
				 if(bitmap != null){
					 Log.d(TAG, "bitmap recycle");
					 bitmap.recycle();
				 }
			}
		}
		
	}

	/**
	 * @param imageView
	 *                Any imageView
	 * @return Retrieve the currently active work task (if any) associated with this imageView. null if
	 *         there is no such task.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		// Returns null for a null view, for any drawable that is not an AsyncDrawable, or when the
		// weakly held task has been collected.
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * The actual AsyncTask that will asynchronously process the image.
	 */
	private class BitmapWorkerTask extends JBAsyncTask<Void, Void, BitmapDrawable> {
		/**
		 * The request this task serves; cancelPotentialWork compares its key with new requests for
		 * the same view.
		 */
		private ImageWorkCustomer mCustomer;

		public BitmapWorkerTask(ImageWorkCustomer _customer) {
			mCustomer = _customer;
		}

		/**
		 * Background processing.
		 */
		@Override
		protected BitmapDrawable doInBackground(Void... params) {
			// Steps run in order: wait while paused, try the disk cache, call processBitmap, wrap
			// the bitmap, store it in the cache, and each fetch first checks again for
			// cancellation, a still-attached view and the exit flag.
			Log.d(TAG, "doInBackground - starting work");

			Bitmap bitmap = null;
			BitmapDrawable bitD = null;
			// Wait here if work is paused and the task is not cancelled
			synchronized (mPauseWorkLock) {
				// The condition is checked again after every wake, and an InterruptedException is
				// swallowed, so only unpausing or cancellation ends the wait.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			// If the image cache is available and this task has not been
			// cancelled by another
			// thread and the ImageView that was originally bound to this task
			// is still bound back
			// to this task and our "exit early" flag is not set then try and
			// fetch the bitmap from
			// the cache
			if (mImageCache != null && !isCancelled() && getAttachedImageView() != null
					&& !mExitTasksEarly) {
				// The disk read is given the requested width and height, so the returned bitmap is
				// sized for this request.
				bitmap = mImageCache.getBitmapFromDiskCache(mCustomer.imageWorkCustomerParams.customerKey,
						mCustomer.imageWorkCustomerParams.mReqWidth, mCustomer.imageWorkCustomerParams.mReqHeight);
			}

			// If the bitmap was not found in the cache and this task has not
			// been cancelled by
			// another thread and the ImageView that was originally bound to
			// this task is still
			// bound back to this task and our "exit early" flag is not set,
			// then call the main
			// process method (as implemented by a subclass)
			if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
				// Reached only on a disk-cache miss; if the subclass returns null, the task
				// returns null and the view keeps its placeholder.
				bitmap = processBitmap(mCustomer.imageWorkCustomerParams);
			}

			// If the bitmap was processed and the image cache is available,
			// then add the processed
			// bitmap to the cache for future use. Note we don't check if the
			// task was cancelled
			// here, if it was, and the thread is still running, we may as well
			// add the processed
			// bitmap to our cache as it might be used again in the future

			if (bitmap != null) {
				// Before Honeycomb the bitmap is wrapped in a RecyclingBitmapDrawable; newer
				// versions use a plain BitmapDrawable.
				if (AppUtils.hasHoneycomb()) {
					// Running on Honeycomb or newer, so wrap in a standard
					// BitmapDrawable
					bitD = new BitmapDrawable(mResources, bitmap);
				} else {
					// Running on Gingerbread or older, so wrap in a
					// RecyclingBitmapDrawable
					bitD = new RecyclingBitmapDrawable(mResources, bitmap);
				}

				if (mImageCache != null) {
					mImageCache.addBitmapToCache(mCustomer.imageWorkCustomerParams.customerKey, bitD);
				}
			}

			Log.d(TAG, "doInBackground - finished work");
			return bitD;
		}

		/**
		 * Once the image is processed, associates it to the imageView
		 */
		@Override
		protected void onPostExecute(BitmapDrawable value) {
			// if cancel was called on this task or the "exit early" flag is
			// set then we're done
			if (isCancelled() || mExitTasksEarly) {
				// The result is dropped here, but it was already added to the cache in
				// doInBackground.
				value = null;
			}

			// If the view has since been bound to another task, this returns null and the result
			// is not shown.
			final ImageView imageView = getAttachedImageView();
			if (value != null && imageView != null) {
				Log.d(TAG, "onPostExecute - setting bitmap");
				setImageDrawable(imageView, value);
			}
		}

		@Override
		protected void onCancelled(BitmapDrawable value) {
			// Wakes every thread waiting on the pause lock so they can check the pause flag and
			// their own cancellation again.
			super.onCancelled(value);
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}
		}

		/**
		 * Returns the ImageView associated with this task as long as the ImageView's task still points to
		 * this task as well. Returns null otherwise.
		 */
		private ImageView getAttachedImageView() {
			// The task counts as attached only while the view's current AsyncDrawable still points
			// back to this same task.
			final ImageView imageView = mCustomer.imageView;
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

			if (this == bitmapWorkerTask) {
				return imageView;
			}

			return null;
		}
	}

	/**
	 * A custom Drawable that will be attached to the imageView while the work is in progress. Contains a
	 * reference to the actual worker task, so that it can be stopped if a new binding is required, and
	 * makes sure that only the last started worker task can bind its result.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Held weakly, so the placeholder drawable does not keep the task reachable; once it is
		 * collected, getBitmapWorkerTask returns null.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Called when the processing is complete and the final bitmap should be set on the ImageView.
	 * 
	 * @param imageView
	 * @param drawable
	 */
	private void setImageDrawable(ImageView imageView, Drawable drawable) {
		// With fade-in, the image goes from transparent to the bitmap over FADE_IN_TIME, with the
		// loading bitmap drawn as the background underneath.
		if (mFadeInBitmap) {
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] { new ColorDrawable(
					Color.TRANSPARENT), drawable });
			// Set background in loadingDrawable to prevent ImageView is
			// transparent.
			imageView.setBackgroundDrawable(new BitmapDrawable(mResources, mLoadingBitmap));
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageDrawable(drawable);
			Log.d(TAG, "setImageDrawable imageView.getDrawable() == " + imageView.getDrawable());
		}
	}

	/**
	 * Pause any ongoing background work. This can be used as a temporary measure to improve performance.
	 * For example background work could be paused when a ListView or GridView is being scrolled using a
	 * {@link android.widget.AbsListView.OnScrollListener} to keep scrolling smooth.
	 * <p>
	 * If work is paused, be sure setPauseWork(false) is called again before your fragment or activity is
	 * destroyed (for example during {@link android.app.Activity#onPause()}), or there is a risk the
	 * background thread will never finish.
	 */
	 public void setPauseWork(boolean pauseWork) {
	 // Only unpausing notifies waiters; pausing does not stop tasks that are already past their
	 // wait.
	 synchronized (mPauseWorkLock)
	 {
	 mPauseWork = pauseWork;
	 if (!mPauseWork)
	 {
	 mPauseWorkLock.notifyAll();
	 }
	 }
	 }

	protected class CacheAsyncTask extends JBAsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			// The first argument must be an Integer message code; any other code does nothing.
			switch ((Integer) params[0]) {
			case MESSAGE_CLEAR:
				clearCacheInternal();
				break;
			case MESSAGE_INIT_DISK_CACHE:
				initDiskCacheInternal();
				break;
			case MESSAGE_FLUSH:
				flushCacheInternal();
				break;
			case MESSAGE_CLOSE:
				closeCacheInternal();
				break;
			}
			return null;
		}
	}

	/**
	 * Each internal operation does nothing when no cache is set and runs on the CacheAsyncTask
	 * thread.
	 */
	protected void initDiskCacheInternal() {
		if (mImageCache != null) {
			mImageCache.initDiskCache();
		}
	}

	protected void clearCacheInternal() {
		if (mImageCache != null) {
			mImageCache.clearCache();
		}
	}

	protected void flushCacheInternal() {
		if (mImageCache != null) {
			mImageCache.flush();
		}
	}

	protected void closeCacheInternal() {
		if (mImageCache != null) {
			mImageCache.close();
			// After closing, loads skip caching until addImageCache is called again.
			mImageCache = null;
		}
	}

	/**
	 * Clear, flush and close are queued as background tasks, so these methods return before the
	 * work is done.
	 */
	public void clearCache() {
		new CacheAsyncTask().execute(MESSAGE_CLEAR);
	}

	public void flushCache() {
		new CacheAsyncTask().execute(MESSAGE_FLUSH);
	}

	public void closeCache() {
		new CacheAsyncTask().execute(MESSAGE_CLOSE);
	}

	/**
	 * Pairs the target view with the parameters that describe which image to fetch.
	 */
	public static  class ImageWorkCustomer {

		public ImageWorkCustomerParams imageWorkCustomerParams = new ImageWorkCustomerParams();
		
		public ImageView imageView;

		public enum CUSTOMER_TYPE {
			LOCAL,
			NET
		}

		public interface ImageWorkCustomerInterface {

			/**
			 * call back when process start
			 */
			public void onProcessStart(String _customerKey);

			/**
			 * call back when process progress
			 */
			public void onProcessProgress(String _customerKey, int _progress);

			/**
			 * call back when process failed
			 */
			public void onProcessFailed(String _customerKey);

			/**
			 * call back when process finish
			 */
			public void onProcessFinish(String _customerKey);

			/**
			 * call back when storage finish
			 * 
			 * @param _customerKey
			 * @param _storagePath
			 */
			public void onStorageFinish(String _customerKey, String _storagePath);
		}

		/**
		 * Replaces the parameters with a new object on every call, so call it once and fill that
		 * object; a second call drops all values set before.
		 */
		public ImageWorkCustomerParams getCustomerParams() {
			imageWorkCustomerParams = new ImageWorkCustomerParams();
			return imageWorkCustomerParams;
		}

		public boolean checkValidate() {
			// A customer without a view, without a key or with a zero size is rejected by
			// loadImage.
			return (imageView != null && imageWorkCustomerParams.checkValidate());

		}

		public static class ImageWorkCustomerParams {

			/**
			 * Defaults to NET, so a customer that never sets a type is treated as a network image.
			 */
			public CUSTOMER_TYPE customerType = CUSTOMER_TYPE.NET;

			public String localPath;

			public String netAddress;
			
			public String storagePath;

			public String customerKey;
			
			/**
			 * A value of 0 means not set and fails checkValidate, so both sizes must be given.
			 */
			public int mReqWidth = 0;
			
			public int mReqHeight = 0;
			
			/**
			 * The load methods here set it only for network images; local loads leave it null.
			 */
			public  ImageWorkCustomerInterface mImageWorkCustomerInterface = null;

			public ImageWorkCustomerParams() {
			}

			public boolean checkValidate() {
				return (customerKey != null)&&(mReqWidth != 0)&&(mReqHeight != 0);
			}
			
			public void setImageWorkCustomerInterface(ImageWorkCustomerInterface _iImageWorkCustomerInterface){
				mImageWorkCustomerInterface = _iImageWorkCustomerInterface;
			}
		}

	}
}
