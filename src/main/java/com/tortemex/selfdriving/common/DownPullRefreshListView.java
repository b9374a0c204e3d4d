/*
 * A downward drag that starts while the first row is showing moves the header into view by a share
 * of the drag. It also walks the states DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING.
 * The header is always part of the list and is hidden by a top padding equal to minus its measured
 * height. showState sets that padding along with the arrow, spinner and tip for each state.
 * Letting go past the threshold fires the listener once, and pulls are ignored until the owner
 * calls onRefreshComplete or onRefreshCancle. Without a listener the list only scrolls.
 */
package com.tortemex.selfdriving.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortemex.selfdriving.R;
import com.tortemex.selfdriving.utils.TimeUtils;

/**
 * A list that refreshes when it is pulled down from its top past its header's height and let go.
 */
public class DownPullRefreshListView extends ListView {

	/** Only this share of the finger's way moves the header. */
	private static final int RATIO = 3;

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	public interface OnRefreshListener {
		void onRefresh();
	}

	private final View mHeadView;
	private final ImageView mArrowImageView;
	private final ProgressBar mProgressBar;
	private final TextView mTipsTextView;
	private final TextView mLastUpdatedTextView;
	private final int mHeadHeight;

	private OnRefreshListener mRefreshListener;
	private int mState = DONE;
	/**
	 * True only for a gesture that began while row 0 was visible; mStartY means something only
	 * while this holds.
	 */
	private boolean mTracking = false;
	private float mStartY;

	public DownPullRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeadView = LayoutInflater.from(context).inflate(R.layout.listview_head, this, false);
		mArrowImageView = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
		mProgressBar = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
		mTipsTextView = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		mLastUpdatedTextView = (TextView) mHeadView.findViewById(R.id.head_lastUpdatedTextView);
		// Measured with UNSPECIFIED so the full natural height is known before layout; that height
		// is both the hide offset and the release threshold.
		mHeadView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeadHeight = mHeadView.getMeasuredHeight();
		// Added as a header that can't be selected, with no data.
		addHeaderView(mHeadView, null, false);
		// Starts hidden, with a top padding of minus the header height.
		showState(DONE, 0);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While refreshing the pull logic is skipped, so a second pull can't fire the listener
		// again; the list still scrolls through super.
		if (mRefreshListener != null && mState != REFRESHING) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startTracking(event);
				break;
			case MotionEvent.ACTION_MOVE:
				// A drag that began below the top starts tracking as soon as row 0 becomes
				// visible, and takes that point as its origin.
				if (!mTracking) {
					startTracking(event);
				}
				// Example: with a 150 px header, a finger 300 px below mStartY gives pulled 100
				// and PULL_TO_REFRESH showing 100 px. At 450 px or more, pulled reaches 150 and
				// the state becomes RELEASE_TO_REFRESH.
				int pulled = mTracking ? (int) ((event.getY() - mStartY) / RATIO) : 0;
				if (pulled > 0) {
					showState(pulled >= mHeadHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH, pulled);
				} else if (mState != DONE) {
					showState(DONE, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mTracking = false;
				if (mState == RELEASE_TO_REFRESH) {
					// The header stays fully shown, with padding 0, until the owner ends the
					// refresh.
					showState(REFRESHING, mHeadHeight);
					mRefreshListener.onRefresh();
				} else {
					showState(DONE, 0);
				}
				break;
			}
		}
		// The event always reaches ListView as well, so scrolling works alongside the pull.
		return super.onTouchEvent(event);
	}

	private void startTracking(MotionEvent event) {
		if (getFirstVisiblePosition() == 0) {
			mTracking = true;
			mStartY = event.getY();
		}
	}

	/** Ends a refresh that brought new data. */
	public void onRefreshComplete() {
		mLastUpdatedTextView.setText("最近更新: " + TimeUtils.readableTimeFromTimestamp(System.currentTimeMillis()));
		showState(DONE, 0);
	}

	/** Ends a refresh, or a pull, that brought nothing; harmless when none is under way. */
	public void onRefreshCancle() {
		mTracking = false;
		showState(DONE, 0);
	}

	private void showState(int state, int visibleHeight) {
		mState = state;
		// A top padding of visibleHeight minus the header height: 0 keeps it hidden, and
		// mHeadHeight shows all of it.
		mHeadView.setPadding(0, visibleHeight - mHeadHeight, 0, 0);
		mProgressBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		mArrowImageView.setVisibility(state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH ? View.VISIBLE : View.GONE);
		// The arrow turns round once letting go would refresh.
		mArrowImageView.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
		mTipsTextView.setText(state == REFRESHING ? "正在刷新..." : state == RELEASE_TO_REFRESH ? "松开刷新" : "下拉刷新");
	}
}
