/*
 * Single-method callback that passes each computed rhythm value to its listener.
 */
package com.example.modulerhymingvoice;

/**
 * 节奏回调：在主线程收到换算后的节奏值（平均频率 / 100 - 3，无有效频率时为 -3）。
 */
public interface RhythmListener {
    void getRhythm(int rhythm);
}
