package valnotix.sdk.core.bean;

/**
 * Subject data written into the EDF+ header of a recording.
 */
public class UserInfoBean {
    private String name;
    /** yyyy-MM-dd */
    private String birthday;
    /** 0 female, 1 male */
    private int sex;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }
}
