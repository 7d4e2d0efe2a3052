/*
 * Plain holder that pairs a time string and a title with a list of integer values; the no-argument
 * constructor leaves all three null.
 */
package com.FenveNor.SiYuPlay.PlayModule.SwipePattern;

import java.util.List;

public class DelimitBean {
    private String time;
    private String title;
    private List<Integer> data;

    public DelimitBean(){

    }

    public DelimitBean(String time, String title, List<Integer> data){
        this.title = title;
        this.time = time;
        this.data = data;
    }

    public List<Integer> getData() {
        return data;
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Each setter returns this, so calls can be chained, e.g. new
     * DelimitBean().setTime(t).setTitle(n).
     */
    public DelimitBean setData(List<Integer> data) {
        this.data = data;
        return this;
    }

    public DelimitBean setTime(String time) {
        this.time = time;
        return this;
    }

    public DelimitBean setTitle(String title) {
        this.title = title;
        return this;
    }
}
