package valnotix.sdk.core.interfaces;

import valnotix.sdk.core.bean.SchemeInfoBean;
import valnotix.sdk.core.bean.UserInfoBean;

/**
 * Recording of the headband data to EDF+ and the real-time data feed.
 */
public interface RecordInterface {
    void setRealDataListener(RealTimeDataListener realTimeDataListener);

    void setRecordListener(RecordListener recordListener);

    void startRecord(String userId, UserInfoBean userInfoBean, SchemeInfoBean schemeInfoBean, RecordListener recordListener);

    void stopRecord();
}
