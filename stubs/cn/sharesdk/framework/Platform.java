/*
 * Part of the stand-in for the ShareSDK social share SDK, which is not rebuilt here. share()
 * posts nothing anywhere: it reports one outcome to the listener, on a worker thread. The JVM
 * property sharesdk.outcome chooses it: complete (the default), error or cancel.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public class Platform {

    public static final int ACTION_SHARE = 9;

    /** What is shared. */
    public static class ShareParams {
        private final HashMap<String, Object> mValues = new HashMap<String, Object>();

        public void setShareType(int shareType) {
            mValues.put("shareType", shareType);
        }

        public void setTitle(String title) {
            mValues.put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            mValues.put("titleUrl", titleUrl);
        }

        public void setText(String text) {
            mValues.put("text", text);
        }

        public void setUrl(String url) {
            mValues.put("url", url);
        }

        public void setImageUrl(String imageUrl) {
            mValues.put("imageUrl", imageUrl);
        }
    }

    private final String mName;
    private PlatformActionListener mListener;

    Platform(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * The flag is ignored in this stub, while in ShareSDK passing true turns off authorization
     * through the platform's own client app and falls back to web authorization.
     */
    public void SSOSetting(boolean disable) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    public void share(final ShareParams params) {
        final PlatformActionListener listener = mListener;
        if (listener == null) {
            return;
        }
        final String outcome = System.getProperty("sharesdk.outcome", "complete");
        new Thread(new Runnable() {
            @Override
            public void run() {
                if ("error".equals(outcome)) {
                    listener.onError(Platform.this, ACTION_SHARE, new IllegalStateException(mName + " share failed"));
                } else if ("cancel".equals(outcome)) {
                    listener.onCancel(Platform.this, ACTION_SHARE);
                } else {
                    listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>(params.mValues));
                }
            }
        }).start();
    }
}
