/*
 * Keeps one bounded, process-wide deque of DataPackageBean packets that a producer fills through
 * put and a consumer drains through poll or take. Both getInstance overloads return the same
 * lazily created instance.
 */
package valnotix.sdk.core.bleDeviceSdk.sdklib.storage;

import valnotix.sdk.core.bleDeviceSdk.sdklib.bean.DataPackageBean;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class MessageEEGQueue {

    private static MessageEEGQueue eegQueue;
    public  static final int EEG_QUEUE = 0;
    private static final String TAG = "MessageEEGQueue";

    private  BlockingDeque<DataPackageBean> dataBlockingDeque;

    private final int queueSizeLimit = 3000;

    //  单例队列
    public static synchronized MessageEEGQueue getInstance() {
        if (eegQueue == null) {
            eegQueue = new MessageEEGQueue();
        }
        return eegQueue;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface DataQueueType {}

    /**
     * Every type value, whether listed or not, falls into the same branch and gets the shared
     * instance.
     */
    public static synchronized MessageEEGQueue getInstance(@DataQueueType int type) {
        switch (type) {
            case EEG_QUEUE:
            default:
                if (eegQueue == null) {
                    eegQueue = new MessageEEGQueue();
                }
                return eegQueue;
        }
    }

    private MessageEEGQueue() {
        // The capacity is 10 above the drop limit, so the offer in put still has room after the
        // limit check.
        dataBlockingDeque = new LinkedBlockingDeque<>(queueSizeLimit + 10);
    }

    public void clear() {
        dataBlockingDeque.clear();
    }

    public int getSize() {
        return dataBlockingDeque.size();
    }

    public DataPackageBean poll() {
      return dataBlockingDeque.poll();
    }


    public void put(DataPackageBean item) {
        // 超过上限时丢弃最旧的一包
        if (dataBlockingDeque.size() > queueSizeLimit) {
            dataBlockingDeque.poll();
        }
        dataBlockingDeque.offer(item);
    }

    /**
     * Blocks until a packet arrives. If the thread is interrupted, the trace is printed and null
     * is returned, so callers must handle null.
     */
    public DataPackageBean take() {
        try {
            return dataBlockingDeque.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

}
