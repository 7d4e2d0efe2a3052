/*
 * Mutable data holder with no logic of its own: values are stored and read back through plain
 * accessors, and nothing here checks, copies or converts what it is given. One instance at a time
 * is kept in SiYuPlayApplication.nowSelectDevice. ShopPage_SiYuPlay reads that instance's adUrl to
 * decide which page to load. Since no field is final, a change made through one reference is seen
 * by every list or page that holds the same object.
 */
package com.FenveNor.SiYuPlay.PublicAdapterAndModel;

import org.json.JSONObject;

import java.util.List;

/**
 * Plain data holder shared by the lists of the app (devices, buttons, feedback, friends …).
 * Every field keeps its Java default until set; pics and deviceJson stay null.
 */
public class PublicDataModel {

    // 设备分组标题行
    private boolean group;
    /**
     * Plain boolean that starts false, so a newly built row counts as unselected until
     * setSelect(true) is called.
     */
    private boolean select;
    /**
     * Starts null, like every String field here; callers that show it need to handle null
     * themselves.
     */
    private String name;
    // 图片地址，默认 null（列表显示占位或资源图）
    private String pics;
    /**
     * Counterpart of pics, kept separately; it starts null and is not derived from pics.
     */
    private String picsSelect;
    private String bluName;
    /**
     * Stored exactly as set, with no trimming or case change, so comparisons elsewhere see the raw
     * value.
     */
    private String deviceid;
    // true = 2.4g 广播设备
    private boolean advertisingBlu;
    // 服务器返回的整条设备数据
    private JSONObject deviceJson;
    private String sex;
    private String adUrl;
    private String distributor;
    private String title;
    private String groupName;
    /**
     * An int, so it reads 0 until set; an unset index cannot be told apart from a real index 0.
     */
    private int groupIndex;
    /**
     * Starts at 0 and accepts any int; no range is enforced here.
     */
    private int sliderValue;
    private String openOrder;
    private String closeOrder;
    /**
     * Like groupIndex, reads 0 until set.
     */
    private int btnIndex;
    /**
     * A state kept as an int rather than a boolean; this class attaches no meaning to its values.
     */
    private int intensityRegulationState;
    private int isCanAloneClick;
    // 资源图片 id
    private int imageId;
    private int imageIdSelect;
    /**
     * Kept as an int flag; it starts at 0 and this class neither limits nor interprets the value.
     */
    private int isReply;
    private int isRead;
    private String wireless;
    /**
     * Holds the caller's list reference, not a copy, so later edits to that list show through
     * getImageArrUrl().
     */
    private List<String> imageArrUrl;

    public PublicDataModel() {
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPics() {
        return pics;
    }

    public void setPics(String pics) {
        this.pics = pics;
    }

    public String getPicsSelect() {
        return picsSelect;
    }

    public void setPicsSelect(String picsSelect) {
        this.picsSelect = picsSelect;
    }

    public String getBluName() {
        return bluName;
    }

    public void setBluName(String bluName) {
        this.bluName = bluName;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public boolean isAdvertisingBlu() {
        return advertisingBlu;
    }

    public void setAdvertisingBlu(boolean advertisingBlu) {
        this.advertisingBlu = advertisingBlu;
    }

    /**
     * Returns the same JSONObject that was passed to setDeviceJson, so changes made by a caller
     * alter this model's data too.
     */
    public JSONObject getDeviceJson() {
        return deviceJson;
    }

    public void setDeviceJson(JSONObject deviceJson) {
        this.deviceJson = deviceJson;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    /**
     * ShopPage_SiYuPlay loads this value only when it is non-null and differs from the page it
     * loaded last.
     */
    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        this.adUrl = adUrl;
    }

    public String getDistributor() {
        return distributor;
    }

    public void setDistributor(String distributor) {
        this.distributor = distributor;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getGroupIndex() {
        return groupIndex;
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    public int getSliderValue() {
        return sliderValue;
    }

    public void setSliderValue(int sliderValue) {
        this.sliderValue = sliderValue;
    }

    public String getOpenOrder() {
        return openOrder;
    }

    public void setOpenOrder(String openOrder) {
        this.openOrder = openOrder;
    }

    public String getCloseOrder() {
        return closeOrder;
    }

    public void setCloseOrder(String closeOrder) {
        this.closeOrder = closeOrder;
    }

    public int getBtnIndex() {
        return btnIndex;
    }

    public void setBtnIndex(int btnIndex) {
        this.btnIndex = btnIndex;
    }

    public int getIntensityRegulationState() {
        return intensityRegulationState;
    }

    public void setIntensityRegulationState(int intensityRegulationState) {
        this.intensityRegulationState = intensityRegulationState;
    }

    public int getIsCanAloneClick() {
        return isCanAloneClick;
    }

    public void setIsCanAloneClick(int isCanAloneClick) {
        this.isCanAloneClick = isCanAloneClick;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public int getImageIdSelect() {
        return imageIdSelect;
    }

    public int getIsReply() {
        return isReply;
    }

    public void setIsReply(int isReply) {
        this.isReply = isReply;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public String getWireless() {
        return wireless;
    }

    public void setWireless(String wireless) {
        this.wireless = wireless;
    }

    public List<String> getImageArrUrl() {
        return imageArrUrl;
    }

    public void setImageArrUrl(List<String> imageArrUrl) {
        this.imageArrUrl = imageArrUrl;
    }
}
