/*
 * Checks the threading contract of AbstractModel and BaseRequest with latches and semaphores
 * instead of the backend. The first test holds doProcess on a latch to show that scheduleAsyncTask
 * returns at once, that the work runs on another thread and that the same model can be scheduled
 * again. The second test shows that cancelModel, once called, keeps both success and failure
 * callbacks from reaching the listener for later runs.
 */
package com.tortemex.selfdriving.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.tortemex.selfdriving.model.request.BaseRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AbstractModelTest {

    @Test
    public void runsOffTheCallingThreadAndAgainWhenScheduledAgain() throws Exception {
        // Each finished doProcess releases one permit, so each tryAcquire below waits for exactly
        // one run.
        final Semaphore done = new Semaphore(0);
        final Thread caller = Thread.currentThread();
        final Thread[] worker = new Thread[1];
        // doProcess waits on this latch; because the test counts it down only after
        // scheduleAsyncTask returns, that call cannot have waited for the work.
        final CountDownLatch release = new CountDownLatch(1);
        AbstractModel model = new AbstractModel() {
            @Override
            public void doProcess() {
                worker[0] = Thread.currentThread();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                done.release();
            }
        };
        model.scheduleAsyncTask();
        // scheduleAsyncTask returned while doProcess still waits
        release.countDown();
        assertTrue(done.tryAcquire(5, TimeUnit.SECONDS));
        assertNotSame(caller, worker[0]);
        // Scheduling the same model a second time must run doProcess again and release a second
        // permit.
        model.scheduleAsyncTask();
        assertTrue(done.tryAcquire(5, TimeUnit.SECONDS));
    }

    @Test
    public void cancelModelSilencesTheRequestsCallbacks() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        final CountDownLatch requested = new CountDownLatch(2);
        BaseRequest request = new BaseRequest(null) {
            @Override
            public Object doRequest() throws RequestException {
                requested.countDown();
                // The first call returns a reply and the second throws, so both the success and
                // the failure path come after the cancel.
                if (requested.getCount() == 0) {
                    throw new RequestException("second try fails");
                }
                return "reply";
            }

            @Override
            public void parseData(Object data) {
            }
        };
        request.setOnRequestListener(new BaseRequest.OnRequestListener() {
            public void onRequestSuccess(BaseRequest r, boolean fromCache) {
                calls.incrementAndGet();
            }

            public void onRequestFailed(BaseRequest r, int code, boolean fromCache) {
                calls.incrementAndGet();
            }

            public void onRequestProgress(BaseRequest r, long progress, boolean fromCache) {
            }
        });
        request.cancelModel();
        request.scheduleAsyncTask();
        request.scheduleAsyncTask();
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        // Gives any late callback time to arrive before checking that none did.
        Thread.sleep(200);
        assertEquals(0, calls.get());
        request.cancelModel();
    }
}
