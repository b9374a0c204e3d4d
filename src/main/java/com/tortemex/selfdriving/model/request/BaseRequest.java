/*
 * Runs a cache-first data request. doProcess hands a cached object, if there is one, to parseData,
 * and otherwise calls doRequest; the outcome is reported through OnRequestListener. A cached
 * object is used once and then removed, while a fresh result is stored only after it parses, so
 * with the cache on and nothing else writing it, calls alternate between network and cache.
 * Callbacks are posted to mHandler when one is set and are called directly on the processing
 * thread otherwise. Every publish is skipped when modelCanProcess is false.
 */
package com.tortemex.selfdriving.model.request;

import android.os.Handler;
import android.util.Log;

import com.tortemex.selfdriving.model.AbstractModel;
import com.tortemex.selfdriving.model.Cache;
import com.tortemex.selfdriving.model.ParseDataException;
import com.tortemex.selfdriving.model.RequestException;

/**
 * 实现了基本的cache功能，缓存中有数据时先使用缓存中的数据，否则发起请求。
 */
public abstract class BaseRequest extends AbstractModel {
    protected static final String TAG = "request";
    
    /**
     * These are the failure codes passed to onRequestFailed: 1 when doRequest throws
     * RequestException, and 2 when parseData throws ParseDataException, for both cached and fresh
     * data.
     */
    public static final int REQUEST_FAIL_CODE = 1;
    public static final int PARSE_DATA_FAIL_CODE = 2;

    /** 使用Handler发送，调用请求返回回调的thread和设置Handler所在的thread相同 */
    private Handler mHandler = null;

    /** 缓存 */
    private Cache mCache = null;

    /** 允许使用缓存 */
    private boolean mCacheAvailable = true;

    /**
     * Handler() binds to the Looper of the constructing thread, so this constructor needs a thread
     * with a Looper, and callbacks later run on that thread.
     */
    public BaseRequest() {
        mHandler = new Handler();
    }
    
    /**
     * A null handler makes every publish method call the listener directly on the thread running
     * doProcess.
     */
    public BaseRequest(Handler handler) {
        mHandler = handler;
    }

    public BaseRequest(Handler handler, Cache cache) {
        mHandler = handler;
        mCache = cache;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setCache(Cache cache) {
        mCache = cache;
    }

    public Cache getCache() {
        return mCache;
    }

    @Override
    public void doProcess() {
        /** 如果使用cache */
        if (canUseCache()) {
            // A hit is parsed and reported with fromCache true. The entry is then removed whether
            // parsing succeeded or failed, so the next doProcess goes to the network. The return
            // skips the network path.
            Object data = mCache.get(getCacheKey());
            if (data != null) {
                try {
                    parseData(data);
                    publishRequestSuccess(true);
                } catch (ParseDataException e) {
                    Log.d(TAG, "parse data exception when cache : " + e.getMessage());

                    publishRequestFailed(PARSE_DATA_FAIL_CODE, true);
                }

                /** 清除cache中的数据 */
                mCache.remove(getCacheKey());
                
                return;
            }
        }

        /** 到这里可能是不使用cache或者是cache中没有数据 */
        try {
            // doRequest runs synchronously on the calling thread. A RequestException here skips
            // parsing, the success callback and caching.
            Object data = doRequest();
            Log.d(TAG, "data=" + data);
            parseData(data);
            publishRequestSuccess(false);

            // Only data that parsed without exception reaches this put, and success has already
            // been published. A listener called directly therefore runs before the entry is
            // stored. The check is repeated so that turning the cache off during a request also
            // stops the store.
            if (canUseCache()) {
                mCache.put(getCacheKey(), data);
            }
        } catch (RequestException e) {
            Log.d(TAG, "request exception : " + e.getMessage());

            publishRequestFailed(REQUEST_FAIL_CODE, false);
        } catch (ParseDataException e) {
            Log.d(TAG, "parse data exception when request : " + e.getMessage());

            publishRequestFailed(PARSE_DATA_FAIL_CODE, false);
        }
    }

    /**
     * 获取请求的key，必须要提供cache的方法需要实现
     */
    protected String getCacheKey() {
        return null;
    }

    /**
     * This is synchronized with turnCacheOff and turnCacheOn so that a toggle from another thread
     * is seen by the next check.
     */
    private synchronized boolean canUseCache() {
        return (mCache != null && mCacheAvailable);
    }

    public synchronized void turnCacheOff() {
        mCacheAvailable = false;
    }

    public synchronized void turnCacheOn() {
        mCacheAvailable = true;
    }

    private OnRequestListener mRequestListener;

    public interface OnRequestListener {
        /** 数据去解析完成了，可以使用数据了 */
        public void onRequestSuccess(BaseRequest request, boolean fromCache);

        /** 请求过程或者解析数据的过程中失败了，需要处理异常 */
        public void onRequestFailed(BaseRequest request, int code, boolean fromCache);

        /** 返回当前进度 */
        public void onRequestProgress(BaseRequest request, long progress, boolean fromCache);
    };

    public void setOnRequestListener(OnRequestListener l) {
        mRequestListener = l;
    }

    /**
     * With both a handler and a listener, the callback is posted and runs later on the handler's
     * thread. With only a listener it runs before this method returns. With no listener nothing
     * happens.
     */
    public void publishRequestSuccess(final boolean fromCache) {
        if (modelCanProcess()) {
            if (mHandler != null && mRequestListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRequestListener.onRequestSuccess(BaseRequest.this, fromCache);
                    }
                });
            } else if (mRequestListener != null) {
                mRequestListener.onRequestSuccess(BaseRequest.this, fromCache);
            }
        }
    }

    /**
     * Uses the same dispatch and modelCanProcess rules as publishRequestSuccess.
     */
    public void publishRequestFailed(final int code, final boolean fromCache) {
        if (modelCanProcess()) {
            if (mHandler != null && mRequestListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRequestListener.onRequestFailed(BaseRequest.this,  
                                code, fromCache);
                    }
                });
            } else if (mRequestListener != null) {
                mRequestListener.onRequestFailed(BaseRequest.this,  
                        code, fromCache);
            }
        }
    }

    /**
     * doProcess never calls this, so a subclass that wants progress reports must call it itself;
     * the same dispatch rules apply.
     */
    public void publishRequestProgress(final long count, final boolean fromCache) {
        if (!modelCanProcess()) {
            return;
        }
        if (mHandler != null && mRequestListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRequestListener.onRequestProgress(BaseRequest.this, count, fromCache);
                }
            });
        } else if (mRequestListener != null) {
            mRequestListener.onRequestProgress(BaseRequest.this, count, fromCache);

        }
    }

    /**
     * 请求数据
     * 
     * @throws RequestException
     */
    public abstract Object doRequest() throws RequestException;

    /**
     * 解析数据
     */
    public abstract void parseData(Object data) throws ParseDataException;
}
