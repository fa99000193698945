/*
 * Serializable holder for a user's company profile. Only name, logo and description have getters,
 * so the location, contact, site and scale fields are read only by code that fills or reads the
 * fields directly.
 */
package cn.sytarex.sdk.model;

import java.io.Serializable;

/**
 * <p/>
 * 用户的（公司）信息
 */
public class Company implements Serializable {

    private static Company sInstance;

    private String name;//公司名称
    private String logo;//公司的Logo
    private String description;//公司的描述信息


    private String province;//所在省份
    private String city;//所在的城市

    private String address;//公司的详细地址

    private String contact_man;//联系人
    private String contact_number;//联系电话

    private String site;

    /**
     * Scale is a non-static inner class, so each Scale holds a hidden reference to a Company, and
     * serializing a Scale also serializes that Company.
     */
    private Scale scale;//规模


    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getDescription() {
        return description;
    }


    /**
     * <p/>
     * 公司的规模
     */
    public class Scale implements Serializable {
        //规模的id
        int id;

        String name;//描述字符串信息
    }

}
