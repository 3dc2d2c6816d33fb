/*
 * Holds OfflineDataBean items in one shared, bounded blocking deque. Both getInstance overloads
 * return the same lazily created instance. put drops the oldest item once more than 3000 are held,
 * poll returns null when the queue is empty, and take waits for an item.
 */
package valnotix.sdk.core.offlineDownload;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class MessageOfflineDataQueue {
    @Retention(RetentionPolicy.SOURCE)
    public @interface DataQueueType {
    }

    public static final int EEG_QUEUE = 0;

    private static final String TAG = "MessageEEGQueue";
    /**
     * 队列内部实现
     */
    private BlockingDeque<OfflineDataBean> dataBlockingDeque;
    private static MessageOfflineDataQueue eegQueue;
    private final int queueSizeLimit = 3000;

    public static synchronized MessageOfflineDataQueue getInstance() {
        if (eegQueue == null) {
            eegQueue = new MessageOfflineDataQueue();
        }
        return eegQueue;
    }

    /**
     * Both switch branches return the same single instance, so the type argument does not change
     * the result.
     */
    public static synchronized MessageOfflineDataQueue getInstance(@MessageOfflineDataQueue.DataQueueType int type) {
        MessageOfflineDataQueue queue;
        switch (type) {
            case EEG_QUEUE:
                if (eegQueue == null) {
                    eegQueue = new MessageOfflineDataQueue();
                }
                queue = eegQueue;
                break;
            default:
                if (eegQueue == null) {
                    eegQueue = new MessageOfflineDataQueue();
                }
                queue = eegQueue;
                break;
        }
        return queue;
    }

    private MessageOfflineDataQueue() {

        // put trims to 3000 before adding, so under one producer the size stays at or below 3001.
        // The extra 10 slots let offer succeed without being refused.
        dataBlockingDeque = new LinkedBlockingDeque<OfflineDataBean>(queueSizeLimit + 10);
    }

    public void clear() {

        dataBlockingDeque.clear();
    }

    public int getSize() {
        return dataBlockingDeque.size();
    }


    /**
     * 取出并删除队首元素，队列为空时返回null
     */
    public OfflineDataBean poll() {
        OfflineDataBean dataBean = dataBlockingDeque.poll();
        return dataBean;
    }


    /**
     * 存入队列，如果已经超过3000条数据，就删除最早的数据
     */
    public void put(OfflineDataBean dataBean) {
        // Trimming happens only above 3000. For example, at 3001 one item is removed and the new
        // one brings the size back to 3001.
        if (dataBlockingDeque.size() > queueSizeLimit) {
            dataBlockingDeque.poll();
            int size = dataBlockingDeque.size();
        }
        dataBlockingDeque.offer(dataBean);
    }

    public OfflineDataBean take() {
        OfflineDataBean dataBean = null;
        try {
            // Waits until an item is available. If interrupted, it prints the trace and returns
            // null.
            dataBean = dataBlockingDeque.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return dataBean;
    }

}
